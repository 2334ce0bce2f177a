// Stand-in for the game server: the base class of a plug-in's Main class.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public abstract class JavaPlugin {
    private final PluginLogger logger;

    protected JavaPlugin(JavaPluginInit init) { this.logger = new PluginLogger(init.getName()); }

    protected void setup() {}

    public ComponentRegistry<EntityStore> getEntityStoreRegistry() { return EntityStore.REGISTRY; }

    public PluginLogger getLogger() { return logger; }
}
