// Stand-in for the game server: the base of motion controller builders, with their spawn answers.
package com.hypixel.hytale.server.npc.movement.controllers.builders;

import com.hypixel.hytale.server.npc.asset.builder.Builder;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.asset.builder.DoubleHolder;
import com.hypixel.hytale.server.npc.movement.MovementMode;
import com.hypixel.hytale.server.npc.movement.controllers.MotionController;
import com.hypixel.hytale.server.npc.movement.controllers.MotionControllerBase;
import com.hypixel.hytale.server.spawning.SpawnTestResult;
import com.hypixel.hytale.server.spawning.SpawningContext;
import com.hypixel.hytale.server.spawning.util.SpawnPositionPlacement;

import java.util.Set;

public abstract class BuilderMotionControllerBase extends Builder<MotionController> {
    protected final DoubleHolder maxHorizontalSpeed = new DoubleHolder();

    @Override
    public Class<MotionController> category() { return MotionController.class; }

    @Override
    public abstract MotionController build(BuilderSupport support);

    public abstract String getType();

    public abstract Class<? extends MotionController> getClassType();

    public abstract Set<MovementMode> getSupportedMovementModes();

    public double getMaxHorizontalSpeed() { return maxHorizontalSpeed.get(); }

    public void getMovementModes(SpawningContext ctx, Set<MovementMode> supported, Set<MovementMode> defaults, Set<MovementMode> safe) {
        supported.addAll(getSupportedMovementModes());
        defaults.addAll(getSupportedMovementModes());
        safe.addAll(getSupportedMovementModes());
    }

    public SpawnPositionPlacement getSpawnPlacement(SpawningContext ctx) { return SpawnPositionPlacement.ON_GROUND; }

    public boolean requiresSpawnDropHeightCheck(SpawningContext ctx) { return true; }

    /** Passes a spot where an NPC's box overlaps nothing solid. */
    public SpawnTestResult canSpawn(SpawningContext ctx) {
        return ctx.getWorld().isFree(MotionControllerBase.DEFAULT_BOX, ctx.getPosition()) ? SpawnTestResult.SUCCESS : SpawnTestResult.FAIL_BLOCKED;
    }
}
