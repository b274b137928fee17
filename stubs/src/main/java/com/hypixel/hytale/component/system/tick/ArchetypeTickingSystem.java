// Stand-in for the Hytale server: a system run on every tick over the entities its query matches.
package com.hypixel.hytale.component.system.tick;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.ISystem;

/** Called by {@link Store#tick} once per matching archetype chunk. */
public abstract class ArchetypeTickingSystem<ECS> implements ISystem<ECS> {

    protected ArchetypeTickingSystem() {
    }

    public abstract void tick(float dt, ArchetypeChunk<ECS> chunk, Store<ECS> store, CommandBuffer<ECS> commandBuffer);
}
