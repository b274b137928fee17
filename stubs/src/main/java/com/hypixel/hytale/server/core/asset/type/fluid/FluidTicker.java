// Stand-in for the Hytale server: how a fluid spreads.
package com.hypixel.hytale.server.core.asset.type.fluid;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;

import javax.annotation.Nullable;

public class FluidTicker {

    private final boolean canOccupySolidBlocks;

    public FluidTicker(boolean canOccupySolidBlocks) {
        this.canOccupySolidBlocks = canOccupySolidBlocks;
    }

    public boolean canOccupySolidBlocks() {
        return canOccupySolidBlocks;
    }

    /** A missing block type counts as not solid. */
    public static boolean isSolid(@Nullable BlockType blockType) {
        return blockType != null && blockType.isSolid();
    }
}
