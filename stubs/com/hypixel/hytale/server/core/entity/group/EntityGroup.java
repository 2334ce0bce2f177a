// Stand-in for the game server: a group entity (a flock) with its leader and members.
package com.hypixel.hytale.server.core.entity.group;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

public final class EntityGroup implements Component<EntityStore> {
    private static final ComponentType<EntityStore, EntityGroup> TYPE = new ComponentType<>(EntityGroup.class, "EntityGroup", null);
    private final Ref<EntityStore> leader;
    private final List<Ref<EntityStore>> members = new ArrayList<>();

    public EntityGroup(Ref<EntityStore> leader) { this.leader = leader; }

    public static ComponentType<EntityStore, EntityGroup> getComponentType() { return TYPE; }

    public Ref<EntityStore> getLeaderRef() { return leader; }

    public void add(Ref<EntityStore> member) { members.add(member); }

    public boolean contains(Ref<EntityStore> member) { return members.contains(member); }
}
