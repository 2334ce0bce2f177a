// Stand-in for the game server: what a body motion asks the motion controller for in one tick.
package com.hypixel.hytale.server.npc.movement;

import org.joml.Vector3d;

public final class Steering {
    private final Vector3d translation = new Vector3d();
    private double relativeSpeed = 1.0;
    private double relativeTurnSpeed = 1.0;
    /** NaN while the steering asks for no yaw. */
    private float yaw = Float.NaN;
    private float pitch;
    private float roll;

    public void clear() {
        translation.zero();
        relativeSpeed = 1.0;
        relativeTurnSpeed = 1.0;
        yaw = Float.NaN;
        pitch = roll = 0f;
    }

    public Vector3d getTranslation() { return translation; }

    public void setTranslation(Vector3d value) { translation.set(value); }

    public void setTranslation(double x, double y, double z) { translation.set(x, y, z); }

    public double getTranslationRelativeSpeed() { return relativeSpeed; }

    public void setTranslationRelativeSpeed(double value) { relativeSpeed = value; }

    public void setRelativeTurnSpeed(double value) { relativeTurnSpeed = value; }

    public float getYaw() { return yaw; }

    public void setYaw(float value) { yaw = value; }

    public void setPitch(float value) { pitch = value; }

    public void setRoll(float value) { roll = value; }
}
