// Stand-in for the Hytale server: marks an entity as a projectile (entity kind).
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class ProjectileComponent {

    private static final ComponentType<EntityStore, ProjectileComponent> TYPE =
            EntityStore.REGISTRY.registerComponent(ProjectileComponent.class, "ProjectileComponent", null);

    public ProjectileComponent() {
    }

    public static ComponentType<EntityStore, ProjectileComponent> getComponentType() {
        return TYPE;
    }
}
