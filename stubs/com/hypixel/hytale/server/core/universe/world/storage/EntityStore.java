// Stand-in for the game server: the kind of store that holds a world's entities.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.server.core.universe.world.World;

public final class EntityStore {
    /** The entity-store registry shared by all plug-ins. */
    public static final ComponentRegistry<EntityStore> REGISTRY = new ComponentRegistry<>();
    private final World world;

    public EntityStore(World world) { this.world = world; }

    public World getWorld() { return world; }
}
