// Stand-in for the game server: an NPC's attitudes. Providers are asked by ascending priority and
// the first non-null answer wins; without one the view's own attitude stands.
package com.hypixel.hytale.server.npc.blackboard.view.attitude;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.asset.type.attitude.Attitude;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class AttitudeView {
    private record Entry(int priority, IAttitudeProvider provider) {}

    private final Attitude fallback;
    private final List<Entry> providers = new ArrayList<>();

    public AttitudeView(Attitude fallback) { this.fallback = fallback; }

    public synchronized void registerProvider(int priority, IAttitudeProvider provider) {
        providers.add(new Entry(priority, provider));
        providers.sort(Comparator.comparingInt(Entry::priority));
    }

    public synchronized Attitude getAttitude(Ref<EntityStore> self, int selfRole, Ref<EntityStore> target, ComponentAccessor<EntityStore> ecs) {
        for (Entry entry : providers) {
            Attitude answer = entry.provider().getAttitude(self, selfRole, target, ecs);
            if (answer != null) return answer;
        }
        return fallback;
    }
}
