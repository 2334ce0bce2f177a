// Stand-in for the game server: a player's movement states.
package com.hypixel.hytale.server.core.entity.movement;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.MovementStates;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class MovementStatesComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, MovementStatesComponent> TYPE =
            new ComponentType<>(MovementStatesComponent.class, "MovementStates", null);
    private final MovementStates states = new MovementStates();

    public static ComponentType<EntityStore, MovementStatesComponent> getComponentType() { return TYPE; }

    public MovementStates getMovementStates() { return states; }
}
