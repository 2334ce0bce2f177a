/*
 * Picks a checked teleport target near a pet's owner and keeps per-pet reservations so pets of the
 * same owner do not land on one spot. A caller asks destination for a point, adds the teleport
 * itself, then calls queued. observe later turns that pending target into a confirmed reservation
 * once the pet is seen within 1.05 units of it. All state lives in the shared TRACK map keyed by
 * pet ref, and each Tracker is locked while its own fields change.
 */
package es.prirera.sparkglide;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.protocol.MovementStates;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.modules.collision.CollisionResult;
import com.hypixel.hytale.server.core.modules.entity.component.BoundingBox;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.movement.controllers.MotionController;
import com.hypixel.hytale.server.npc.role.support.MarkedEntitySupport;
import com.hypixel.hytale.server.npc.util.PositionProbeWater;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3d;

/** Validated destination selection and anti-mesh reservations. */
final class SparkRecoveryX {
    private SparkRecoveryX() {}

    /**
     * Set by queued: destination returns null for 5 s after a target is queued.
     */
    private static final long COOLDOWN_NS = 5_000_000_000L;
    /**
     * Hold applied after a failed search or an expired pending teleport.
     */
    private static final long FAILURE_NS = 2_500_000_000L;
    /**
     * How long a queued target may wait for observe before destination treats it as failed.
     */
    private static final long PENDING_NS = 2_000_000_000L;
    /**
     * How long a queued or confirmed target blocks other pets of the same owner in reserved.
     */
    private static final long RESERVATION_NS = 9_000_000_000L;
    /**
     * Per-pet state, pruned in destination once the map holds more than 192 pets and removed by
     * forget.
     */
    private static final ConcurrentHashMap<Ref<EntityStore>, Tracker> TRACK = new ConcurrentHashMap<>();

    /**
     * owner stays null until queued runs, so trackers created only by destination never match in
     * reserved. pending is the queued target and recent the confirmed landing point.
     */
    private static final class Tracker {
        Ref<EntityStore> owner;
        final Vector3d pending = new Vector3d();
        final Vector3d recent = new Vector3d();
        boolean queued;
        boolean confirmed;
        long queuedAt;
        long lastAttempt;
        long holdUntil;
        long lastUsed;
        long confirmedAt;
    }

    /**
     * Each row is {horizontal radius from the owner, extra height}; destination tries eight
     * directions per ring.
     */
    private static final double[][] OFFSETS = {
        {1.65d, 0.0d}, {2.15d, 0.2d}, {2.65d, -0.15d},
        {2.9d, 0.45d}, {3.3d, 0.0d}};

    /** Verifies that the given owner is the pet's owner without mutating any state. */
    static boolean ownerVerified(Ref<EntityStore> pet, Ref<EntityStore> owner, ComponentAccessor<EntityStore> ecs) {
        if (owner == null || !owner.isValid() || pet == null || !pet.isValid()) return false;
        PlayerRef player = ecs.getComponent(owner, PlayerRef.getComponentType());
        if (player == null) return false;
        SparkOwnerIdentity identity = ecs.getComponent(pet, SparkOwnerIdentity.getComponentType());
        // When the identity component is present it decides alone: the marker is ignored and only
        // the UUIDs must match.
        if (identity != null) return player.getUuid().equals(identity.getOwnerUuid());
        // Without an identity component, fall back to the "Owner" marker.
        MarkedEntitySupport marked = MarkedEntitySupport.get(pet, ecs);
        return marked != null && owner.equals(marked.getMarkedEntityRef("Owner"));
    }

    /**
     * Reads the owner from the "Owner" marker, then still requires ownerVerified, so a marked
     * player whose UUID disagrees with the identity component yields null.
     */
    static Ref<EntityStore> ownerRef(Ref<EntityStore> pet, ComponentAccessor<EntityStore> ecs) {
        MarkedEntitySupport marked = MarkedEntitySupport.get(pet, ecs);
        Ref<EntityStore> owner = marked == null ? null : marked.getMarkedEntityRef("Owner");
        return ownerVerified(pet, owner, ecs) ? owner : null;
    }

    private static boolean finite(Vector3d p) {
        return Double.isFinite(p.x) && Double.isFinite(p.y) && Double.isFinite(p.z);
    }

    /**
     * Fluid contact or swimming both count, and a missing component counts as dry; destination
     * uses this to choose between water and land spots.
     */
    private static boolean ownerInWater(Ref<EntityStore> owner, ComponentAccessor<EntityStore> ecs) {
        MovementStatesComponent component = ecs.getComponent(owner, MovementStatesComponent.getComponentType());
        MovementStates states = component == null ? null : component.getMovementStates();
        return states != null && (states.inFluid || states.swimming);
    }

    /** True when another pet of the same owner has queued or recently confirmed this destination. */
    static boolean reserved(Ref<EntityStore> self, Ref<EntityStore> owner, Vector3d point, long now) {
        // Skips this pet and trackers of other owners. Comparisons use squared distances, so a
        // queued target blocks within 1.45 units and a confirmed one within 1.2.
        for (Map.Entry<Ref<EntityStore>, Tracker> entry : TRACK.entrySet()) {
            if (entry.getKey().equals(self)) continue;
            Tracker t = entry.getValue();
            if (!owner.equals(t.owner)) continue;
            if (t.queued && now - t.queuedAt < RESERVATION_NS && t.pending.distanceSquared(point) < 2.1025d) {
                return true;
            }
            if (t.confirmed && now - t.confirmedAt < RESERVATION_NS && t.recent.distanceSquared(point) < 1.44d) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds a safe recovery position near the owner. Returns null when disabled, inside cooldown,
     * unverifiable, or when no valid position is found.
     */
    static Vector3d destination(Ref<EntityStore> pet, Ref<EntityStore> owner, Vector3d petPosition,
                                Vector3d ownerPosition, MotionController motion,
                                ComponentAccessor<EntityStore> ecs) {
        // An early null here leaves TRACK untouched, since the tracker is created only after these
        // checks.
        if (!SparkXFlags.RECOVERY || motion == null || !finite(petPosition) || !finite(ownerPosition)
                || !ownerVerified(pet, owner, ecs)) {
            return null;
        }
        long now = System.nanoTime();
        Tracker t = TRACK.computeIfAbsent(pet, key -> new Tracker());
        synchronized (t) {
            t.lastUsed = now;
            // Within 2 s of queued the teleport is still awaited, and after that the pending
            // target is dropped. Because queued set a 5 s hold, Math.max keeps that longer hold
            // instead of shortening it to 2.5 s.
            if (t.queued) {
                if (now - t.queuedAt < PENDING_NS) return null;
                // A pending teleport that was never confirmed expires; hold off briefly before retrying.
                t.queued = false;
                t.holdUntil = Math.max(t.holdUntil, now + FAILURE_NS);
            }
            // A Teleport component means a move for this pet is already in flight.
            if (ecs.getComponent(pet, Teleport.getComponentType()) != null || now < t.holdUntil) return null;

            boolean wantWater = ownerInWater(owner, ecs);
            // The pet's BoundingBox component, when present, replaces the controller's collision
            // box.
            Box collider = motion.getCollisionBoundingBox();
            BoundingBox bounds = ecs.getComponent(pet, BoundingBox.getComponentType());
            if (bounds != null) collider = bounds.getBoundingBox();
            if (collider == null) return null;

            PositionProbeWater water = new PositionProbeWater();
            CollisionResult probeCollision = new CollisionResult();
            Vector3d c = new Vector3d(), best = null;
            double bestScore = Double.POSITIVE_INFINITY;
            int probes = 0;
            // Rings go outward from 1.65 to 3.3 units; angles of (k + 0.5) × 45° put candidates at
            // 22.5°, 67.5° and so on, off the axes.
            for (double[] offset : OFFSETS) {
                double radius = offset[0];
                for (int k = 0; k < 8; k++) {
                    double angle = (k + 0.5d) * Math.PI / 4.0d;
                    double x = ownerPosition.x + Math.cos(angle) * radius;
                    double z = ownerPosition.z + Math.sin(angle) * radius;
                    // A swimming owner gets five heights, reaching below its feet; a dry owner
                    // gets three above foot level.
                    double[] heights = wantWater ? new double[]{-1.65d, -1.1d, -0.55d, 0.05d, 0.55d}
                        : new double[]{0.55d, 0.95d, 1.3d};
                    for (double y : heights) {
                        // Land searches use 5 rings × 8 directions × 3 heights = 120 probes. Water
                        // searches would need 200, so the cap stops at 160 and the outer 3.3 ring
                        // is never tried. The break leaves only the height loop, but every later
                        // direction breaks at once.
                        if (++probes > 160) break;
                        c.set(x, ownerPosition.y + y + offset[1], z);
                        // translateToAccessiblePosition may move c up to 0.3 units up or down, and
                        // the moved point must still be finite and valid.
                        if (!motion.translateToAccessiblePosition(c, collider, c.y - 0.3d, c.y + 0.3d, ecs)
                                || !finite(c) || !motion.isValidPosition(c, ecs)) continue;
                        double dx = c.x - ownerPosition.x, dz = c.z - ownerPosition.z;
                        // Rejects spots on top of the owner: under 1.15 units away horizontally
                        // and under 1.6 vertically.
                        if (dx * dx + dz * dz < 1.15d * 1.15d && Math.abs(c.y - ownerPosition.y) < 1.6d) continue;
                        // The water probe must agree with the owner's state, so swimmers get water
                        // spots and walkers dry ones. Spots held by sibling pets are skipped.
                        if (!water.probePosition(pet, collider, c, probeCollision, 0.25d, ecs)
                                || water.isInWater() != wantWater || reserved(pet, owner, c, now)) continue;
                        // Lower is better: squared distance weighted 0.7, plus 1.4 per unit off
                        // the preferred height (0.9 above the owner on land, 0.4 below in water).
                        // A land spot 2 units out at +0.9 scores (4 + 0.81) × 0.7 = 3.367.
                        double score = c.distanceSquared(ownerPosition) * 0.70d
                                + Math.abs(c.y - ownerPosition.y - (wantWater ? -0.40d : 0.90d)) * 1.40d;
                        if (score < bestScore) {
                            bestScore = score;
                            // c is reused for every probe, so the best point is copied.
                            best = new Vector3d(c);
                        }
                    }
                }
            }
            // A failed search blocks retries for 2.5 s; a success sets no hold and leaves that to
            // queued.
            if (best == null) {
                t.lastAttempt = now;
                t.holdUntil = now + FAILURE_NS;
            }
            // Drops dead refs and trackers unused for 180 s. This pet was just touched, so it
            // stays unless its ref is invalid.
            if (TRACK.size() > 192) {
                TRACK.entrySet().removeIf(e -> !e.getKey().isValid() || now - e.getValue().lastUsed > 180_000_000_000L);
            }
            return best;
        }
    }

    /** Stores only the requested safe target; execution still requires a real move result. */
    static void queued(Ref<EntityStore> pet, Ref<EntityStore> owner, Vector3d pos) {
        // Overwrites any earlier pending or confirmed state, clearing this pet's confirmed
        // reservation and starting the 5 s cooldown.
        Tracker t = TRACK.computeIfAbsent(pet, k -> new Tracker());
        synchronized (t) {
            long now = System.nanoTime();
            t.owner = owner;
            t.pending.set(pos);
            t.queued = true;
            t.confirmed = false;
            t.queuedAt = now;
            t.lastAttempt = now;
            t.lastUsed = now;
            t.holdUntil = now + COOLDOWN_NS;
        }
    }

    /** Converts an accepted target into a recent reservation only after actual arrival. */
    static void observe(Ref<EntityStore> pet, Vector3d actual) {
        // Does not create a tracker, so pets that were never queued are ignored.
        Tracker t = TRACK.get(pet);
        if (t == null || !finite(actual)) return;
        synchronized (t) {
            if (!t.queued) return;
            // Arrival counts within 1.05 units (1.1025 squared). A miss keeps waiting until
            // destination expires the target after 2 s.
            if (actual.distanceSquared(t.pending) <= 1.1025d) {
                t.queued = false;
                t.confirmed = true;
                t.recent.set(actual);
                t.confirmedAt = System.nanoTime();
                // Route planning, trail navigation and pace restart from the landing point.
                SparkXRoutes.forget(pet);
                SparkTrailNavigation.forget(pet);
                SparkXPace.forget(pet);
                SparkStuckRecovery.afterTeleport(pet);
            }
        }
    }

    /**
     * Drops the reservation and holds at once, so reserved stops counting this pet.
     */
    static void forget(Ref<EntityStore> pet) {
        TRACK.remove(pet);
    }
}
