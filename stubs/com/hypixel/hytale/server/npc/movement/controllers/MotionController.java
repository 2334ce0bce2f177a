// Stand-in for the game server: moves an NPC the way its role's steering asks.
package com.hypixel.hytale.server.npc.movement.controllers;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.movement.Steering;
import com.hypixel.hytale.server.npc.role.Role;

import org.joml.Vector3d;

public interface MotionController {
    /** The heights an NPC wants to keep to. */
    final class VerticalRange {
        public double min = Double.NEGATIVE_INFINITY;
        public double max = Double.POSITIVE_INFINITY;
    }

    String getType();

    void spawned();

    /** Reads the NPC's position in, ahead of a tick. */
    void postReadPosition(Ref<EntityStore> ref, ComponentAccessor<EntityStore> ecs);

    /** Moves the NPC one step as the steering asks and writes its new position. */
    double steer(Ref<EntityStore> ref, Role role, Steering steering, double dt, ComponentAccessor<EntityStore> ecs);

    boolean inWater();

    boolean onGround();

    boolean isValidPosition(Vector3d position, ComponentAccessor<EntityStore> ecs);

    /** The free distance along the probe's direction, at most its length. */
    double probeMove(Ref<EntityStore> ref, ProbeMoveData probe, ComponentAccessor<EntityStore> ecs);

    /** Moves the point to a valid y between the bounds; false when there is none. */
    boolean translateToAccessiblePosition(Vector3d position, Box box, double minY, double maxY, ComponentAccessor<EntityStore> ecs);

    VerticalRange getDesiredVerticalRange(Ref<EntityStore> ref, ComponentAccessor<EntityStore> ecs);

    Box getCollisionBoundingBox();

    double getCurrentSpeed();

    double getMaximumSpeed();

    double getCurrentTurnRadius();
}
