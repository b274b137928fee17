// Stand-in for the Hytale server: chunk geometry and chunk index packing.
package com.hypixel.hytale.math.util;

/** Chunks are 32 x 32 block columns, 320 blocks high, in ten 32-block sections. */
public final class ChunkUtil {

    public static final int SIZE = 32;
    public static final int HEIGHT = 320;
    public static final int SECTIONS = HEIGHT / SIZE;

    private ChunkUtil() {
    }

    /** Packs chunk x into the high and chunk z into the low 32 bits. */
    public static long indexChunk(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    public static long indexChunkFromBlock(int blockX, int blockZ) {
        return indexChunk(Math.floorDiv(blockX, SIZE), Math.floorDiv(blockZ, SIZE));
    }

    public static int xOfChunkIndex(long index) {
        return (int) (index >> 32);
    }

    public static int zOfChunkIndex(long index) {
        return (int) index;
    }
}
