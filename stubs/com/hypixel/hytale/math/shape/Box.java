// Stand-in for the game server: an axis-aligned box relative to an entity's position.
package com.hypixel.hytale.math.shape;

import org.joml.Vector3d;

public final class Box {
    public final Vector3d min;
    public final Vector3d max;

    public Box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.min = new Vector3d(minX, minY, minZ);
        this.max = new Vector3d(maxX, maxY, maxZ);
    }
}
