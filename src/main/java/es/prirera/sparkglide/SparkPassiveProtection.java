/*
 * Runs for every entity each tick. It makes each AttitudeView on the store's Blackboard rate the
 * listed pet roles as FRIENDLY, and clears a pet from any entity's TargetMemory when it is
 * recorded as the closest hostile. The weak set remembers which views already have the provider,
 * so each view gets it registered only once, and views that are no longer referenced can be
 * collected. isSpark decides both paths from the NPC role name.
 */
package es.prirera.sparkglide;

import com.hypixel.hytale.builtin.npccombatactionevaluator.memory.TargetMemory;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.asset.type.attitude.Attitude;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.blackboard.Blackboard;
import com.hypixel.hytale.server.npc.blackboard.view.attitude.AttitudeView;
import com.hypixel.hytale.server.npc.blackboard.view.attitude.IAttitudeProvider;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;

public final class SparkPassiveProtection extends EntityTickingSystem<EntityStore> {
    private final Set<AttitudeView> installed = Collections.newSetFromMap(new WeakHashMap<>());
    private final IAttitudeProvider provider = new IAttitudeProvider() {
        @Override public Attitude getAttitude(Ref<EntityStore> self, int selfRole,
                                              Ref<EntityStore> target, ComponentAccessor<EntityStore> ecs) {
            // A non-pet target gets null, leaving its attitude to other providers or defaults.
            return isSpark(target, ecs) ? Attitude.FRIENDLY : null;
        }
    };
    static boolean isSpark(Ref<EntityStore> entity, ComponentAccessor<EntityStore> ecs) {
        // Null, invalid and non-NPC entities are never treated as pets.
        if (entity == null || !entity.isValid()) return false;
        NPCEntity npc = ecs.getComponent(entity, NPCEntity.getComponentType());
        if (npc == null) return false;
        return switch (npc.getRoleName()) {
            case "Spark_Pet_Yellow", "Spark_Pet_Blue", "Spark_Pet_Pink", "Spark_Pet_White",
                 "Spark_Pet_Red_Speed", "Grass_Pet", "Pet_White_Wolf","Pet_Simon","Pet_Kira" -> true;
            default -> false;
        };
    }

    @Nonnull
    @Override public Query<EntityStore> getQuery() { return Query.any(); }

    @Override public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                               @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> cb) {
        Blackboard blackboard = store.getResource(Blackboard.getResourceType());
        if (blackboard != null) blackboard.forEachView(AttitudeView.class, view -> {
            // The lock keeps concurrent ticks from registering the provider twice on one view.
            synchronized (this.installed) {
                if (this.installed.add(view)) view.registerProvider(0, this.provider);
            }
        });
        Ref<EntityStore> self = chunk.getReferenceTo(index);
        // Entities without a TargetMemory stop here, after the views have been handled.
        TargetMemory memory = store.getComponent(self, TargetMemory.getComponentType());
        if (memory == null) return;
        Ref<EntityStore> hostile = memory.getClosestHostile();
        // A pet recorded as the closest hostile is removed from the memory, and any other hostile
        // stays.
        if (isSpark(hostile, store)) memory.setClosestHostile(null);
    }
}
