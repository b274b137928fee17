// Stand-in for the Hytale server: a pending teleport of an entity (entity component).
package com.hypixel.hytale.server.core.modules.entity.teleport;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

import org.joml.Vector3d;

/** Adding it to an entity asks for the move; the stand-in itself does not carry it out. */
public class Teleport {

    private static final ComponentType<EntityStore, Teleport> TYPE =
            EntityStore.REGISTRY.registerComponent(Teleport.class, "Teleport", null);

    @Nullable
    private final World world;
    private final Transform target;

    private Teleport(@Nullable World world, Transform target) {
        this.world = world;
        this.target = target;
    }

    public static ComponentType<EntityStore, Teleport> getComponentType() {
        return TYPE;
    }

    /** Within the entity's current world. */
    public static Teleport createExact(Vector3d position, Rotation3f rotation) {
        return new Teleport(null, new Transform(new Vector3d(position), rotation));
    }

    public static Teleport createForPlayer(World world, Transform transform) {
        return new Teleport(world, new Transform(new Vector3d(transform.getPosition()), transform.getRotation()));
    }

    /** The target world, or null for the entity's current world. */
    @Nullable
    public World getWorld() {
        return world;
    }

    public Transform getTarget() {
        return target;
    }
}
