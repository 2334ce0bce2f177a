/*
 * Each tick checks NPCs whose role is on a fixed list of pet roles and, at most once per 350 ms
 * per pet, keeps the pet bound to its player owner. A pet without a SparkOwnerIdentity gets one
 * from its "Owner" mark or its flock leader, but only if that entity is a player. Later passes
 * resolve the stored UUID to the player's current reference in this store, refresh the "Owner"
 * mark, and call forget on four Spark helpers when that reference or the mark goes stale. A pet
 * that is too far away is teleported to a point from SparkRecoveryX. Three maps keyed by pet ref
 * hold the check time, the rescue time and the last owner ref.
 */
package es.prirera.sparkglide;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.entity.group.EntityGroup;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.flock.FlockPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.movement.controllers.MotionController;
import com.hypixel.hytale.server.npc.role.Role;
import com.hypixel.hytale.server.npc.role.support.MarkedEntitySupport;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public final class SparkOwnerRecoverySystem extends EntityTickingSystem<EntityStore> {
    /**
     * Minimum time between two full checks of the same pet, 350 ms.
     */
    private static final long CHECK_NS = 350_000_000L;
    /**
     * Minimum time between two rescue attempts for the same pet, 5 s, counted even when an attempt
     * finds no destination.
     */
    private static final long RESCUE_NS = 5_000_000_000L;
    /**
     * checked maps a pet to the nanoTime of its last full check, and rescued maps a pet to its
     * last rescue attempt.
     */
    private final ConcurrentHashMap<Ref<EntityStore>, Long> checked = new ConcurrentHashMap<>(),
            rescued = new ConcurrentHashMap<>();
    /**
     * The owner reference a pet had on its previous check, used to tell when the player's
     * reference has changed.
     */
    private final ConcurrentHashMap<Ref<EntityStore>, Ref<EntityStore>> lastOwners = new ConcurrentHashMap<>();
    @Nonnull
    @Override
    public Query<EntityStore> getQuery() { return NPCEntity.getComponentType(); }
    @Override
    public void tick(float dt, int i, @Nonnull ArchetypeChunk<EntityStore> chunk,
                     @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> cb) {
        NPCEntity npc = chunk.getComponent(i, NPCEntity.getComponentType());
        if (npc == null) return;
        String role = npc.getRoleName();
        // Every other NPC role is ignored before any map is touched.
        if (!"Spark_Pet_Yellow".equals(role) && !"Spark_Pet_Blue".equals(role) && !"Spark_Pet_Pink".equals(role)
                && !"Spark_Pet_White".equals(role) && !"Spark_Pet_Red_Speed".equals(role)
                && !"Grass_Pet".equals(role) && !"Pet_White_Wolf".equals(role)
                && !"Pet_Simon".equals(role) && !"Pet_Kira".equals(role)
                && !"Pet_WolfChan".equals(role)) return;
        Ref<EntityStore> pet = chunk.getReferenceTo(i);
        long now = System.nanoTime();
        // A pet with no entry counts as last checked at time 0.
        if (now - checked.getOrDefault(pet, 0L) < CHECK_NS) return;
        checked.put(pet, now);
        // Once more than 256 pets have been checked, entries whose refs are no longer valid are
        // dropped from all three maps.
        if (checked.size() > 256) {
            checked.keySet().removeIf(r -> !r.isValid());
            rescued.keySet().removeIf(r -> !r.isValid());
            lastOwners.keySet().removeIf(r -> !r.isValid());
        }
        Role r = npc.getRole();
        if (r == null) return;
        Ref<EntityStore> flock = FlockPlugin.getFlockReference(pet, store);
        // The flock leader is read only when the flock ref exists and is valid. Without it the
        // recorded leader stays null.
        EntityGroup group = flock == null || !flock.isValid() ? null
                : store.getComponent(flock, EntityGroup.getComponentType());
        Ref<EntityStore> recorded = group == null ? null : group.getLeaderRef();
        MarkedEntitySupport marks = MarkedEntitySupport.get(pet, store);
        SparkOwnerIdentity identity = store.getComponent(pet, SparkOwnerIdentity.getComponentType());
        // First contact: the "Owner" mark is preferred and the flock leader is the fallback. The
        // identity is added through the command buffer, so the pass ends here and the owner logic
        // runs on a later check.
        if (identity == null) {
            Ref<EntityStore> markedOwner = marks == null ? null : marks.getMarkedEntityRef("Owner");
            Ref<EntityStore> claim = markedOwner != null && markedOwner.isValid() ? markedOwner : recorded;
            if (claim == null || !claim.isValid()) return;
            PlayerRef actual = store.getComponent(claim, PlayerRef.getComponentType());
            if (actual != null)
                cb.addComponent(pet, SparkOwnerIdentity.getComponentType(), new SparkOwnerIdentity(actual.getUuid()));
            return;
        }
        UUID id = identity.getOwnerUuid();
        if (id == null) return;
        PlayerRef player = Universe.get().getPlayer(id);
        if (player == null) return;
        Ref<EntityStore> owner = player.getReference();
        // An offline player, an invalid ref, or an owner in another store leaves the pet
        // untouched.
        if (owner == null || !owner.isValid() || owner.getStore() != store) return;
        Ref<EntityStore> markedOwner = marks == null ? null : marks.getMarkedEntityRef("Owner");
        Ref<EntityStore> previous = lastOwners.get(pet);
        // previous is null the first time, so a newly seen pet always has its "Owner" mark
        // rewritten once.
        boolean newReference = previous == null || !previous.equals(owner);
        boolean staleTarget = markedOwner == null || !markedOwner.isValid() || !markedOwner.equals(owner);
        if (staleTarget || newReference) {
            if (marks != null) marks.setMarkedEntity("Owner", owner, true, store);
        }
        Ref<EntityStore> old = lastOwners.put(pet, owner);
        // Unlike newReference, refChanged is false on first sight because it needs an earlier
        // owner.
        boolean refChanged = old != null && !old.equals(owner);
        if (refChanged || staleTarget) {
            SparkXRoutes.forget(pet); SparkTrailNavigation.forget(pet);
            SparkWatchOwner.forget(pet); SparkFlightSupport.forget(pet);
        }
        TransformComponent t = store.getComponent(pet, TransformComponent.getComponentType());
        TransformComponent o = store.getComponent(owner, TransformComponent.getComponentType());
        if (t == null || o == null) return;
        Vector3d p = t.getPosition(), target = o.getPosition();
        double d2 = p.distanceSquared(target);
        if (!Double.isFinite(d2)) return;
        // 225 is 15 squared and 36 is 6 squared. At 10 blocks (d2 = 100) a pet is rescued only if
        // the owner ref just changed. At 16 blocks (d2 = 256) it is always rescued. At 5 blocks
        // (d2 = 25) it never is.
        if (d2 < 225D && !(refChanged && d2 > 36D)) return;
        if (now - rescued.getOrDefault(pet, 0L) < RESCUE_NS) return;
        // A Teleport component already on the pet means a move is pending, so no second one is
        // queued.
        if (store.getComponent(pet, Teleport.getComponentType()) != null) return;
        MotionController motion = r.getActiveMotionController();
        if (motion == null) return;
        Vector3d safe = SparkRecoveryX.destination(pet, owner, p, target, motion, store);
        if (safe != null) {
            cb.addComponent(pet, Teleport.getComponentType(),
                    Teleport.createExact(safe, t.getRotation()));
            SparkRecoveryX.queued(pet, owner, safe);
        }
        // The time is stamped even when no destination is found, so a failed search also waits 5 s
        // before trying again.
        rescued.put(pet, now);
    }
}
