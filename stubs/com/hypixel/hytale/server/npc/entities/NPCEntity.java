// Stand-in for the game server: the NPC component, with its role's name and its Role.
package com.hypixel.hytale.server.npc.entities;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.role.Role;

public final class NPCEntity implements Component<EntityStore> {
    private static final ComponentType<EntityStore, NPCEntity> TYPE = new ComponentType<>(NPCEntity.class, "NPCEntity", null);
    private final String roleName;
    private final Role role;

    public NPCEntity(String roleName, Role role) {
        this.roleName = roleName;
        this.role = role;
    }

    public static ComponentType<EntityStore, NPCEntity> getComponentType() { return TYPE; }

    public String getRoleName() { return roleName; }

    public Role getRole() { return role; }
}
