// Stand-in for the game server: the world and spot a spawn is tried at.
package com.hypixel.hytale.server.spawning;

import com.hypixel.hytale.server.core.universe.world.World;

import org.joml.Vector3d;

public final class SpawningContext {
    private final World world;
    private final Vector3d position;

    public SpawningContext(World world, Vector3d position) {
        this.world = world;
        this.position = new Vector3d(position);
    }

    public World getWorld() { return world; }

    public Vector3d getPosition() { return position; }
}
