// Stand-in for the game server: the entities an NPC's role has marked by name, such as "Owner".
package com.hypixel.hytale.server.npc.role.support;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

public final class MarkedEntitySupport {
    private final Map<String, Ref<EntityStore>> marks = new ConcurrentHashMap<>();

    @Nullable
    public static MarkedEntitySupport get(Ref<EntityStore> npc, ComponentAccessor<EntityStore> ecs) {
        NPCEntity entity = ecs.getComponent(npc, NPCEntity.getComponentType());
        return entity == null || entity.getRole() == null ? null : entity.getRole().getMarkedEntitySupport();
    }

    @Nullable public Ref<EntityStore> getMarkedEntityRef(String name) { return marks.get(name); }

    /** Marks the entity under the name; the stand-in keeps no other state, so the flag and accessor go unused. */
    public void setMarkedEntity(String name, Ref<EntityStore> entity, boolean notify, ComponentAccessor<EntityStore> ecs) {
        marks.put(name, entity);
    }
}
