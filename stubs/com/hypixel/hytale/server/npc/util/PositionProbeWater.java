// Stand-in for the game server: probes whether an entity is in water at the given depth above its feet.
package com.hypixel.hytale.server.npc.util;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.server.core.modules.collision.CollisionResult;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

public final class PositionProbeWater extends PositionProbe {
    public boolean probePosition(Ref<EntityStore> ref, Box box, Vector3d position, CollisionResult result,
            double depth, ComponentAccessor<EntityStore> ecs) {
        return probe(box, position, depth, ecs);
    }
}
