/*
 * Wraps the stock Dive builder without changing its configuration. It reads everything through the
 * parent readConfig and builds a MotionControllerSparkDive, registered under the type name
 * SparkMotionDive.
 */
package es.prirera.sparkglide;

import com.google.gson.JsonElement;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.movement.controllers.MotionController;
import com.hypixel.hytale.server.npc.movement.controllers.MotionControllerDive;
import com.hypixel.hytale.server.npc.movement.controllers.builders.BuilderMotionControllerDive;

import javax.annotation.Nonnull;

public final class BuilderSparkMotionDive extends BuilderMotionControllerDive {

    @Nonnull
    @Override
    public BuilderSparkMotionDive readConfig(@Nonnull JsonElement data) {
        super.readConfig(data);
        return this;
    }

    @Nonnull
    @Override
    public MotionControllerSparkDive build(@Nonnull BuilderSupport builderSupport) {
        return new MotionControllerSparkDive(builderSupport, this);
    }

    @Nonnull
    @Override
    public String getType() {
        return "SparkMotionDive";
    }

    /**
     * Reports the stock MotionControllerDive class, not the subclass that build() returns.
     */
    @Nonnull
    @Override
    public Class<? extends MotionController> getClassType() {
        return MotionControllerDive.class;
    }

    @Nonnull
    @Override
    public String getShortDescription() {
        return "Underwater 3D locomotion and collision-aware surface exit for Sparks";
    }

    @Nonnull
    @Override
    public String getLongDescription() {
        return getShortDescription();
    }
}
