/*
 * Reads three follow distances from JSON and builds a SparkGlideFollow that gets this builder
 * back. The accessors return the raw values clamped into an ordered band: stop is at least 0.3,
 * resume is at least 0.2 past stop, and slow is at least resume.
 */
package es.prirera.sparkglide;

import com.google.gson.JsonElement;
import com.hypixel.hytale.server.npc.asset.builder.BuilderDescriptorState;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.corecomponents.builders.BuilderBodyMotionBase;

import javax.annotation.Nonnull;

public final class BuilderSparkGlideFollow extends BuilderBodyMotionBase {

    private double stop = 1.65;
    private double resume = 2.5;
    private double slow = 4.25;

    @Override
    @Nonnull
    public BuilderSparkGlideFollow readConfig(@Nonnull JsonElement data) {
        super.readCommonConfig(data);
        getDouble(data, "StopDistance", v -> stop = v, 1.65, null, null,
                "Stop distance",
                "Stop distance in blocks");
        getDouble(data, "ResumeDistance", v -> resume = v, 2.5, null, null,
                "Resume distance",
                "Hysteresis boundary");
        getDouble(data, "SlowDownDistance", v -> slow = v, 4.25, null, null,
                "Slow radius",
                "Smooth speed near target");
        return this;
    }

    @Override
    public SparkGlideFollow build(BuilderSupport support) {
        return new SparkGlideFollow(this);
    }

    @Nonnull
    @Override
    public String getShortDescription() {
        return "XYZ follow with local obstacle probes";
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

    double stop() {
        return Math.max(0.3, stop);
    }

    /**
     * Example: StopDistance 2.4 and ResumeDistance 2.5 give stop() 2.4 and resume() max(2.6, 2.5)
     * = 2.6. With the default SlowDownDistance of 4.25, slow() stays 4.25.
     */
    double resume() {
        return Math.max(stop() + 0.2, resume);
    }

    double slow() {
        return Math.max(resume(), slow);
    }
}
