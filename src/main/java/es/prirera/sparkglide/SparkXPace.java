/*
 * Computes a pet's follow speed as a fraction of its controller's maximum speed. Each call samples
 * the owner's horizontal speed at intervals of at least 0.1 s and smooths it in per-pet state. It
 * then derives a target speed from that pace and the gap to the owner. The stored command moves
 * toward the target by bounded steps per call. State is locked per pet and removed by forget.
 */
package es.prirera.sparkglide;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.movement.controllers.MotionController;

import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3d;

/** Adapts a pet's follow speed to its owner's observed horizontal pace. */
final class SparkXPace {
    private SparkXPace() {}

    private static final class State {
        Ref<EntityStore> owner;
        final Vector3d old = new Vector3d();
        long stamp, lastSeen;
        double ownerSpeed, command;
    }
    private static final ConcurrentHashMap<Ref<EntityStore>, State> STATES = new ConcurrentHashMap<>();

    static double speed(Ref<EntityStore> self, Ref<EntityStore> ownerRef, Vector3d ownerPos, double configured,
                        double horizontalGap, boolean specialTask, MotionController motion, boolean mounted,
                        boolean red) {
        if (!SparkXFlags.PACE || ownerRef == null || !ownerRef.isValid()) return configured;
        State state = STATES.computeIfAbsent(self, ignored -> new State());
        synchronized (state) {
            long now = System.nanoTime();
            state.lastSeen = now;
            if (state.owner == null || !state.owner.equals(ownerRef)) {
                state.owner = ownerRef;
                state.old.set(ownerPos);
                state.stamp = now;
                state.ownerSpeed = 0;
                state.command = configured;
            }
            // Sampling waits at least 0.1 s so that tiny intervals do not inflate the speed
            // estimate.
            double elapsed = (now - state.stamp) / 1_000_000_000d;
            if (elapsed > 0.1) {
                double sampled = Math.hypot(ownerPos.x - state.old.x, ownerPos.z - state.old.z) / elapsed;
                // Implausibly fast samples (e.g. teleports) reset the estimate instead of spiking it.
                if (Double.isFinite(sampled) && sampled < 42.0) state.ownerSpeed = state.ownerSpeed * 0.42 + sampled * 0.58;
                else state.ownerSpeed = 0;
                state.old.set(ownerPos);
                state.stamp = now;
            }
            // The floor of 0.1 keeps the division below away from zero.
            double walk = Math.max(0.1, motion.getMaximumSpeed());
            double target;
            if (specialTask) target = Math.min(configured, 0.42);
            else {
                // Adds a margin of 3, or 6 when red, plus 0.7 per unit of gap beyond 3 up to 8.
                // For example, owner speed 4, gap 5 and walk 10 give (4+3+1.4)/10 = 0.84.
                target = Math.max(configured,
                        (state.ownerSpeed + (red ? 6 : 3) + Math.min(8, Math.max(0, horizontalGap - 3) * 0.7)) / walk);
                target = Math.min(1.0, target);
            }
            // Without a mount, a nearly stationary owner keeps the configured speed.
            if (!mounted && state.ownerSpeed < 1.0) target = configured;
            // Close to the owner, cap the speed.
            if (horizontalGap < 2.6) target = Math.min(target, Math.max(configured, 0.35));
            // Limit how fast the command may rise and fall per call.
            double direction = target - state.command;
            // The command rises by at most 0.19 and falls by at most 0.32 per call, so going from
            // 0.4 toward 0.84 gives 0.59 first.
            state.command += Math.max(-0.32, Math.min(0.19, direction));
            // The result is kept at or above configured, or 0.10 during a special task, and never
            // above 1.0.
            return Math.min(1.0, Math.max(specialTask ? 0.10 : configured, state.command));
        }
    }

    static void forget(Ref<EntityStore> self) {
        STATES.remove(self);
    }
}
