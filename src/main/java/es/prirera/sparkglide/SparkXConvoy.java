/*
 * Makes pets of the same owner take turns in narrow spots. Each call records the pet's position in
 * LIVE and tests narrowness by checking the cells one unit along +x and +z. In a narrow spot,
 * same-owner pets seen in the last 2 seconds are ranked by hash code. A pet waits by returning its
 * own position when a higher-ranked pet is near both its target and itself, until its wait
 * recorded in QUEUED exceeds 2.4 seconds.
 */
package es.prirera.sparkglide;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.movement.controllers.MotionController;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3d;

/**
 * Serialises pets only when the local corridor is too narrow for simultaneous clearance.
 * Open terrain keeps independent movement.
 */
final class SparkXConvoy {
    private SparkXConvoy() {}

    private static final long QUEUE_TIMEOUT = 2_400_000_000L;
    private static final ConcurrentHashMap<Ref<EntityStore>, Long> QUEUED = new ConcurrentHashMap<>();
    private record Spot(Ref<EntityStore> owner, Vector3d pos, long stamp) {}
    private static final ConcurrentHashMap<Ref<EntityStore>, Spot> LIVE = new ConcurrentHashMap<>();

    /** Hold position while a same-owner pet ahead in the queue occupies the target, up to a timeout. */
    static Vector3d adjust(Ref<EntityStore> pet, Ref<EntityStore> owner, Vector3d pos, Vector3d target,
                           MotionController motion, ComponentAccessor<EntityStore> accessor) {
        if (!SparkXFlags.CONVOY || owner == null || !owner.isValid()) return target;
        long now = System.nanoTime();
        // The position is recorded before the narrowness test, so other pets can rank against this
        // one even when it is in open ground.
        LIVE.put(pet, new Spot(owner, new Vector3d(pos), now));
        if (LIVE.size() > 128) LIVE.entrySet().removeIf(entry -> !entry.getKey().isValid()
                || now - entry.getValue().stamp() > 8_000_000_000L);
        // Wide terrain needs independent side walking, not a one-in-line queue.
        boolean narrow = !motion.isValidPosition(new Vector3d(pos).add(1, 0, 0), accessor)
                || !motion.isValidPosition(new Vector3d(pos).add(0, 0, 1), accessor);
        if (!narrow) {
            QUEUED.remove(pet);
            return target;
        }
        ArrayList<Ref<EntityStore>> queue = new ArrayList<>();
        for (Map.Entry<Ref<EntityStore>, Spot> entry : LIVE.entrySet()) {
            if (owner.equals(entry.getValue().owner()) && now - entry.getValue().stamp() < 2_000_000_000L) {
                queue.add(entry.getKey());
            }
        }
        // A pet at rank 0, or one missing from the list, never waits.
        queue.sort(Comparator.comparingInt(Object::hashCode)); // stable enough for the current frame
        int rank = queue.indexOf(pet);
        if (rank <= 0) {
            QUEUED.remove(pet);
            return target;
        }
        boolean occupied = false;
        for (int i = 0; i < rank; i++) {
            Spot ahead = LIVE.get(queue.get(i));
            // The target counts as occupied when a pet ahead is within about 1.55 units of it
            // (squared 2.4) and also within 2.5 units of this pet.
            if (ahead != null && ahead.pos().distanceSquared(target) < 2.4
                    && pos.distanceSquared(ahead.pos()) < 2.5 * 2.5) {
                occupied = true;
                break;
            }
        }
        if (!occupied) {
            QUEUED.remove(pet);
            return target;
        }
        // The first blocked call stores the wait start. After 2.4 s the pet proceeds and the entry
        // is cleared, so a later block starts a fresh wait.
        long waiting = QUEUED.computeIfAbsent(pet, ignored -> now);
        if (now - waiting >= QUEUE_TIMEOUT) {
            QUEUED.remove(pet);
            return target;
        }
        return new Vector3d(pos); // hold the current position
    }
}
