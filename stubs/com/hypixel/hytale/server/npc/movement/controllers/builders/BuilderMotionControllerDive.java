// Stand-in for the game server: the stock Dive builder. Keys: MaxSwimSpeed (5), SwimDepth (0.2).
package com.hypixel.hytale.server.npc.movement.controllers.builders;

import com.google.gson.JsonElement;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.movement.MovementMode;
import com.hypixel.hytale.server.npc.movement.controllers.MotionController;
import com.hypixel.hytale.server.npc.movement.controllers.MotionControllerDive;

import java.util.Set;

public class BuilderMotionControllerDive extends BuilderMotionControllerBase {
    private double swimDepth;

    @Override
    public BuilderMotionControllerDive readConfig(JsonElement data) {
        getDouble(data, "MaxSwimSpeed", maxHorizontalSpeed, 5.0, 0.0, null, "Swim speed", "Maximum swimming speed");
        getDouble(data, "SwimDepth", v -> swimDepth = v, 0.2, 0.0, null, "Swim depth", "Depth above the feet that must be wet");
        return this;
    }

    @Override
    public MotionControllerDive build(BuilderSupport support) { return new MotionControllerDive(support, this); }

    @Override public String getType() { return "Dive"; }

    @Override public Class<? extends MotionController> getClassType() { return MotionControllerDive.class; }

    @Override public Set<MovementMode> getSupportedMovementModes() { return Set.of(MovementMode.DIVE); }

    public double getSwimDepth() { return swimDepth; }

    @Override public String getShortDescription() { return "Diving"; }

    @Override public String getLongDescription() { return "Swims toward the steering's translation, under the surface"; }
}
