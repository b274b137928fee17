// Stand-in for the Hytale server: the riders of a mount (entity component).
package com.hypixel.hytale.builtin.mounts;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MountedByComponent {

    private static final ComponentType<EntityStore, MountedByComponent> TYPE =
            EntityStore.REGISTRY.registerComponent(MountedByComponent.class, "MountedByComponent", null);

    private final List<Ref<EntityStore>> passengers = new CopyOnWriteArrayList<>();

    public MountedByComponent() {
    }

    public static ComponentType<EntityStore, MountedByComponent> getComponentType() {
        return TYPE;
    }

    /** The live, modifiable list of riders. */
    public List<Ref<EntityStore>> getPassengers() {
        return passengers;
    }
}
