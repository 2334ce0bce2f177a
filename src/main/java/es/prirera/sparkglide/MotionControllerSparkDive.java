/*
 * Extends the stock Dive controller with two things: a reset of movement state when a navigation
 * event is seen, and helpers that lift the entity out of water. After each position read, it
 * compares a per-entity generation counter before and after SparkNavigationEvents.observe. The
 * three surface helpers each re-probe the environment first, then measure against the water
 * surface and the upper bound of the desired vertical range. requestSurfaceExit is rate-limited by
 * the shared nextExitAttempt deadline and acts by adding an exact Teleport component.
 */
package es.prirera.sparkglide;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.movement.controllers.MotionControllerDive;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public final class MotionControllerSparkDive extends MotionControllerDive {

    private final Vector3d destination = new Vector3d();
    /**
     * System.nanoTime deadline for the next surface exit. It starts at 0, so the first request is
     * not throttled.
     */
    private long nextExitAttempt;

    public MotionControllerSparkDive(@Nonnull BuilderSupport builderSupport,
            @Nonnull BuilderSparkMotionDive builder) {
        super(builderSupport, builder);
    }

    @Nonnull
    @Override
    public String getType() {
        return "Dive";
    }

    @Override
    public void postReadPosition(Ref<EntityStore> ref, ComponentAccessor<EntityStore> ecs) {
        super.postReadPosition(ref, ecs);
        long generation = SparkNavigationEvents.generation(ref);
        SparkNavigationEvents.observe(ref, position);
        // A changed generation means observe registered an event for this entity. Speeds,
        // collision, navigation and obstruction state are then cleared and a path recompute is
        // forced.
        if (generation != SparkNavigationEvents.generation(ref)) {
            moveSpeed = 0.0;
            climbSpeed = 0.0;
            collisionWithSolid = false;
            resetNavState();
            resetObstructedFlags();
            setForceRecomputePath(true);
        }
    }

    void refreshEnvironment(Ref<EntityStore> ref, ComponentAccessor<EntityStore> ecs) {
        // Refreshes collisionResult and the probe's water data for the current position. The
        // helpers below call this first so they never use stale water levels.
        moveProbe.probePosition(ref, collisionBoundingBox, position, collisionResult, swimDepth, ecs);
    }

    double safeSurfaceFlightHeight(Ref<EntityStore> ref, ComponentAccessor<EntityStore> ecs) {
        refreshEnvironment(ref, ecs);

        if (!inWater() || moveProbe.getWaterLevel() < 0) {
            return Double.NaN;
        }

        // The surface is one block above the probed water level. Example: water level 62 gives
        // surface 63 and target 63.35.
        double surface = moveProbe.getWaterLevel() + 1.0;
        double ceiling = getDesiredVerticalRange(ref, ecs).max;
        // Only considered when the entity is within 0.3 of the range ceiling and at most 0.95
        // below the surface. Otherwise NaN tells the caller there is no safe height.
        if (!Double.isFinite(ceiling)
                || position.y < ceiling - 0.3
                || surface - position.y > 0.95) {
            return Double.NaN;
        }

        double target = surface + 0.35;
        if (target - position.y > 1.5 || target < position.y) {
            return Double.NaN; // bounded vertical ascent only
        }

        // Step straight up, checking every intermediate position.
        Vector3d temp = new Vector3d(position);
        // Climbs in 0.12 steps so that a solid block between the current y and the target rejects
        // the exit. The target itself is checked separately because the loop may stop short of it.
        for (double y = position.y + 0.12; y <= target; y += 0.12) {
            temp.y = y;
            if (!isValidPosition(temp, ecs)) {
                return Double.NaN;
            }
        }
        temp.y = target;
        return isValidPosition(temp, ecs) ? target : Double.NaN;
    }

    double exitTargetY(Ref<EntityStore> ref, ComponentAccessor<EntityStore> ecs) {
        refreshEnvironment(ref, ecs);

        if (!inWater() || moveProbe.getWaterLevel() < 0) {
            return position.y;
        }
        double surface = moveProbe.getWaterLevel() + 1.0;
        double ceiling = getDesiredVerticalRange(ref, ecs).max;
        if (!Double.isFinite(ceiling)) {
            return position.y;
        }
        // Never returns a height below the current y. Example: surface 63, ceiling 70 and y 61
        // give max(61, min(62.75, 70)) = 62.75.
        return Math.max(position.y, Math.min(surface - 0.25, ceiling));
    }

    boolean requestSurfaceExit(@Nonnull Ref<EntityStore> ref, @Nonnull ComponentAccessor<EntityStore> ecs) {
        long now = System.nanoTime();
        if (now < nextExitAttempt) {
            return false;
        }
        // The deadline is pushed 2 seconds ahead before any check, so failed attempts are
        // throttled too.
        nextExitAttempt = now + 2_000_000_000L;

        refreshEnvironment(ref, ecs);
        if (!inWater() || moveProbe.getWaterLevel() < 0) {
            return false;
        }

        double surface = moveProbe.getWaterLevel() + 1.0;
        double ceiling = getDesiredVerticalRange(ref, ecs).max;
        if (!Double.isFinite(ceiling) || position.y < ceiling - 0.3) {
            return false;
        }
        double target = surface + 0.35;
        double rise = target - position.y;
        // Example: surface 63 and y 62.5 give target 63.35 and rise 0.85, which passes. A rise
        // below 0.15 or above 2.0 is refused.
        if (!Double.isFinite(rise) || rise < 0.15 || rise > 2.0) {
            return false;
        }

        TransformComponent transform = ecs.getComponent(ref, TransformComponent.getComponentType());
        // An existing Teleport component means a move is already pending, so a second one is not
        // added.
        if (transform == null || ecs.getComponent(ref, Teleport.getComponentType()) != null) {
            return false;
        }
        // Checks each 0.15 step below the full rise, then the final destination, and refuses on
        // any invalid position.
        for (double offset = 0.15; offset < rise; offset += 0.15) {
            destination.set(position.x, position.y + offset, position.z);
            if (!isValidPosition(destination, ecs)) {
                return false;
            }
        }
        destination.set(position.x, position.y + rise, position.z);
        if (!isValidPosition(destination, ecs)) {
            return false;
        }
        // Moves straight up to the destination and keeps the current rotation.
        ecs.addComponent(ref, Teleport.getComponentType(),
                Teleport.createExact(destination, transform.getRotation()));
        return true;
    }
}
