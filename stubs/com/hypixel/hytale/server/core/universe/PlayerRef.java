// Stand-in for the game server: a connected player, on its player entity.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

public final class PlayerRef implements Component<EntityStore> {
    private static final ComponentType<EntityStore, PlayerRef> TYPE = new ComponentType<>(PlayerRef.class, "PlayerRef", null);
    private final UUID uuid;
    private final Ref<EntityStore> reference;

    PlayerRef(UUID uuid, Ref<EntityStore> reference) {
        this.uuid = uuid;
        this.reference = reference;
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() { return TYPE; }

    public UUID getUuid() { return uuid; }

    public Ref<EntityStore> getReference() { return reference; }
}
