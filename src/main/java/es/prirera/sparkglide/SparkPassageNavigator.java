/*
 * Keeps a per-pet memory that choose uses to pick a detour waypoint toward the owner, or null when
 * no detour point was found. Each call records the owner's position as a trail mark. While the
 * owner is more than 2 blocks below, it looks for a shaft, a spot with a clear 1.3 drop near the
 * owner or the trail, and steps the pet down it. It holds the pet in place briefly when the next
 * step is blocked. Otherwise, when the straight move to the desired point is not clear, it commits
 * to the newest reachable trail mark within 14 blocks and keeps that point until it is reached or
 * blocked. Each State is changed only inside synchronized (st). Old states are pruned once the map
 * passes 128 entries.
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

final class SparkPassageNavigator {
    private SparkPassageNavigator() {}
    /**
     * Trail marks older than 22 s are dropped.
     */
    private static final long TRAIL_NS = 22_000_000_000L;
    /**
     * Minimum spacing between two shaft searches for a pet, 350 ms.
     */
    private static final long SCAN_NS = 350_000_000L;
    /**
     * A blocked shaft step holds the pet in place for up to 750 ms. After that the shaft is
     * dropped and no new search starts for 900 ms.
     */
    private static final long SHAFT_GRACE_NS = 750_000_000L, SHAFT_RETRY_NS = 900_000_000L;
    /** Navigation memory, keyed by pet. */
    private static final ConcurrentHashMap<Ref<EntityStore>, State> STATES = new ConcurrentHashMap<>();

    private static final class Mark {
        /**
         * seq increases with each mark added for the pet and lets a committed waypoint remove
         * every mark up to and including its own.
         */
        final long seq, time; final Vector3d pos;
        Mark(long s, long t, Vector3d p) { seq = s; time = t; pos = new Vector3d(p); }
    }
    private static final class State {
        /**
         * used is the time of the last choose call and drives pruning. scanAt is the last shaft
         * search. seq counts marks. committedSeq is the seq of the mark behind the committed
         * waypoint.
         */
        Ref<EntityStore> owner; long used, scanAt, seq, committedSeq, shaftBlockedAt, shaftRetryAt;
        final ArrayDeque<Mark> marks = new ArrayDeque<>();
        /**
         * shaftXZ holds the shaft center. Only its x and z are read, and shaftStep stores 0 as its
         * y.
         */
        final Vector3d ownerLast = new Vector3d(), petLast = new Vector3d(), shaftXZ = new Vector3d(),
                committed = new Vector3d();
        /**
         * One ProbeMoveData per pet, reused by every clear call under the state lock.
         */
        final ProbeMoveData probe = new ProbeMoveData();
        boolean hasOwner, hasPet, shaftActive, hasCommitted;
    }

    static void forget(Ref<EntityStore> pet) { STATES.remove(pet); }

    /**
     * Returns true only if b is a valid position and a probe from a toward b travels the whole
     * distance, less 0.1. For example, a 2.0 move needs a result of at least 1.9. Moves shorter
     * than 0.09 count as clear without probing.
     */
    private static boolean clear(Ref<EntityStore> r, Vector3d a, Vector3d b,
            MotionController c, ComponentAccessor<EntityStore> ecs, ProbeMoveData probe) {
        if (!c.isValidPosition(b, ecs)) return false;
        Vector3d d = new Vector3d(b).sub(a);
        double len = d.length();
        if (!Double.isFinite(len)) return false;
        if (len < .09) return true;
        probe.setPosition(a).setDirection(d);
        double got = c.probeMove(r, probe, ecs);
        return Double.isFinite(got) && got >= len - .1;
    }

    /** Whether a point lies near the owner or along the owner's recent trail. */
    private static boolean relatedEntrance(State s, Vector3d rim, Vector3d owner) {
        // Near means within 2.5 horizontally of the owner, or within 1.3 horizontally and 1.75
        // vertically of any trail mark.
        if (Math.hypot(rim.x - owner.x, rim.z - owner.z) < 2.5) return true;
        for (Mark m : s.marks) if (Math.abs(m.pos.y - rim.y) < 1.75
                && Math.hypot(m.pos.x - rim.x, m.pos.z - rim.z) < 1.3) return true;
        return false;
    }

    private static Vector3d shaftStep(Ref<EntityStore> r, Vector3d p, Vector3d o,
            MotionController c, ComponentAccessor<EntityStore> ecs, State s) {
        // Returns null unless the owner is more than 1.2 below the pet.
        if (o.y >= p.y - 1.2) return null;
        Vector3d cc = new Vector3d(s.shaftXZ.x, p.y, s.shaftXZ.z);
        double h = Math.hypot(p.x - cc.x, p.z - cc.z);
        // The chosen center is stable; do not chase a player looking around above the shaft.
        if (h > .25) {
            Vector3d far = new Vector3d(cc).add(0, -1.3, 0);
            if (clear(r, p, cc, c, ecs, s.probe) && clear(r, cc, far, c, ecs, s.probe)) return cc;
        } else for (double step : new double[] {1.6, 1.3}) {
            Vector3d b = new Vector3d(p.x, p.y - step, p.z);
            if (clear(r, p, b, c, ecs, s.probe)) return b;
        }
        Vector3d best = null;
        double bestD = Double.POSITIVE_INFINITY;
        // Otherwise it searches a 5×5 grid of offsets up to 0.28 around the center. Points within
        // 0.2 (too near for the body motions to take as a waypoint) or beyond 0.65 are skipped,
        // and a 1.3 drop must be clear. The nearest valid point becomes the new center.
        for (double dx : new double[] {0, -.15, .15, -.28, .28})
            for (double dz : new double[] {0, -.15, .15, -.28, .28}) {
                Vector3d q = new Vector3d(cc).add(dx, 0, dz);
                double d = p.distanceSquared(q);
                if (d <= .2 * .2 || d > .65 * .65) continue;
                if (clear(r, p, q, c, ecs, s.probe)) {
                    Vector3d far = new Vector3d(q).add(0, -1.3, 0);
                    if (clear(r, q, far, c, ecs, s.probe) && d < bestD) { best = q; bestD = d; }
                }
            }
        if (best == null) return null;
        // The nearest grid point becomes the new center, so later steps aim at it.
        s.shaftXZ.set(best.x, 0, best.z);
        return best;
    }

    private static boolean locateShaft(Ref<EntityStore> r, Vector3d p, Vector3d o,
            MotionController c, ComponentAccessor<EntityStore> ecs, State s) {
        double horizontalGap = Math.hypot(o.x - p.x, o.z - p.z);
        // Beyond 12 blocks horizontally, a search starts only when the pet stands near the owner
        // or the trail.
        if (horizontalGap > 12 && !relatedEntrance(s, p, o)) return false;
        Vector3d under = new Vector3d(p).add(0, -1.3, 0);
        // If the pet can already drop 1.3, its own spot becomes the center.
        if (clear(r, p, under, c, ecs, s.probe)) { s.shaftXZ.set(p); return true; }
        int x = (int) Math.floor(p.x), z = (int) Math.floor(p.z);
        Vector3d best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        for (int ix = -2; ix <= 2; ix++) for (int iz = -2; iz <= 2; iz++) {
            Vector3d rim = new Vector3d(x + ix + .5, p.y, z + iz + .5);
            if (!relatedEntrance(s, rim, o)) continue;
            if (!clear(r, p, rim, c, ecs, s.probe)) continue;
            Vector3d below = new Vector3d(rim).add(0, -1.3, 0);
            if (!clear(r, rim, below, c, ecs, s.probe)) continue;
            // The score adds one tenth of the squared horizontal distance to the owner. With the
            // owner 3 blocks off in x, a rim 1 block from the pet scores 1 + 0.9 = 1.9. A diagonal
            // rim with the owner 1 block off scores 2 + 0.1 = 2.1, so the first rim wins.
            double score = p.distanceSquared(rim) + .1 * Math.pow(rim.x - o.x, 2)
                    + .1 * Math.pow(rim.z - o.z, 2);
            if (score < bestScore) { bestScore = score; best = rim; }
        }
        if (best == null) return false;
        s.shaftXZ.set(best); return true;
    }

    private static void observe(State s, Vector3d p, Vector3d o, long now) {
        // A jump of more than 8 blocks by the pet, or more than 9 by the owner, clears the trail,
        // any commitment and the shaft state, so old marks are not followed after the jump.
        if (s.hasPet && p.distanceSquared(s.petLast) > 64) {
            s.hasCommitted = s.shaftActive = false; s.shaftBlockedAt = s.shaftRetryAt = 0; s.marks.clear(); s.hasOwner = false;
        }
        s.petLast.set(p); s.hasPet = true;
        if (s.hasOwner && o.distanceSquared(s.ownerLast) > 81) {
            s.marks.clear(); s.hasCommitted = s.shaftActive = false; s.shaftBlockedAt = s.shaftRetryAt = 0; s.hasOwner = false;
        }
        // A new mark is added only when the owner has moved more than about 0.36 (0.13 squared
        // distance) since the last mark.
        if (!s.hasOwner || o.distanceSquared(s.ownerLast) > .13) {
            s.marks.addLast(new Mark(++s.seq, now, o));
            s.ownerLast.set(o); s.hasOwner = true;
        }
        // The oldest marks are trimmed until at most 100 remain and none is older than 22 s.
        while (!s.marks.isEmpty() && (s.marks.size() > 100 || now - s.marks.peekFirst().time > TRAIL_NS))
            s.marks.removeFirst();
    }

    private static Vector3d passagePoint(Ref<EntityStore> r, Vector3d p,
            MotionController c, ComponentAccessor<EntityStore> ecs, ProbeMoveData probe, Mark m) {
        // The heights 0.55, 0.35 and 0.85 above the mark are tried in that order, and the first
        // one the pet can reach is used.
        for (double lift : new double[] {.55, .35, .85}) {
            Vector3d q = new Vector3d(m.pos).add(0, lift, 0);
            if (clear(r, p, q, c, ecs, probe)) return q;
        }
        return null;
    }

    static Vector3d choose(Ref<EntityStore> r, Ref<EntityStore> owner, Vector3d p, Vector3d target,
            Vector3d desired, MotionController c, ComponentAccessor<EntityStore> ecs) {
        // A null owner, an invalid owner or no motion controller gives null without creating
        // state.
        if (owner == null || !owner.isValid() || c == null) return null;
        long now = System.nanoTime();
        State st = STATES.computeIfAbsent(r, k -> new State());
        synchronized (st) {
            st.used = now;
            // A new owner starts the memory over, because the old trail belonged to someone else.
            if (st.owner == null || !st.owner.equals(owner)) {
                st.owner = owner; st.marks.clear(); st.hasOwner = st.hasPet = false; st.shaftActive = false;
                st.hasCommitted = false; st.scanAt = st.shaftBlockedAt = st.shaftRetryAt = 0;
            }
            observe(st, p, target, now);
            // Once the owner is no longer below, stop following the shaft.
            if (st.shaftActive) {
                // A successful step resets the blocked timer. A blocked step returns a copy of the
                // pet's own position until the 750 ms grace ends, then the shaft is dropped and a
                // retry time is set.
                if (target.y >= p.y - 1.2) { st.shaftActive = false; st.shaftBlockedAt = 0; }
                else { Vector3d s = shaftStep(r, p, target, c, ecs, st); if (s != null) { st.shaftBlockedAt = 0; return s; } if (st.shaftBlockedAt == 0) st.shaftBlockedAt = now; if (now - st.shaftBlockedAt < SHAFT_GRACE_NS) return new Vector3d(p); st.shaftActive = false; st.shaftBlockedAt = 0; st.shaftRetryAt = now + SHAFT_RETRY_NS; }
            }
            // Only locate a shaft when the owner is below; a blocked shaft waits before retrying.
            if (target.y < p.y - 2 && now >= st.shaftRetryAt && now - st.scanAt > SCAN_NS) {
                st.scanAt = now;
                if (locateShaft(r, p, target, c, ecs, st)) {
                    st.shaftActive = true; st.hasCommitted = false; st.shaftBlockedAt = 0;
                    Vector3d s = shaftStep(r, p, target, c, ecs, st);
                    if (s != null) return s;
                    // If the spot is found but the first step is blocked, the grace timer starts
                    // and the pet holds in place.
                    st.shaftBlockedAt = now; return new Vector3d(p);
                }
            }
            // When the desired point is more than about 0.55 away and reachable in a straight
            // line, no detour is needed. A desired point closer than that still goes through the
            // trail logic.
            if (p.distanceSquared(desired) > .3 && clear(r, p, desired, c, ecs, st.probe)) { st.hasCommitted = false; return null; }
            if (st.hasCommitted) {
                // Coming within about 0.74 of the committed point counts as arriving. Every mark
                // up to the committed one is then discarded.
                if (p.distanceSquared(st.committed) < .55) {
                    while (!st.marks.isEmpty() && st.marks.peekFirst().seq <= st.committedSeq) st.marks.removeFirst();
                    st.hasCommitted = false;
                } else {
                    if (clear(r, p, st.committed, c, ecs, st.probe)) return new Vector3d(st.committed);
                    st.hasCommitted = false;
                }
            }
            while (!st.marks.isEmpty() && p.distanceSquared(st.marks.peekFirst().pos) < 1.1) st.marks.removeFirst();
            Vector3d commit = null; long id = 0; int examined = 0;
            // Marks run from oldest to newest and each hit overwrites the last, so the newest
            // reachable mark within 14 blocks (196 squared) wins. A point closer than about 0.67
            // is not used.
            for (Mark m : st.marks) {
                if (++examined > 100) break;
                if (p.distanceSquared(m.pos) > 196) continue;
                Vector3d q = passagePoint(r, p, c, ecs, st.probe, m); if (q != null && p.distanceSquared(q) > .45) { commit = q; id = m.seq; }
            }
            if (commit != null) { st.committed.set(commit); st.committedSeq = id; st.hasCommitted = true; return new Vector3d(commit); }
        }
        // Prune invalid or long-idle states once the map grows.
        if (STATES.size() > 128) STATES.entrySet().removeIf(e -> !e.getKey().isValid() || now - e.getValue().used > 120_000_000_000L);
        // Also reached when no shaft step, committed point or trail mark applies.
        return null;
    }
}
