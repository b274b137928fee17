// Stand-in for the Hytale server: gives an entity a despawn timer (entity component).
package com.hypixel.hytale.server.core.modules.entity;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class DespawnComponent {

    private static final ComponentType<EntityStore, DespawnComponent> TYPE =
            EntityStore.REGISTRY.registerComponent(DespawnComponent.class, "DespawnComponent", null);

    public DespawnComponent() {
    }

    public static ComponentType<EntityStore, DespawnComponent> getComponentType() {
        return TYPE;
    }
}
