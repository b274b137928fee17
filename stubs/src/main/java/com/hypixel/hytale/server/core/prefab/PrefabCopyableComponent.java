// Stand-in for the Hytale server: marks an entity that prefab copies include (entity component).
package com.hypixel.hytale.server.core.prefab;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class PrefabCopyableComponent {

    private static final ComponentType<EntityStore, PrefabCopyableComponent> TYPE =
            EntityStore.REGISTRY.registerComponent(PrefabCopyableComponent.class, "PrefabCopyableComponent", null);

    public PrefabCopyableComponent() {
    }

    public static ComponentType<EntityStore, PrefabCopyableComponent> getComponentType() {
        return TYPE;
    }
}
