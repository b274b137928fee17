// Stand-in for the Hytale server: pitch, yaw and roll.
package com.hypixel.hytale.math.vector;

public final class Rotation3f {

    private final float pitch;
    private final float yaw;
    private final float roll;

    public Rotation3f(float pitch, float yaw, float roll) {
        this.pitch = pitch;
        this.yaw = yaw;
        this.roll = roll;
    }

    public float pitch() {
        return pitch;
    }

    public float yaw() {
        return yaw;
    }

    @Override
    public String toString() {
        return "(" + pitch + ", " + yaw + ", " + roll + ")";
    }
}
