// Stand-in for the game server: answers an attitude, or null to leave it to the next provider.
package com.hypixel.hytale.server.npc.blackboard.view.attitude;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.asset.type.attitude.Attitude;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public interface IAttitudeProvider {
    Attitude getAttitude(Ref<EntityStore> self, int selfRole, Ref<EntityStore> target, ComponentAccessor<EntityStore> ecs);
}
