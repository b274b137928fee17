// Stand-in for the Hytale server: an interaction aimed at a block.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

import org.joml.Vector3i;

/** Runs {@link #interactWithBlock} on the context's target block; fails without a target or buffer. */
public abstract class BlockInteraction extends Interaction {

    protected BlockInteraction() {
    }

    @Override
    protected void firstRun(InteractionType type, InteractionContext context, CooldownHandler cooldownHandler) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        Vector3i target = context.getTargetBlock();
        if (commandBuffer == null || target == null) {
            context.getState().state = InteractionState.Failed;
            return;
        }
        interactWithBlock(commandBuffer.getExternalData().getWorld(), commandBuffer, type, context,
                context.getHeldItem(), target, cooldownHandler);
    }

    protected void interactWithBlock(World world, CommandBuffer<EntityStore> commandBuffer, InteractionType type,
                                     InteractionContext context, @Nullable ItemStack itemStack, Vector3i targetBlock,
                                     CooldownHandler cooldownHandler) {
        context.getState().state = InteractionState.Finished;
    }
}
