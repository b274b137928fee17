// Stand-in for the Hytale server: a non-player character (entity component).
package com.hypixel.hytale.server.npc.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.time.Instant;
import java.util.UUID;

import javax.annotation.Nullable;

public class NPCEntity {

    private static final ComponentType<EntityStore, NPCEntity> TYPE =
            EntityStore.REGISTRY.registerComponent(NPCEntity.class, "NPCEntity", null);

    private final UUID uuid;
    @Nullable
    private final String roleName;
    @Nullable
    private final Instant spawnInstant;

    public NPCEntity(UUID uuid, @Nullable String roleName, @Nullable Instant spawnInstant) {
        this.uuid = uuid;
        this.roleName = roleName;
        this.spawnInstant = spawnInstant;
    }

    public static ComponentType<EntityStore, NPCEntity> getComponentType() {
        return TYPE;
    }

    public UUID getUuid() {
        return uuid;
    }

    /** The game time at which the NPC spawned. */
    @Nullable
    public Instant getSpawnInstant() {
        return spawnInstant;
    }

    @Nullable
    public String getRoleName() {
        return roleName;
    }
}
