/*
 * Reuses all of BuilderSparkMotionFly's configuration, including its minimum air speed cap. It
 * changes only the type name and the controller that build() creates, a MotionControllerSparkX.
 * The class type it reports is still the stock MotionControllerFly.
 */
package es.prirera.sparkglide;

import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.movement.controllers.MotionController;
import com.hypixel.hytale.server.npc.movement.controllers.MotionControllerFly;

import javax.annotation.Nonnull;

public final class BuilderSparkMotionX extends BuilderSparkMotionFly {

    @Nonnull
    @Override
    public String getType() {
        return "SparkMotionX";
    }

    @Nonnull
    @Override
    public MotionControllerSparkX build(@Nonnull BuilderSupport builderSupport) {
        return new MotionControllerSparkX(builderSupport, this);
    }

    @Nonnull
    @Override
    public Class<? extends MotionController> getClassType() {
        return MotionControllerFly.class;
    }

    @Nonnull
    @Override
    public String getShortDescription() {
        return "SparkMotion X custom 3D physics with proven native collision and spawn";
    }

    @Nonnull
    @Override
    public String getLongDescription() {
        return getShortDescription();
    }
}
