// Stand-in for the game server: the connected players. A player who reconnects gets a new entity.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.modules.entity.component.BoundingBox;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import org.joml.Vector3d;

public final class Universe {
    private static final Universe INSTANCE = new Universe();
    private final Map<UUID, PlayerRef> players = new ConcurrentHashMap<>();

    private Universe() {}

    public static Universe get() { return INSTANCE; }

    @Nullable public PlayerRef getPlayer(UUID uuid) { return players.get(uuid); }

    /** Connects a player: spawns its entity in the world. */
    public PlayerRef addPlayer(World world, UUID uuid, Vector3d position) {
        Store<EntityStore> store = world.getStore();
        Ref<EntityStore> ref = store.addEntity();
        PlayerRef player = new PlayerRef(uuid, ref);
        store.addComponent(ref, PlayerRef.getComponentType(), player);
        store.addComponent(ref, TransformComponent.getComponentType(), new TransformComponent(position));
        store.addComponent(ref, MovementStatesComponent.getComponentType(), new MovementStatesComponent());
        store.addComponent(ref, InventoryComponent.getComponentType(), new InventoryComponent());
        store.addComponent(ref, BoundingBox.getComponentType(), new BoundingBox(new Box(-0.3, 0, -0.3, 0.3, 1.8, 0.3)));
        players.put(uuid, player);
        return player;
    }

    /** Disconnects a player: its entity is removed. */
    public void removePlayer(PlayerRef player) {
        players.remove(player.getUuid(), player);
        player.getReference().getStore().removeEntity(player.getReference());
    }
}
