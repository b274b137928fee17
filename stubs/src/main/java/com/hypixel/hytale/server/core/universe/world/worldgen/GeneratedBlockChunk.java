// Stand-in for the Hytale server: the blocks a generator made for one chunk.
package com.hypixel.hytale.server.core.universe.world.worldgen;

import com.hypixel.hytale.math.util.ChunkUtil;

/** Coordinates are local to the chunk: x and z 0..31, y 0..319. */
public class GeneratedBlockChunk {

    private static final int SECTION_VOLUME = 32 * 32 * 32;

    private final long index;
    private final int chunkX;
    private final int chunkZ;
    // Per section, allocated on first write.
    private final int[][] blocks = new int[ChunkUtil.SECTIONS][];
    private final byte[][] rotations = new byte[ChunkUtil.SECTIONS][];
    private final int[][] fillers = new int[ChunkUtil.SECTIONS][];
    private final int[][] environments = new int[ChunkUtil.SECTIONS][];
    private final int[] columnEnvironments = new int[32 * 32];
    private final int[] tints = new int[32 * 32];

    public GeneratedBlockChunk(long index, int chunkX, int chunkZ) {
        this.index = index;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    public void setEnvironmentColumn(int x, int z, int environmentId) {
        columnEnvironments[column(x, z)] = environmentId;
    }

    public void setTint(int x, int z, int tint) {
        tints[column(x, z)] = tint;
    }

    public void setBlock(int x, int y, int z, int blockId, int rotation, int filler) {
        int s = y >> 5, i = index(x, y, z);
        if (blocks[s] == null) blocks[s] = new int[SECTION_VOLUME];
        blocks[s][i] = blockId;
        if (rotation != 0 && rotations[s] == null) rotations[s] = new byte[SECTION_VOLUME];
        if (rotations[s] != null) rotations[s][i] = (byte) rotation;
        if (filler != 0 && fillers[s] == null) fillers[s] = new int[SECTION_VOLUME];
        if (fillers[s] != null) fillers[s][i] = filler;
    }

    public void setEnvironment(int x, int y, int z, int environmentId) {
        int s = y >> 5;
        if (environments[s] == null) environments[s] = new int[SECTION_VOLUME];
        environments[s][index(x, y, z)] = environmentId;
    }

    public int getBlock(int x, int y, int z) {
        int[] section = blocks[y >> 5];
        return section == null ? 0 : section[index(x, y, z)];
    }

    public int getRotation(int x, int y, int z) {
        byte[] section = rotations[y >> 5];
        return section == null ? 0 : section[index(x, y, z)] & 0xFF;
    }

    public int getFiller(int x, int y, int z) {
        int[] section = fillers[y >> 5];
        return section == null ? 0 : section[index(x, y, z)];
    }

    public int getTint(int x, int z) {
        return tints[column(x, z)];
    }

    public int getEnvironment(int x, int y, int z) {
        int[] section = environments[y >> 5];
        return section != null ? section[index(x, y, z)] : columnEnvironments[column(x, z)];
    }

    private static int column(int x, int z) {
        return ((z & 31) << 5) | (x & 31);
    }

    private static int index(int x, int y, int z) {
        return ((y & 31) << 10) | ((z & 31) << 5) | (x & 31);
    }

    @Override
    public String toString() {
        return "GeneratedBlockChunk[" + chunkX + ", " + chunkZ + " (" + index + ")]";
    }
}
