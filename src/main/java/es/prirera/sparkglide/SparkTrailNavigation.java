/*
 * Keeps a per-pet record of the owner's recent positions and picks a destination the pet can
 * actually reach. Each call to choose may add a sample of the owner's position, then trims old
 * samples by age and count. It then tries, in order, the preferred point, a point just above the
 * owner, the trail point chosen earlier, and finally the newest reachable trail sample. The
 * reachability test in visible combines a position check with a probe move. Trails live in a
 * static concurrent map keyed by pet, are locked during choose, and are dropped by forget or by
 * size-triggered pruning.
 */
package es.prirera.sparkglide;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.movement.controllers.MotionController;
import com.hypixel.hytale.server.npc.movement.controllers.ProbeMoveData;

import java.util.ArrayDeque;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3d;

/**
 * Shared per-pet trail sampler/evaluator. The owner's recent path is stored per pet rather
 * than per controller tick.
 */
final class SparkTrailNavigation {
    private SparkTrailNavigation() {}

    /**
     * Copies the position, so later changes to the caller's vector do not move a stored sample.
     */
    private static final class Mark {
        final Vector3d position;
        final long time;
        Mark(Vector3d position, long time) {
            this.position = new Vector3d(position);
            this.time = time;
        }
    }

    /**
     * Here last is the most recently sampled owner position and committed is the trail point
     * picked on an earlier call. The probe is reused by every visible call and is only touched
     * while the trail is locked.
     */
    private static final class Trail {
        Ref<EntityStore> owner;
        final ArrayDeque<Mark> points = new ArrayDeque<>();
        final ProbeMoveData probe = new ProbeMoveData();
        final Vector3d last = new Vector3d();
        final Vector3d committed = new Vector3d();
        long lastSeen;
        boolean initialized;
        boolean hasCommitted;
    }

    private static final ConcurrentHashMap<Ref<EntityStore>, Trail> TRAILS = new ConcurrentHashMap<>();
    /**
     * 24 seconds in nanoseconds; older samples are dropped from the front of the trail.
     */
    private static final long EXPIRY = 24_000_000_000L;

    static void forget(Ref<EntityStore> pet) {
        TRAILS.remove(pet);
    }

    /**
     * Reachable means the target is a valid position and a probe move from pos toward it gets
     * within 0.18 of the full distance. For example, a length of 3.0 needs reached >= 2.82, so
     * 2.85 passes.
     */
    private static boolean visible(Ref<EntityStore> pet, Vector3d pos, Vector3d target,
                                   MotionController motion, ComponentAccessor<EntityStore> accessor,
                                   ProbeMoveData probe) {
        Vector3d direction = new Vector3d(target).sub(pos);
        double length = direction.length();
        if (!Double.isFinite(length)) return false;
        if (!motion.isValidPosition(target, accessor)) return false;
        // Very short displacements only need the position check above; the probe is skipped.

        if (length < 0.55) return true;
        probe.setPosition(pos).setDirection(direction);
        double reached = motion.probeMove(pet, probe, accessor);
        return Double.isFinite(reached) && reached >= length - 0.18;
    }

    /**
     * Return the preferred destination when reachable, otherwise the owner position or a recent
     * owner trail point that is reachable from the current location. Falls back to the preferred
     * destination when nothing is reachable.
     */
    static Vector3d choose(Ref<EntityStore> pet, Ref<EntityStore> ownerRef,
                           Vector3d pos, Vector3d ownerPosition, Vector3d preferred,
                           MotionController motion, ComponentAccessor<EntityStore> accessor) {
        // Without a controller nothing can be probed, so the preferred point is returned and no
        // sample is recorded.
        if (ownerRef == null || !ownerRef.isValid() || motion == null) return preferred;
        long now = System.nanoTime();
        Trail trail = TRAILS.computeIfAbsent(pet, ignored -> new Trail());
        synchronized (trail) {
            trail.lastSeen = now;
            // A new owner discards the old owner's path so the pet never follows it.
            if (trail.owner == null || !trail.owner.equals(ownerRef)) {
                trail.owner = ownerRef;
                trail.points.clear();
                trail.initialized = false;
                trail.hasCommitted = false;
            }
            // A sample is added on the first call, and afterwards only once the owner has moved
            // more than about 0.35 units (squared distance 0.12) from the last sample.
            if (!trail.initialized || ownerPosition.distanceSquared(trail.last) > 0.12) {
                // A jump of more than 8 units (squared 64) would not join onto the stored path, so
                // the old points and any committed point are discarded.
                if (trail.initialized && ownerPosition.distanceSquared(trail.last) > 64.0) {
                    trail.points.clear();
                    trail.hasCommitted = false;
                }
                trail.points.addLast(new Mark(ownerPosition, now));
                trail.last.set(ownerPosition);
                trail.initialized = true;
            }
            // Removes the oldest samples while they are older than EXPIRY or while more than 90
            // are stored.
            while (!trail.points.isEmpty()
                    && (now - trail.points.peekFirst().time > EXPIRY || trail.points.size() > 90)) {
                trail.points.removeFirst();
            }
            // Keep the preferred point when it is not already reached and is reachable.
            if (preferred.distanceSquared(pos) > 0.3
                    && visible(pet, pos, preferred, motion, accessor, trail.probe)) {
                trail.hasCommitted = false;
                return preferred;
            }
            // Every goal is raised 0.55 above the sampled feet height, matching the trail
            // candidates below.
            Vector3d ownerGoal = new Vector3d(ownerPosition).add(0, 0.55, 0);
            if (visible(pet, pos, ownerGoal, motion, accessor, trail.probe)) {
                trail.hasCommitted = false;
                return ownerGoal;
            }
            // Once a trail point has been chosen, reuse it while it remains reachable.
            if (trail.hasCommitted) {
                // The committed point is dropped once the pet is within about 0.55 units of it
                // (squared 0.30) or it is no longer reachable.
                if (pos.distanceSquared(trail.committed) > 0.30
                        && visible(pet, pos, trail.committed, motion, accessor, trail.probe)) {
                    return new Vector3d(trail.committed);
                }
                trail.hasCommitted = false;
            }

            Vector3d best = null;
            int inspected = 0;
            // Iterate from older to newer points so the newest reachable sample wins.
            for (Mark mark : trail.points) {
                if (++inspected > 90) break;
                Vector3d candidate = new Vector3d(mark.position).add(0, 0.55, 0);
                if (visible(pet, pos, candidate, motion, accessor, trail.probe)) best = candidate;
                else if (best == null) {
                    candidate.y = mark.position.y + 0.35;
                    if (visible(pet, pos, candidate, motion, accessor, trail.probe)) best = candidate;
                }
            }
            if (best != null) {
                trail.committed.set(best);
                trail.hasCommitted = true;
                return best;
            }
        }
        // Pruning runs only on this fall-through path and only above 128 trails. It removes
        // entries whose pet ref is invalid or that have gone unused for 120 seconds.
        if (TRAILS.size() > 128) TRAILS.entrySet().removeIf(entry -> !entry.getKey().isValid()
                || now - entry.getValue().lastSeen > 120_000_000_000L);
        return preferred;
    }
}
