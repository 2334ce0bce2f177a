// Stand-in for the game server: finds the flock entity (an EntityGroup) an entity belongs to.
package com.hypixel.hytale.server.flock;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.group.EntityGroup;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

public final class FlockPlugin {
    private FlockPlugin() {}

    @Nullable
    public static Ref<EntityStore> getFlockReference(Ref<EntityStore> member, Store<EntityStore> store) {
        for (Ref<EntityStore> ref : store.getRefs()) {
            EntityGroup group = store.getComponent(ref, EntityGroup.getComponentType());
            if (group != null && group.contains(member)) return ref;
        }
        return null;
    }
}
