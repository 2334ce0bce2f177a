// Stand-in for the game server: the store resource holding the shared NPC views.
package com.hypixel.hytale.server.npc.blackboard;

import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class Blackboard {
    private static final ResourceType<EntityStore, Blackboard> TYPE = new ResourceType<>();
    private final List<Object> views = new CopyOnWriteArrayList<>();

    public static ResourceType<EntityStore, Blackboard> getResourceType() { return TYPE; }

    public void addView(Object view) { views.add(view); }

    public <T> void forEachView(Class<T> type, Consumer<T> action) {
        for (Object view : views) if (type.isInstance(view)) action.accept(type.cast(view));
    }
}
