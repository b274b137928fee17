// Stand-in for the Hytale server: one run of an interaction by an entity.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionSyncData;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

import org.joml.Vector3i;

/** The server-side state and the client-reported state start empty; both are mutable. */
public class InteractionContext {

    @Nullable
    private final Ref<EntityStore> entity;
    @Nullable
    private final CommandBuffer<EntityStore> commandBuffer;
    @Nullable
    private final ItemStack heldItem;
    @Nullable
    private final Vector3i targetBlock;
    private final InteractionSyncData state = new InteractionSyncData();
    private final InteractionSyncData clientState = new InteractionSyncData();

    public InteractionContext(@Nullable Ref<EntityStore> entity, @Nullable CommandBuffer<EntityStore> commandBuffer,
                              @Nullable ItemStack heldItem, @Nullable Vector3i targetBlock) {
        this.entity = entity;
        this.commandBuffer = commandBuffer;
        this.heldItem = heldItem;
        this.targetBlock = targetBlock;
    }

    public InteractionSyncData getState() {
        return state;
    }

    public InteractionSyncData getClientState() {
        return clientState;
    }

    @Nullable
    public CommandBuffer<EntityStore> getCommandBuffer() {
        return commandBuffer;
    }

    @Nullable
    public Ref<EntityStore> getEntity() {
        return entity;
    }

    @Nullable
    public ItemStack getHeldItem() {
        return heldItem;
    }

    /** The block the interaction is aimed at, if any. */
    @Nullable
    public Vector3i getTargetBlock() {
        return targetBlock;
    }
}
