// Stand-in for the Hytale server: the blocks of a 32x32x32 chunk section (chunk-store component).
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

/**
 * Per block: asset id (0 = Empty), rotation index and filler. Coordinates may be world coordinates;
 * only their low 5 bits are used. A filler of 0 marks a block's own cell; otherwise it packs the
 * cell's offset from its base block as three signed 5-bit values: {@code ((dx & 31) << 10) |
 * ((dy & 31) << 5) | (dz & 31)}.
 */
public class BlockSection {

    private static final ComponentType<ChunkStore, BlockSection> TYPE =
            ChunkStore.REGISTRY.registerComponent(BlockSection.class, "BlockSection", null);
    private static final int VOLUME = 32 * 32 * 32;

    // Allocated on first non-default write.
    private int[] blocks;
    private byte[] rotations;
    private int[] fillers;
    private int changeCounter;

    public static ComponentType<ChunkStore, BlockSection> getComponentType() {
        return TYPE;
    }

    public synchronized int get(int x, int y, int z) {
        return blocks == null ? 0 : blocks[index(x, y, z)];
    }

    /** Counts the writes to this section (wraps around). */
    public synchronized int getGlobalChangeCounter() {
        return changeCounter;
    }

    public synchronized int getRotationIndex(int x, int y, int z) {
        return rotations == null ? 0 : rotations[index(x, y, z)] & 0xFF;
    }

    public synchronized int getFiller(int x, int y, int z) {
        return fillers == null ? 0 : fillers[index(x, y, z)];
    }

    public synchronized void set(int x, int y, int z, int blockId, int rotation, int filler) {
        int i = index(x, y, z);
        if (blocks == null && blockId != 0) blocks = new int[VOLUME];
        if (blocks != null) blocks[i] = blockId;
        if (rotations == null && rotation != 0) rotations = new byte[VOLUME];
        if (rotations != null) rotations[i] = (byte) rotation;
        if (fillers == null && filler != 0) fillers = new int[VOLUME];
        if (fillers != null) fillers[i] = filler;
        changeCounter++;
    }

    private static int index(int x, int y, int z) {
        return ((y & 31) << 10) | ((z & 31) << 5) | (x & 31);
    }
}
