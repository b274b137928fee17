// Stand-in for the Hytale server: the entities a generator adds to a chunk (none in the stand-in).
package com.hypixel.hytale.server.core.universe.world.worldgen;

public class GeneratedEntityChunk {

    public GeneratedEntityChunk() {
    }
}
