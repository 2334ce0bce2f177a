// Stand-in for the game server: the stock swimming controller. Its desired vertical range tops
// out at the water surface, and it stays more than its swim depth under that, so it stays in water.
package com.hypixel.hytale.server.npc.movement.controllers;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.movement.Steering;
import com.hypixel.hytale.server.npc.movement.controllers.builders.BuilderMotionControllerDive;
import com.hypixel.hytale.server.npc.role.Role;
import com.hypixel.hytale.server.npc.util.PositionProbeWater;

import org.joml.Vector3d;

public class MotionControllerDive extends MotionControllerBase {
    protected final PositionProbeWater moveProbe = new PositionProbeWater();
    /** How far above its feet the NPC must be wet to count as in water. */
    protected final double swimDepth;

    public MotionControllerDive(BuilderSupport support, BuilderMotionControllerDive builder) {
        super(support, builder);
        this.swimDepth = builder.getSwimDepth();
    }

    @Override public String getType() { return "Dive"; }

    @Override
    public void postReadPosition(Ref<EntityStore> ref, ComponentAccessor<EntityStore> ecs) {
        super.postReadPosition(ref, ecs);
        moveProbe.probePosition(ref, collisionBoundingBox, position, collisionResult, swimDepth, ecs);
    }

    @Override public boolean inWater() { return moveProbe.isInWater(); }

    @Override public boolean onGround() { return moveProbe.isOnSolid(); }

    @Override
    public VerticalRange getDesiredVerticalRange(Ref<EntityStore> ref, ComponentAccessor<EntityStore> ecs) {
        moveProbe.probePosition(ref, collisionBoundingBox, position, collisionResult, swimDepth, ecs);
        VerticalRange range = new VerticalRange();
        if (moveProbe.getWaterLevel() >= 0) range.max = moveProbe.getWaterLevel() + 1.0;
        return range;
    }

    @Override
    protected double computeMove(Ref<EntityStore> ref, Role role, Steering steering, double dt, Vector3d translation,
            ComponentAccessor<EntityStore> ecs) {
        double result = super.computeMove(ref, role, steering, dt, translation, ecs);
        double top = getDesiredVerticalRange(ref, ecs).max - swimDepth - 0.01;
        translation.y = Math.min(translation.y, Math.max(0.0, top - position.y));
        return result;
    }
}
