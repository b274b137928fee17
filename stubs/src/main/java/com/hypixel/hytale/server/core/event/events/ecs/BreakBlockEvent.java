// Stand-in for the Hytale server: raised on the entity that breaks a block.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;

import javax.annotation.Nullable;

import org.joml.Vector3i;

public class BreakBlockEvent extends CancellableEvent {

    @Nullable
    private final BlockType blockType;
    private final Vector3i targetBlock;

    public BreakBlockEvent(@Nullable BlockType blockType, Vector3i targetBlock) {
        this.blockType = blockType;
        this.targetBlock = targetBlock;
    }

    @Nullable
    public BlockType getBlockType() {
        return blockType;
    }

    public Vector3i getTargetBlock() {
        return targetBlock;
    }
}
