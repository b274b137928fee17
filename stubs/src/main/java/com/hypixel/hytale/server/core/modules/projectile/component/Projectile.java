// Stand-in for the Hytale server: marks an entity as a projectile (entity component).
package com.hypixel.hytale.server.core.modules.projectile.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class Projectile {

    private static final ComponentType<EntityStore, Projectile> TYPE =
            EntityStore.REGISTRY.registerComponent(Projectile.class, "Projectile", null);

    public Projectile() {
    }

    public static ComponentType<EntityStore, Projectile> getComponentType() {
        return TYPE;
    }
}
