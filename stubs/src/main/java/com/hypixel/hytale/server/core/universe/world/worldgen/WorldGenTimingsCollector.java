// Stand-in for the Hytale server: timing statistics of a world generator.
package com.hypixel.hytale.server.core.universe.world.worldgen;

public class WorldGenTimingsCollector {

    public WorldGenTimingsCollector() {
    }
}
