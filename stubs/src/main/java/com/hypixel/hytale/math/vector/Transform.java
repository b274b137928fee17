// Stand-in for the Hytale server: a position with a rotation.
package com.hypixel.hytale.math.vector;

import org.joml.Vector3d;

/** The position vector is mutable and shared with whoever reads it. */
public class Transform {

    private final Vector3d position;
    private final Rotation3f rotation;

    public Transform(double x, double y, double z) {
        this(x, y, z, 0f, 0f, 0f);
    }

    public Transform(double x, double y, double z, float pitch, float yaw, float roll) {
        this(new Vector3d(x, y, z), new Rotation3f(pitch, yaw, roll));
    }

    public Transform(Vector3d position, Rotation3f rotation) {
        this.position = position;
        this.rotation = rotation;
    }

    public Vector3d getPosition() {
        return position;
    }

    public Rotation3f getRotation() {
        return rotation;
    }

    @Override
    public String toString() {
        return "Transform[" + position + ", " + rotation + "]";
    }
}
