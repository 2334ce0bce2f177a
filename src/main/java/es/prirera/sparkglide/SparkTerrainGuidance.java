/*
 * Picks a steering direction each tick for a mover heading to a target, using the controller's
 * probeMove to measure how far it could travel along a direction. steer writes a unit vector or
 * zero into out and returns whether a direction was found. It probes only every 0.1 s and
 * otherwise replays its last decision. When the straight line is blocked, it tries at most five
 * other directions, keeps the best for 0.24 s, and flips its preferred side after a failed search.
 */
package es.prirera.sparkglide;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.movement.controllers.MotionController;
import com.hypixel.hytale.server.npc.movement.controllers.ProbeMoveData;

import org.joml.Vector3d;

/**
 * Small reactive steering around terrain, based on short motion probes toward the target
 * and a few alternative directions.
 */
final class SparkTerrainGuidance {
    private final Vector3d desired = new Vector3d();
    private final Vector3d choice = new Vector3d();
    private final Vector3d best = new Vector3d();
    private final Vector3d held = new Vector3d();
    private final Vector3d priorPosition = new Vector3d();
    private final Vector3d sweep = new Vector3d();
    private final ProbeMoveData probe = new ProbeMoveData();

    /**
     * checkDelay counts down to the next probe round, holdDelay to the end of the held direction.
     */
    private double checkDelay;
    private double holdDelay;
    private double estimatedSpeed;
    private boolean havePosition;
    private boolean holding;
    private boolean blocked;
    /**
     * Sign applied to the sideways candidates 2 and 3.
     */
    private int preferredSide = 1;
    /**
     * Switches between the two candidate orders on each search.
     */
    private int probeCycle;

    void reset() {
        checkDelay = 0.0d;
        holdDelay = 0.0d;
        estimatedSpeed = 0.0d;
        havePosition = false;
        holding = false;
        blocked = false;
        held.zero();
        preferredSide = 1;
        probeCycle = 0;
    }

    /**
     * Returns the reachable distance along direction, clamped to 0..distance; a non-finite probe
     * result counts as fully blocked. Reuses sweep and probe, so calls are not reentrant.
     */
    private double clearance(Ref<EntityStore> npc, Vector3d position, Vector3d direction,
                             double distance, MotionController controller,
                             ComponentAccessor<EntityStore> ecs) {
        sweep.set(direction).mul(distance);
        probe.setPosition(position).setDirection(sweep);
        double reachable = controller.probeMove(npc, probe, ecs);
        if (!Double.isFinite(reachable)) {
            return 0.0d;
        }
        return Math.max(0.0d, Math.min(distance, reachable));
    }

    static final double CHECK_INTERVAL = 0.10d;
    static final double HOLD_SECONDS = 0.24d;
    static final int MAX_PROBES = 6;

    /**
     * Adaptive probe distance. Looks ahead about 0.75 s at the clamped planning speed, plus the
     * turn radius, so fast travel can curve early; the result is kept between 4 and 12.
     */
    static double lookahead(double maxSpeed, double measuredSpeed, double turnRadius) {
        double speed = Math.max(0.0d, Math.min(24.0d, measuredSpeed));
        double limit = Math.max(0.0d, Math.min(24.0d, maxSpeed));
        double turn = Double.isFinite(turnRadius) ? Math.max(0.0d, Math.min(8.0d, turnRadius)) : 0.0d;
        // Weighted mostly toward measured speed: with max 10, measured 8 and turn 2, cruise is 8.4
        // and the result is 2 + 6.3 = 8.3. All zeros give the floor of 4.
        double cruise = 0.2d * limit + 0.8d * speed;
        return Math.max(4.0d, Math.min(12.0d, turn + 0.75d * cruise));
    }

    private void sampleSpeed(Vector3d position, MotionController motion, double dt) {
        // Exponential average with weight 0.35 on the newest sample, so an estimate of 4 and a
        // sample of 8 give 5.4. A sample of 40 or more, such as after a teleport, resets the
        // estimate to zero.
        if (havePosition && dt > 1.0e-4d) {
            double displacement = priorPosition.distance(position);
            double velocity = displacement / dt;
            if (Double.isFinite(velocity) && velocity < 40.0d) {
                estimatedSpeed = estimatedSpeed * 0.65d + velocity * 0.35d;
            } else {
                estimatedSpeed = 0.0d;
            }
        }
        priorPosition.set(position);
        havePosition = true;
    }

    boolean steer(Ref<EntityStore> ref, Vector3d here, Vector3d target, MotionController motion,
                  ComponentAccessor<EntityStore> ecs, double dt, Vector3d out) {
        desired.set(target).sub(here);
        double distance = desired.length();
        // Reaching the target clears all state, so the next approach starts fresh.
        if (!Double.isFinite(distance) || distance < 1.0e-5d) {
            out.zero();
            reset();
            return false;
        }
        desired.div(distance);
        sampleSpeed(here, motion, dt);
        checkDelay = Math.max(0.0d, checkDelay - Math.max(0.0d, dt));
        holdDelay = Math.max(0.0d, holdDelay - Math.max(0.0d, dt));
        // Between probe rounds the last decision is replayed: the held direction, zero when
        // blocked, or else straight at the target.
        if (checkDelay > 0.0d) {
            out.set(holding ? held : blocked ? out.zero() : desired);
            return !blocked;
        }
        checkDelay = CHECK_INTERVAL;

        // The higher of the measured and the reported speed sets the lookahead.
        double baseSpeed = Math.max(estimatedSpeed, motion.getCurrentSpeed());
        double horizon = lookahead(motion.getMaximumSpeed(), baseSpeed, motion.getCurrentTurnRadius());
        // Near targets cap the horizon just short of the target; far targets allow a little past it.
        double goalHorizon = distance < 2.6d
            ? Math.max(0.6d, distance - 0.06d)
            : Math.max(2.0d, distance + 0.5d);
        // A target 2 units away gives a horizon of 1.94; one 10 units away allows up to 10.5.
        horizon = Math.min(horizon, goalHorizon);
        int probes = 1;
        double open = clearance(ref, here, desired, horizon, motion, ecs);
        // A direct path clear to within 0.1 of the horizon wins outright and drops any held
        // detour.
        if (open >= horizon - 0.10d) {
            holding = false;
            blocked = false;
            held.zero();
            out.set(desired);
            return true;
        }

        // A held detour is kept while it has more than 1 unit clear over up to 3 units, which
        // saves a full search.
        if (holding && holdDelay > 0.0d && probes < MAX_PROBES) {
            double oldClear = clearance(ref, here, held, Math.min(horizon, 3.0d), motion, ecs);
            probes++;
            if (oldClear > 1.0d) {
                out.set(held);
                blocked = false;
                return true;
            }
            holding = false;
        }

        double dy = target.y - here.y;
        // Vertical intent: +1 or -1 when the target is more than 0.45 above or below, else 0.
        double sign = dy > 0.45d ? 1.0d : dy < -0.45d ? -1.0d : 0.0d;
        double planar = Math.hypot(desired.x, desired.z);
        // With no horizontal component, forward defaults to +x.
        double x = planar > 1.0e-5d ? desired.x / planar : 1.0d;
        double z = planar > 1.0e-5d ? desired.z / planar : 0.0d;
        double score = -1.0e20d;
        best.zero();
        int[][] orders;
        // Candidates: 0 is straight up or down toward the target height, 1 forward with strong
        // climb or dive, 2 and 3 sideways, 4 forward with a slight tilt, 5 forward and up, 6
        // forward and down, and 7 vertically away (up when level). Only the first few in an order
        // fit within MAX_PROBES, so the order decides which are tried.
        if (sign < 0.0d) {
            orders = new int[][]{{0, 6, 1, 2, 3, 5, 4, 7}, {0, 6, 4, 3, 2, 7, 1, 5}};
        } else if (sign > 0.0d) {
            orders = new int[][]{{0, 5, 1, 2, 3, 6, 4, 7}, {0, 5, 4, 3, 2, 7, 1, 6}};
        } else {
            orders = new int[][]{{1, 2, 3, 5, 6, 4, 0, 7}, {1, 6, 5, 3, 2, 4, 7, 0}};
        }
        int[] order = orders[probeCycle++ % 2];

        for (int j = 0; j < order.length && probes < MAX_PROBES; j++) {
            int i = order[j];
            switch (i) {
                case 0 -> choice.set(0.0d, sign, 0.0d);
                case 1 -> choice.set(x, sign * 1.1d, z);
                case 2 -> choice.set(-preferredSide * z, sign * 0.4d, preferredSide * x);
                case 3 -> choice.set(preferredSide * z, sign * 0.4d, -preferredSide * x);
                case 4 -> choice.set(x, sign * 0.3d, z);
                case 5 -> choice.set(x, 0.85d, z);
                case 6 -> choice.set(x, -0.85d, z);
                default -> choice.set(0.0d, sign == 0.0d ? 1.0d : -sign, 0.0d);
            }
            // Case 0 is zero when the target is level, so it is skipped without using a probe.
            if (choice.lengthSquared() < 0.01d) {
                continue;
            }
            choice.normalize();
            double available = clearance(ref, here, choice, horizon, motion, ecs);
            probes++;
            if (available < 0.80d) {
                continue;
            }
            // Higher wins: the clear fraction weighted 1.65 plus alignment weighted 0.7. A fully
            // clear sideways path scores 1.65; a half-clear forward path scores 0.825 + 0.7 =
            // 1.525.
            double thisScore = 1.65d * available / horizon + 0.70d * choice.dot(desired);
            // Level targets penalize climbing or diving. The bonuses below favor forward climbing,
            // forward diving and purely vertical moves when the height gap calls for them.
            if (Math.abs(dy) < 0.48d && Math.abs(choice.y) > 0.20d) {
                thisScore -= 0.78d * Math.abs(choice.y);
            }
            if (dy > 0.48d && i == 1) {
                thisScore += 0.28d;
            }
            if (dy < -0.48d && i == 6) {
                thisScore += 0.20d;
            }
            if (i == 0 && Math.abs(dy) > 1.30d) {
                thisScore += 0.30d;
            }
            if (thisScore > score) {
                score = thisScore;
                best.set(choice);
            }
        }

        // Any scored candidate beats the sentinel, so this means at least one had 0.8 units clear.
        if (score > -1.0e15d) {
            held.set(best);
            holding = true;
            blocked = false;
            holdDelay = HOLD_SECONDS;
            out.set(best);
            return true;
        }
        // Nothing usable: report blocked and wait for the next probe round.
        holding = false;
        blocked = true;
        preferredSide = -preferredSide; // Try the other side on the next search.
        out.zero();
        return false;
    }
}
