// Stand-in for the game server: plain kinematics shared by the motion controllers. A step moves
// the steering translation times its relative speed times the maximum speed times dt, cut short
// by probeMove, and applies it when the end position is valid; the NPC turns to the steering's yaw.
// There is no gravity or other force.
package com.hypixel.hytale.server.npc.movement.controllers;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.server.core.modules.collision.CollisionResult;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.movement.MotionKind;
import com.hypixel.hytale.server.npc.movement.Steering;
import com.hypixel.hytale.server.npc.movement.controllers.builders.BuilderMotionControllerBase;
import com.hypixel.hytale.server.npc.role.Role;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3d;

public abstract class MotionControllerBase implements MotionController {
    /** The box of an NPC: 0.6 wide, 0.8 tall, standing on its position. */
    public static final Box DEFAULT_BOX = new Box(-0.3, 0.0, -0.3, 0.3, 0.8, 0.3);
    private static final double PROBE_STEP = 0.05;

    protected final Vector3d position = new Vector3d();
    protected final Box collisionBoundingBox = DEFAULT_BOX;
    protected final CollisionResult collisionResult = new CollisionResult();
    protected final Vector3d lastVelocity = new Vector3d();
    protected double lastSpeed;
    protected float lastRoll;
    protected final Vector3d externalVelocity = new Vector3d();
    protected final List<Vector3d> appliedVelocities = new ArrayList<>();
    protected double effectHorizontalSpeedMultiplier = 1.0;
    protected double moveSpeed;
    protected double climbSpeed;
    protected boolean collisionWithSolid;
    protected double maxHorizontalSpeed;
    /** The least relative speed of a move that is asked for. */
    protected double minRelativeSpeed;
    protected double gravity;
    protected MotionKind motionKind = MotionKind.FLYING;
    protected MotionKind savedMotionKind = MotionKind.FLYING;
    protected boolean forceRecomputePath;

    protected MotionControllerBase(BuilderSupport support, BuilderMotionControllerBase builder) {
        this.maxHorizontalSpeed = builder.getMaxHorizontalSpeed();
    }

    @Override public void spawned() {}

    @Override
    public void postReadPosition(Ref<EntityStore> ref, ComponentAccessor<EntityStore> ecs) {
        TransformComponent transform = ecs.getComponent(ref, TransformComponent.getComponentType());
        if (transform != null) position.set(transform.getPosition());
    }

    public boolean isAlive(Ref<EntityStore> ref, ComponentAccessor<EntityStore> ecs) { return ref.isValid(); }

    /** Nothing pushes NPCs in the stand-in. */
    public boolean isForcePushed() { return false; }

    public boolean canSteer(Ref<EntityStore> ref, ComponentAccessor<EntityStore> ecs) { return isAlive(ref, ecs); }

    public void saveMotionKind() { savedMotionKind = motionKind; }

    public void setMotionKind(MotionKind kind) { motionKind = kind; }

    /** The stand-in has no path finder; only the collision flag is navigation state. */
    public void resetNavState() { collisionWithSolid = false; }

    public void resetObstructedFlags() { collisionWithSolid = false; }

    public void setForceRecomputePath(boolean force) { forceRecomputePath = force; }

    public void setGravity(double value) { gravity = value; }

    @Override public double getMaximumSpeed() { return maxHorizontalSpeed; }

    @Override public double getCurrentSpeed() { return lastSpeed; }

    @Override public double getCurrentTurnRadius() { return 1.0; }

    @Override public Box getCollisionBoundingBox() { return collisionBoundingBox; }

    public float getMaxClimbAngle() { return (float) (Math.PI / 4); }

    public float getMaxSinkAngle() { return (float) (Math.PI / 4); }

    public double getWanderVerticalMovementRatio() { return 0.5; }

    @Override
    public VerticalRange getDesiredVerticalRange(Ref<EntityStore> ref, ComponentAccessor<EntityStore> ecs) { return new VerticalRange(); }

    @Override
    public boolean isValidPosition(Vector3d position, ComponentAccessor<EntityStore> ecs) {
        return ecs.getExternalData().getWorld().isFree(collisionBoundingBox, position);
    }

    /** Walks the direction in 0.05 steps and narrows the first blocked one down by halving. */
    @Override
    public double probeMove(Ref<EntityStore> ref, ProbeMoveData probe, ComponentAccessor<EntityStore> ecs) {
        double length = probe.probeDirection.length();
        if (!Double.isFinite(length) || length < 1.0E-9) return 0.0;
        Vector3d at = new Vector3d();
        double free = 0.0;
        for (double t = Math.min(PROBE_STEP, length); ; t = Math.min(t + PROBE_STEP, length)) {
            at.set(probe.probeDirection).mul(t / length).add(probe.probePosition);
            if (!isValidPosition(at, ecs)) {
                double blocked = t;
                for (int i = 0; i < 8; i++) {
                    double mid = (free + blocked) * 0.5;
                    at.set(probe.probeDirection).mul(mid / length).add(probe.probePosition);
                    if (isValidPosition(at, ecs)) free = mid; else blocked = mid;
                }
                return free;
            }
            free = t;
            if (t >= length) return length;
        }
    }

    /** Tries heights from the point's own outward in 0.05 steps, the nearest valid one first. */
    @Override
    public boolean translateToAccessiblePosition(Vector3d position, Box box, double minY, double maxY, ComponentAccessor<EntityStore> ecs) {
        Vector3d at = new Vector3d(position);
        for (double offset = 0.0; position.y - offset >= minY || position.y + offset <= maxY; offset += 0.05) {
            for (double y : new double[] {position.y - offset, position.y + offset}) {
                if (y < minY || y > maxY) continue;
                at.y = y;
                if (ecs.getExternalData().getWorld().isFree(box, at)) {
                    position.y = y;
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public double steer(Ref<EntityStore> ref, Role role, Steering steering, double dt, ComponentAccessor<EntityStore> ecs) {
        Vector3d translation = new Vector3d();
        double used = computeMove(ref, role, steering, dt, translation, ecs);
        executeMove(ref, role, used, translation, ecs);
        TransformComponent transform = ecs.getComponent(ref, TransformComponent.getComponentType());
        if (transform == null) return used;
        transform.getPosition().set(position);
        TransformComponent.Rotation rotation = transform.getRotation();
        if (!Float.isNaN(steering.getYaw())) transform.setRotation(new TransformComponent.Rotation(rotation.pitch(), steering.getYaw(), rotation.roll()));
        return used;
    }

    protected double computeMove(Ref<EntityStore> ref, Role role, Steering steering, double dt, Vector3d translation,
            ComponentAccessor<EntityStore> ecs) {
        translation.zero();
        if (dt <= 0.0 || !canSteer(ref, ecs) || steering.getTranslation().lengthSquared() == 0.0) {
            lastVelocity.zero();
            lastSpeed = 0.0;
            return dt;
        }
        double relativeSpeed = Math.max(minRelativeSpeed, steering.getTranslationRelativeSpeed());
        translation.set(steering.getTranslation()).mul(relativeSpeed * getMaximumSpeed() * effectHorizontalSpeedMultiplier * dt);
        double length = translation.length();
        double free = probeMove(ref, new ProbeMoveData().setPosition(position).setDirection(translation), ecs);
        collisionWithSolid = free < length;
        if (collisionWithSolid) translation.mul(Double.isFinite(free) ? Math.max(0.0, free / length) : 0.0);
        lastVelocity.set(translation).div(dt);
        lastSpeed = lastVelocity.length();
        return dt;
    }

    /** Applies the move when it is finite and ends at a valid position. */
    protected double executeMove(Ref<EntityStore> ref, Role role, double dt, Vector3d move, ComponentAccessor<EntityStore> ecs) {
        Vector3d destination = new Vector3d(position).add(move);
        if (!Double.isFinite(destination.x + destination.y + destination.z) || !isValidPosition(destination, ecs)) return 0.0;
        position.set(destination);
        moveSpeed = dt > 0 ? Math.hypot(move.x, move.z) / dt : 0.0;
        climbSpeed = dt > 0 ? move.y / dt : 0.0;
        return dt;
    }
}
