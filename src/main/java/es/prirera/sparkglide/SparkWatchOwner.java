/*
 * Decides whether a pet circling a stationary owner should stop and watch. Each call compares the
 * pet's horizontal angle and position around the owner with the previous call and accumulates
 * elapsed time, swept angle and path length in per-pet state. Any disqualifying condition resets
 * the state. Once the thresholds are met and a probe toward the owner succeeds, watch returns true
 * and keeps doing so while the conditions hold. State sits in a static map keyed by pet and is
 * removed by forget or by pruning.
 */
package es.prirera.sparkglide;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.movement.controllers.MotionController;
import com.hypixel.hytale.server.npc.movement.controllers.ProbeMoveData;

import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3d;

/** Detects a pet circling around a stationary owner so it can stop and watch instead. */
final class SparkWatchOwner {
    private SparkWatchOwner() {}

    private static final long STABLE_HOLD_NS = 1_500_000_000L;

    private static class State {
        Ref<EntityStore> owner;
        final Vector3d lastOwner = new Vector3d(), lastPet = new Vector3d();
        /**
         * These accumulators count from the last reset, and lastAngle holds the angle of the pet
         * around the owner from the previous call.
         */
        double pathLength, angularTravel, stationarySeconds, elapsed, lastAngle;
        boolean initialized, watching;
        long lastSeen;
    }
    private static final ConcurrentHashMap<Ref<EntityStore>, State> STATES = new ConcurrentHashMap<>();

    /** Clear all observations for a removed/replaced pet component. */
    static void forget(Ref<EntityStore> self) {
        STATES.remove(self);
    }

    /** Returns true once the pet has been circling a stationary owner and has a clear line to it. */
    static boolean watch(Ref<EntityStore> self, Ref<EntityStore> ownerRef, Vector3d pet, Vector3d owner,
                         double dt, boolean special, boolean routing, MotionController motion,
                         ComponentAccessor<EntityStore> accessor) {
        if (ownerRef == null || !ownerRef.isValid() || motion == null) return false;
        long now = System.nanoTime();
        State s = STATES.computeIfAbsent(self, key -> new State());
        s.lastSeen = now;
        if (s.owner == null || !s.owner.equals(ownerRef)) {
            s.owner = ownerRef;
            s.initialized = false;
            s.watching = false;
        }
        double distance = Math.hypot(pet.x - owner.x, pet.z - owner.z);
        double angle = Math.atan2(pet.z - owner.z, pet.x - owner.x);
        // The first call after a reset only records a baseline, because there is nothing yet to
        // measure against.
        if (!s.initialized) {
            s.lastOwner.set(owner);
            s.lastPet.set(pet);
            s.lastAngle = angle;
            s.initialized = true;
            return false;
        }
        double ownerDelta = Math.hypot(owner.x - s.lastOwner.x, owner.z - s.lastOwner.z);
        double petDelta = Math.hypot(pet.x - s.lastPet.x, pet.z - s.lastPet.z);
        // dt is clamped to 0..0.2 seconds, so a long stall adds at most 0.2 to the timers.
        double safeDt = Math.max(0, Math.min(dt, 0.2));
        // Wraps the angle change into -pi..pi. Crossing from 3.1 to -3.1 then counts as about 0.08
        // radians rather than 6.2.
        double delta = Math.atan2(Math.sin(angle - s.lastAngle), Math.cos(angle - s.lastAngle));
        s.lastOwner.set(owner);
        s.lastPet.set(pet);
        s.lastAngle = angle;

        // Any special movement, a moving owner or a pet outside the watch ring resets the observation.
        if (special || routing || ownerDelta > 0.045 || Math.abs(owner.y - pet.y) > 2.3
                || distance < 0.75 || distance > 3.7 || !Double.isFinite(distance)) {
            s.initialized = false;
            s.watching = false;
            s.elapsed = s.angularTravel = s.pathLength = s.stationarySeconds = 0;
            return false;
        }

        // stationarySeconds is cleared only by the reset above, not by the 2-second window below.
        s.stationarySeconds += safeDt;
        s.elapsed += safeDt;
        s.angularTravel += Math.abs(delta);
        s.pathLength += petDelta;

        // Keep watching once started, as long as the owner has stayed still long enough.
        if (s.watching) {
            if (s.stationarySeconds >= 0.25) return true;
            s.watching = false;
        }

        // Requires at least 1.4 s of observation, more than 1.7 radians (about 97 degrees) of
        // sweep, and over 1.25 units of pet travel.
        boolean watching = s.elapsed >= 1.4 && s.angularTravel > 1.7 && s.pathLength > 1.25;
        if (watching) {
            // The line is probed from the pet toward a point 0.75 above the owner's feet and must
            // get within 0.2 of it.
            Vector3d direction = new Vector3d(owner).add(0, 0.75, 0).sub(pet);
            double distanceToOwner = direction.length();
            if (distanceToOwner > 0.001 && motion.isValidPosition(pet, accessor)) {
                ProbeMoveData probe = new ProbeMoveData();
                probe.setPosition(pet).setDirection(direction);
                double reached = motion.probeMove(self, probe, accessor);
                watching = Double.isFinite(reached) && reached >= distanceToOwner - 0.2;
            } else watching = false;
        }
        if (watching) {
            s.watching = true;
            return true;
        }
        // Without a qualifying result, the counters restart every 2 seconds so slow drifting never
        // accumulates into a watch.
        if (s.elapsed > 2.0) {
            s.elapsed = s.angularTravel = s.pathLength = 0;
        }
        // Above 128 states, entries with invalid refs or unseen for 120 seconds are removed.
        if (STATES.size() > 128) STATES.entrySet().removeIf(entry -> !entry.getKey().isValid()
                || now - entry.getValue().lastSeen > 120_000_000_000L);
        return false;
    }
}
