/*
 * Counts how long a pet stays nearly still while 6 to 19 units from its owner. After 1.8 s of
 * that, it teleports the pet to a point chosen by SparkRecoveryX.destination. check runs each tick
 * with the frame time. afterTeleport, called from SparkRecoveryX.observe on arrival, clears the
 * idle time and restarts the 5 s cooldown.
 */
package es.prirera.sparkglide;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.movement.controllers.MotionController;

import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3d;

/** Distance-based last-resort recovery for a pet that stays stuck away from its owner. */
final class SparkStuckRecovery {
    private SparkStuckRecovery() {}

    private static final double STUCK_AFTER = 1.8d;
    private static final long COOLDOWN_NS = 5_000_000_000L;
    private static final ConcurrentHashMap<Ref<EntityStore>, Tracker> TRACKERS = new ConcurrentHashMap<>();

    /**
     * last is the position from the previous check, rescueAt starts the cooldown and activeAt
     * drives pruning.
     */
    private static class Tracker {
        final Vector3d last = new Vector3d();
        boolean initialized;
        double idleTime;
        long rescueAt;
        long activeAt;
    }

    static void afterTeleport(Ref<EntityStore> self) {
        Tracker t = TRACKERS.get(self);
        if (t != null) {
            t.idleTime = 0.0d;
            t.rescueAt = System.nanoTime();
            // Makes the next check re-seed last from the landing point instead of measuring the
            // jump.
            t.initialized = false;
        }
    }

    static void check(Ref<EntityStore> self, Vector3d here, Vector3d owner, double dt,
                      MotionController motion, ComponentAccessor<EntityStore> ecs) {
        if (!Double.isFinite(here.x) || !Double.isFinite(here.y) || !Double.isFinite(here.z)) return;
        if (!Double.isFinite(owner.x) || !Double.isFinite(owner.y) || !Double.isFinite(owner.z)) return;
        long now = System.nanoTime();
        // Pets in dive motion and pets with a pending teleport are left alone.
        if (motion instanceof MotionControllerSparkDive) return;
        if (ecs.getComponent(self, Teleport.getComponentType()) != null) return;
        if (TRACKERS.size() > 128) {
            // Once more than 128 pets are tracked, drops dead refs and trackers idle for 180 s.
            TRACKERS.entrySet().removeIf(e -> !e.getKey().isValid() || now - e.getValue().activeAt > 180_000_000_000L);
        }
        Tracker t = TRACKERS.computeIfAbsent(self, k -> new Tracker());
        double dist = here.distance(owner);
        // A first sighting only records the position; idle time starts on the next call.
        if (!t.initialized) {
            t.last.set(here);
            t.initialized = true;
            t.activeAt = now;
            return;
        }
        double moved = here.distance(t.last);
        // A jump of more than 3.5 units in one check is treated like a teleport: idle time resets
        // and the cooldown restarts.
        if (moved > 3.5d) {
            t.idleTime = 0.0d;
            t.rescueAt = now;
            t.last.set(here);
            t.activeAt = now;
            return;
        }
        if (dist >= 6.0d && dist <= 19.0d && moved < 0.045d) {
            // Each frame adds at most 0.2 s, so one long frame cannot trigger a rescue. At 0.05 s
            // frames, 36 still checks reach 1.8 s.
            t.idleTime += Math.max(0.0d, Math.min(dt, 0.20d));
        } else {
            t.idleTime = 0.0d;
        }
        t.last.set(here);
        t.activeAt = now;
        if (t.idleTime < STUCK_AFTER || now - t.rescueAt < COOLDOWN_NS) return;
        // Without a motion controller no safe position can be validated.
        if (motion == null) return;
        // Idle time resets before the attempt, so after a failed attempt the pet must again stay
        // still for 1.8 s, besides waiting out the cooldown.
        t.idleTime = 0.0d;
        Ref<EntityStore> verifiedOwner = SparkRecoveryX.ownerRef(self, ecs);
        if (verifiedOwner == null) return;
        Vector3d safe = SparkRecoveryX.destination(self, verifiedOwner, here, owner, motion, ecs);
        if (safe != null) {
            TransformComponent transform = ecs.getComponent(self, TransformComponent.getComponentType());
            if (transform != null) {
                // The teleport keeps the current rotation; queued then reserves the target and
                // starts SparkRecoveryX's own hold.
                ecs.addComponent(self, Teleport.getComponentType(), Teleport.createExact(safe, transform.getRotation()));
                SparkRecoveryX.queued(self, verifiedOwner, safe);
            }
        }
        // The cooldown starts whether or not a target was found.
        t.rescueAt = now;
    }
}
