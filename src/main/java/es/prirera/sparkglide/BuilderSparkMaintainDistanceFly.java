/*
 * Reads the minimum and maximum of a 3D follow-distance band from JSON and builds a
 * SparkMaintainDistanceFly from this builder. The accessors clamp the raw values, so the band
 * always has a minimum of at least 0.3 and a width of at least 0.3.
 */
package es.prirera.sparkglide;

import com.google.gson.JsonElement;
import com.hypixel.hytale.server.npc.asset.builder.BuilderDescriptorState;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.corecomponents.builders.BuilderBodyMotionBase;

import javax.annotation.Nonnull;

public final class BuilderSparkMaintainDistanceFly extends BuilderBodyMotionBase {

    private double minDistance = 1.5;
    private double maxDistance = 2.8;

    @Nonnull
    @Override
    public BuilderSparkMaintainDistanceFly readConfig(@Nonnull JsonElement data) {
        super.readCommonConfig(data);
        getDouble(data, "MinDistance", v -> minDistance = v, 1.5, null, null,
                "Minimum follow distance", "Safe inner distance in 3D");
        getDouble(data, "MaxDistance", v -> maxDistance = v, 2.8, null, null,
                "Maximum follow distance", "Outer follow distance in 3D");
        return this;
    }

    @Override
    public SparkMaintainDistanceFly build(BuilderSupport support) {
        return new SparkMaintainDistanceFly(this);
    }

    @Nonnull
    @Override
    public String getShortDescription() {
        return "Maintain a 3D distance band using native Fly";
    }

    @Nonnull
    @Override
    public String getLongDescription() {
        return getShortDescription();
    }

    @Nonnull
    @Override
    public BuilderDescriptorState getBuilderDescriptorState() {
        return BuilderDescriptorState.Experimental;
    }

    double minDistance() {
        return Math.max(0.3, minDistance);
    }

    /**
     * Example: MinDistance 0.1 and MaxDistance 0.2 give minDistance() 0.3 and maxDistance()
     * max(0.6, 0.2) = 0.6.
     */
    double maxDistance() {
        return Math.max(minDistance() + 0.3, maxDistance);
    }
}
