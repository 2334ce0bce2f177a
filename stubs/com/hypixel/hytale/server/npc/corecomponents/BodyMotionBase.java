// Stand-in for the game server: a role's body motion, which fills the steering every tick.
package com.hypixel.hytale.server.npc.corecomponents;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.corecomponents.builders.BuilderBodyMotionBase;
import com.hypixel.hytale.server.npc.instructions.ExecutionSupport;
import com.hypixel.hytale.server.npc.movement.Steering;
import com.hypixel.hytale.server.npc.sensorinfo.InfoProvider;

import javax.annotation.Nullable;

public abstract class BodyMotionBase {
    protected BodyMotionBase(BuilderBodyMotionBase builder) {}

    public abstract boolean computeSteering(Ref<EntityStore> ref, ExecutionSupport support, @Nullable InfoProvider sensor,
            double dt, Steering steering, ComponentAccessor<EntityStore> ecs);

    public double getDesiredTargetDistance() { return 0.0; }

    @Nullable public Ref<EntityStore> getDesiredTargetEntity() { return null; }

    public void deactivate(Ref<EntityStore> ref, ExecutionSupport support, ComponentAccessor<EntityStore> ecs) {}
}
