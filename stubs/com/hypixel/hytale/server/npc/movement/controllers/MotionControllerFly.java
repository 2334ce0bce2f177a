// Stand-in for the game server: the stock flying controller. It probes the air around the NPC on
// every position read and keeps a least air speed while it is asked to move.
package com.hypixel.hytale.server.npc.movement.controllers;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.movement.controllers.builders.BuilderMotionControllerFly;
import com.hypixel.hytale.server.npc.util.PositionProbeAir;

public class MotionControllerFly extends MotionControllerBase {
    protected final PositionProbeAir moveProbe = new PositionProbeAir();

    public MotionControllerFly(BuilderSupport support, BuilderMotionControllerFly builder) {
        super(support, builder);
        this.minRelativeSpeed = builder.getMinAirSpeed();
    }

    @Override public String getType() { return "Fly"; }

    @Override
    public void postReadPosition(Ref<EntityStore> ref, ComponentAccessor<EntityStore> ecs) {
        super.postReadPosition(ref, ecs);
        moveProbe.probePosition(ref, collisionBoundingBox, position, collisionResult, ecs);
    }

    @Override public boolean inWater() { return moveProbe.isInWater(); }

    @Override public boolean onGround() { return moveProbe.isOnSolid(); }
}
