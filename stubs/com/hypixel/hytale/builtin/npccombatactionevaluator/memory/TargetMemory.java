// Stand-in for the game server: what a combat NPC remembers of its targets.
package com.hypixel.hytale.builtin.npccombatactionevaluator.memory;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

public final class TargetMemory implements Component<EntityStore> {
    private static final ComponentType<EntityStore, TargetMemory> TYPE = new ComponentType<>(TargetMemory.class, "TargetMemory", null);
    @Nullable private Ref<EntityStore> closestHostile;

    public static ComponentType<EntityStore, TargetMemory> getComponentType() { return TYPE; }

    @Nullable public Ref<EntityStore> getClosestHostile() { return closestHostile; }

    public void setClosestHostile(@Nullable Ref<EntityStore> hostile) { closestHostile = hostile; }
}
