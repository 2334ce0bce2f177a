// Stand-in for the game server: a move to probe, from a position along a direction vector.
package com.hypixel.hytale.server.npc.movement.controllers;

import org.joml.Vector3d;

public final class ProbeMoveData {
    public final Vector3d probePosition = new Vector3d();
    public final Vector3d probeDirection = new Vector3d();

    public ProbeMoveData setPosition(Vector3d position) {
        probePosition.set(position);
        return this;
    }

    public ProbeMoveData setDirection(Vector3d direction) {
        probeDirection.set(direction);
        return this;
    }
}
