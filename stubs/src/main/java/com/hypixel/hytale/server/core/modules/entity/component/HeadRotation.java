// Stand-in for the Hytale server: where an entity looks (entity component).
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

public class HeadRotation {

    private static final ComponentType<EntityStore, HeadRotation> TYPE =
            EntityStore.REGISTRY.registerComponent(HeadRotation.class, "HeadRotation", null);

    private final Vector3d direction;

    public HeadRotation(Vector3d direction) {
        this.direction = direction;
    }

    public static ComponentType<EntityStore, HeadRotation> getComponentType() {
        return TYPE;
    }

    /** The look direction (the vector itself, not a copy). */
    public Vector3d getDirection() {
        return direction;
    }
}
