// Stand-in for the game server: the stock Fly builder. Keys: MaxHorizontalSpeed (8), MinAirSpeed (0.1).
package com.hypixel.hytale.server.npc.movement.controllers.builders;

import com.google.gson.JsonElement;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.movement.MovementMode;
import com.hypixel.hytale.server.npc.movement.controllers.MotionController;
import com.hypixel.hytale.server.npc.movement.controllers.MotionControllerFly;
import com.hypixel.hytale.server.spawning.SpawnTestResult;
import com.hypixel.hytale.server.spawning.SpawningContext;
import com.hypixel.hytale.server.spawning.util.SpawnPositionPlacement;

import java.util.Set;

import org.joml.Vector3d;

public class BuilderMotionControllerFly extends BuilderMotionControllerBase {
    private double minAirSpeed;

    @Override
    public BuilderMotionControllerFly readConfig(JsonElement data) {
        getDouble(data, "MaxHorizontalSpeed", maxHorizontalSpeed, 8.0, 0.0, null, "Maximum speed", "Maximum flying speed");
        getDouble(data, "MinAirSpeed", v -> minAirSpeed = v, 0.1, 0.0, 1.0, "Minimum air speed", "Least relative speed while moving");
        return this;
    }

    @Override
    public MotionControllerFly build(BuilderSupport support) { return new MotionControllerFly(support, this); }

    @Override public String getType() { return "Fly"; }

    @Override public Class<? extends MotionController> getClassType() { return MotionControllerFly.class; }

    @Override public Set<MovementMode> getSupportedMovementModes() { return Set.of(MovementMode.FLY); }

    public double getMinAirSpeed() { return minAirSpeed; }

    @Override public SpawnPositionPlacement getSpawnPlacement(SpawningContext ctx) { return SpawnPositionPlacement.IN_AIR; }

    /** A flyer spawns in free air only: a solid or wet spot fails. */
    @Override
    public SpawnTestResult canSpawn(SpawningContext ctx) {
        Vector3d p = ctx.getPosition();
        if (ctx.getWorld().getBlock((int) Math.floor(p.x), (int) Math.floor(p.y), (int) Math.floor(p.z)) == World.Block.WATER) {
            return SpawnTestResult.FAIL_IN_WATER;
        }
        return super.canSpawn(ctx);
    }

    @Override public String getShortDescription() { return "Flying"; }

    @Override public String getLongDescription() { return "Flies toward the steering's translation"; }
}
