/*
 * Wraps the stock Fly builder, reads its configuration unchanged and builds a
 * MotionControllerSparkGlideFly. The only setting it alters is minimum air speed. The class is
 * left non-final because BuilderSparkMotionX extends it.
 */
package es.prirera.sparkglide;

import com.google.gson.JsonElement;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.movement.controllers.MotionController;
import com.hypixel.hytale.server.npc.movement.controllers.MotionControllerFly;
import com.hypixel.hytale.server.npc.movement.controllers.builders.BuilderMotionControllerFly;

import javax.annotation.Nonnull;

public class BuilderSparkMotionFly extends BuilderMotionControllerFly {

    @Nonnull
    @Override
    public BuilderSparkMotionFly readConfig(@Nonnull JsonElement data) {
        super.readConfig(data);
        return this;
    }

    @Nonnull
    @Override
    public MotionControllerSparkGlideFly build(@Nonnull BuilderSupport builderSupport) {
        return new MotionControllerSparkGlideFly(builderSupport, this);
    }

    @Nonnull
    @Override
    public String getType() {
        return "SparkMotionFly";
    }

    @Nonnull
    @Override
    public Class<? extends MotionController> getClassType() {
        return MotionControllerFly.class;
    }

    /**
     * Math.min keeps smaller values: a configured 0.3 becomes 0.05, while 0.02 stays 0.02.
     */
    @Override
    public double getMinAirSpeed() {
        // Cap the configured minimum air speed at 0.05.
        return Math.min(0.05, super.getMinAirSpeed());
    }

    @Nonnull
    @Override
    public String getShortDescription() {
        return "Native Fly companion with safe takeoff and teleport recovery";
    }

    @Nonnull
    @Override
    public String getLongDescription() {
        return getShortDescription();
    }
}
