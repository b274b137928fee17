// Stand-in for the Hytale server: an entity's position and rotation (entity component).
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

public class TransformComponent {

    private static final ComponentType<EntityStore, TransformComponent> TYPE =
            EntityStore.REGISTRY.registerComponent(TransformComponent.class, "TransformComponent", null);

    private final Transform transform;

    public TransformComponent(Transform transform) {
        this.transform = transform;
    }

    public static ComponentType<EntityStore, TransformComponent> getComponentType() {
        return TYPE;
    }

    public Transform getTransform() {
        return transform;
    }

    /** The position vector itself (changes show in the transform). */
    public Vector3d getPosition() {
        return transform.getPosition();
    }

    /** Copies the given coordinates into the position. */
    public void setPosition(Vector3d position) {
        transform.getPosition().set(position);
    }

    public Rotation3f getRotation() {
        return transform.getRotation();
    }
}
