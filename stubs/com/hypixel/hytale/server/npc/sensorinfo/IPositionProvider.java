// Stand-in for the game server: a sensed position and the entity it belongs to.
package com.hypixel.hytale.server.npc.sensorinfo;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public interface IPositionProvider {
    boolean hasPosition();

    Ref<EntityStore> getTarget();

    double getX();

    double getY();

    double getZ();
}
