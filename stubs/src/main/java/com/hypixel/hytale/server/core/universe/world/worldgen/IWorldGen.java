// Stand-in for the Hytale server: a world generator (also a world's spawn provider).
package com.hypixel.hytale.server.core.universe.world.worldgen;

import com.hypixel.hytale.math.vector.Transform;

import it.unimi.dsi.fastutil.longs.Long2FloatFunction;

import java.util.concurrent.CompletableFuture;
import java.util.function.LongPredicate;

public interface IWorldGen {

    /** Generates chunk ({@code chunkX}, {@code chunkZ}); {@code index} is its chunk index. */
    CompletableFuture<GeneratedChunk> generate(int seed, long index, int chunkX, int chunkZ, LongPredicate cancelled,
                                               Long2FloatFunction heightmapCancelled);

    Transform[] getSpawnPoints(int seed);

    WorldGenTimingsCollector getTimings();
}
