// Stand-in for the Hytale server: an entity's velocity (entity component).
package com.hypixel.hytale.server.core.modules.physics.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

public class Velocity {

    private static final ComponentType<EntityStore, Velocity> TYPE =
            EntityStore.REGISTRY.registerComponent(Velocity.class, "Velocity", null);

    private final Vector3d velocity;

    public Velocity(Vector3d velocity) {
        this.velocity = velocity;
    }

    public static ComponentType<EntityStore, Velocity> getComponentType() {
        return TYPE;
    }

    public void setX(double x) {
        velocity.x = x;
    }

    public void setZ(double z) {
        velocity.z = z;
    }

    /** The velocity vector itself. */
    public Vector3d getVelocity() {
        return velocity;
    }
}
