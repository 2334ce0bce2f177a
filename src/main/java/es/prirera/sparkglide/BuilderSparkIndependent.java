/*
 * Configures a motion controller covering fly, dive and optionally walk modes. readConfig stores
 * ten tuning values in fields with no range checks, and the package-private getters hand them
 * unchanged to the MotionControllerSparkIndependent that build() creates. Spawn placement, spawn
 * testing and the descriptor state are all passed to a private plain Fly builder that is never
 * configured. Movement-mode reporting depends on the static SparkXFlags.WALK switch.
 */
package es.prirera.sparkglide;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.server.npc.asset.builder.BuilderDescriptorState;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.movement.MovementMode;
import com.hypixel.hytale.server.npc.movement.controllers.MotionController;
import com.hypixel.hytale.server.npc.movement.controllers.builders.BuilderMotionControllerBase;
import com.hypixel.hytale.server.npc.movement.controllers.builders.BuilderMotionControllerFly;
import com.hypixel.hytale.server.spawning.SpawnTestResult;
import com.hypixel.hytale.server.spawning.SpawningContext;
import com.hypixel.hytale.server.spawning.util.SpawnPositionPlacement;

import java.util.Set;

import javax.annotation.Nonnull;

public final class BuilderSparkIndependent extends BuilderMotionControllerBase {

    /**
     * Base set of supported modes, returned when SparkXFlags.WALK is false.
     */
    final static Set<MovementMode> MODES = Set.of(MovementMode.FLY, MovementMode.DIVE);
    final static Set<MovementMode> DEFAULT = Set.of(MovementMode.FLY);

    private double acceleration = 15.0;
    private double deceleration = 17.0;
    private double maxClimb = 7.0;
    private double maxSink = 8.0;
    private double maxSwim = 7.0;
    private double minHover = 0.0;
    private double maxHover = 1.35;
    private double maxTurnSpeed = 180.0;
    private double maxRollAngle = 30.0;
    private double desiredAltitudeWeight = 0.22;

    /**
     * Default-constructed Fly builder used only for spawn rules and descriptor state; readConfig
     * never feeds it any data.
     */
    private final BuilderMotionControllerFly spawnDelegate = new BuilderMotionControllerFly();

    @Override
    public Class<MotionController> category() {
        return MotionController.class;
    }

    @Nonnull
    @Override
    public String getType() {
        return "SparkIndependent";
    }

    private static double optional(JsonObject object, String key,
            double fallback, double min, double max) {
        if (!object.has(key)) return fallback;
        JsonElement element = object.get(key);
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("SparkIndependent: expected numeric " + key);
        }
        double value = element.getAsDouble();
        if (!Double.isFinite(value) || value < min || value > max) {
            throw new IllegalArgumentException("SparkIndependent: out-of-range " + key + " = " + value);
        }
        return value;
    }

    @Nonnull
    @Override
    public BuilderSparkIndependent readConfig(JsonElement data) {
        getDouble(data, "Acceleration",
                value -> acceleration = value,
                15.0, null, null, "Acceleration", "3D acceleration");
        getDouble(data, "Deceleration",
                value -> deceleration = value,
                17.0, null, null, "Deceleration", "3D deceleration");
        getDouble(data, "MaxClimbSpeed",
                value -> maxClimb = value,
                7.0, null, null, "Climb speed", "Vertical climb speed");
        getDouble(data, "MaxSinkSpeed",
                value -> maxSink = value,
                8.0, null, null, "Sink speed", "Vertical sink speed");
        getDouble(data, "MaxSwimSpeed",
                value -> maxSwim = value,
                7.0, null, null, "Swim speed", "Water speed");
        getDouble(data, "MinHeightOverGround",
                value -> minHover = value,
                0.0, null, null, "Minimum hover", "Minimum height");
        getDouble(data, "MaxHeightOverGround",
                value -> maxHover = value,
                1.35, null, null, "Maximum hover", "Maximum height");
        getDouble(data, "MaxTurnSpeed",
                value -> maxTurnSpeed = value,
                180.0, null, null, "Turn speed", "Yaw speed");
        getDouble(data, "MaxRollAngle",
                value -> maxRollAngle = value,
                30.0, null, null, "Roll angle", "Banking angle");
        getDouble(data, "DesiredAltitudeWeight",
                value -> desiredAltitudeWeight = value,
                0.22, null, null, "Altitude weight", "Altitude weighting");
        // The value is read and thrown away by the empty consumer, so the key is accepted but has
        // no effect here.
        getDouble(data, "MinAirSpeed",
                value -> {}, 0.05, null, null,
                "Minimum air speed", "Compatibility setting");
        // Passes the inherited maxHorizontalSpeed instead of a lambda, so this value (default
        // 12.0) lands in base-class state and has no getter in this class.
        getDouble(data, "MaxHorizontalSpeed", maxHorizontalSpeed,
                12.0, null, null, "Max speed", "Maximum XZ speed");
        return this;
    }

    double acceleration() {
        return acceleration;
    }

    double deceleration() {
        return deceleration;
    }

    double climb() {
        return maxClimb;
    }

    double sink() {
        return maxSink;
    }

    double swim() {
        return maxSwim;
    }

    double hoverMin() {
        return minHover;
    }

    double hoverMax() {
        return maxHover;
    }

    double turn() {
        return maxTurnSpeed;
    }

    double roll() {
        return maxRollAngle;
    }

    double altitudeWeight() {
        return desiredAltitudeWeight;
    }

    @Nonnull
    @Override
    public MotionControllerSparkIndependent build(BuilderSupport builderSupport) {
        return new MotionControllerSparkIndependent(builderSupport, this);
    }

    @Nonnull
    @Override
    public Class<? extends MotionController> getClassType() {
        return MotionControllerSparkIndependent.class;
    }

    @Nonnull
    @Override
    public Set<MovementMode> getSupportedMovementModes() {
        // If the WALK flag is set, a new set that adds WALK is returned. Otherwise the shared
        // immutable MODES set is returned.
        return SparkXFlags.WALK
                ? Set.of(MovementMode.FLY, MovementMode.DIVE, MovementMode.WALK)
                : MODES;
    }

    @Override
    public BuilderDescriptorState getBuilderDescriptorState() {
        return spawnDelegate.getBuilderDescriptorState();
    }

    /**
     * Fills the caller's three sets in place.
     */
    @Override
    public void getMovementModes(SpawningContext ctx,
            Set<MovementMode> supported, Set<MovementMode> defaults,
            Set<MovementMode> safe) {
        // Clearing first makes the result replace, not merge with, whatever the caller passed in.
        supported.clear();
        defaults.clear();
        safe.clear();
        supported.addAll(getSupportedMovementModes());
        // Only FLY is a default mode, even when DIVE or WALK are supported.
        defaults.add(MovementMode.FLY);
        // Every supported mode is also reported as safe.
        safe.addAll(getSupportedMovementModes());
    }

    @Override
    public SpawnPositionPlacement getSpawnPlacement(SpawningContext ctx) {
        return spawnDelegate.getSpawnPlacement(ctx);
    }

    @Override
    public boolean requiresSpawnDropHeightCheck(SpawningContext ctx) {
        // Always false, so this controller never asks for the drop-height check.
        return false;
    }

    @Override
    public SpawnTestResult canSpawn(SpawningContext ctx) {
        return spawnDelegate.canSpawn(ctx);
    }

    @Nonnull
    @Override
    public String getShortDescription() {
        return "SparkMotion X unified air/water/optional-ground controller";
    }

    @Nonnull
    @Override
    public String getLongDescription() {
        return getShortDescription();
    }
}
