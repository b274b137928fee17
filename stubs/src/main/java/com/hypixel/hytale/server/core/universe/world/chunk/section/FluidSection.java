// Stand-in for the Hytale server: the fluids of a 32x32x32 chunk section (chunk-store component).
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

/** Per block: fluid asset id (0 = none) and level. Only the low 5 bits of each coordinate are used. */
public class FluidSection {

    private static final ComponentType<ChunkStore, FluidSection> TYPE =
            ChunkStore.REGISTRY.registerComponent(FluidSection.class, "FluidSection", null);
    private static final int VOLUME = 32 * 32 * 32;

    private int[] fluidIds;
    private byte[] levels;
    private int nonEmpty;

    public static ComponentType<ChunkStore, FluidSection> getComponentType() {
        return TYPE;
    }

    public synchronized int getFluidId(int x, int y, int z) {
        return fluidIds == null ? 0 : fluidIds[index(x, y, z)];
    }

    public synchronized byte getFluidLevel(int x, int y, int z) {
        return levels == null ? 0 : levels[index(x, y, z)];
    }

    public synchronized void setFluid(int x, int y, int z, int fluidId, byte level) {
        if (fluidIds == null) {
            if (fluidId == 0 && level == 0) return;
            fluidIds = new int[VOLUME];
            levels = new byte[VOLUME];
        }
        int i = index(x, y, z);
        if (fluidIds[i] != 0) nonEmpty--;
        if (fluidId != 0) nonEmpty++;
        fluidIds[i] = fluidId;
        levels[i] = level;
    }

    /** True if no block of the section holds a fluid. */
    public synchronized boolean isEmpty() {
        return nonEmpty == 0;
    }

    private static int index(int x, int y, int z) {
        return ((y & 31) << 10) | ((z & 31) << 5) | (x & 31);
    }
}
