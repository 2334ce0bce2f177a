// Stand-in for the game server: builds one part of an NPC role (a motion controller or a body
// motion) from its JSON settings.
package com.hypixel.hytale.server.npc.asset.builder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.function.DoubleConsumer;

import javax.annotation.Nullable;

public abstract class Builder<T> {
    public abstract Builder<T> readConfig(JsonElement data);

    public abstract T build(BuilderSupport support);

    /** The kind of part this builder makes. */
    public abstract Class<T> category();

    public abstract String getShortDescription();

    public abstract String getLongDescription();

    public BuilderDescriptorState getBuilderDescriptorState() { return BuilderDescriptorState.Stable; }

    /** Reads a number, or takes the default when the key is missing, then clamps it to the bounds given. */
    protected void getDouble(JsonElement data, String key, DoubleConsumer setter, double defaultValue,
            @Nullable Double min, @Nullable Double max, String shortDescription, String longDescription) {
        JsonObject object = data != null && data.isJsonObject() ? data.getAsJsonObject() : null;
        double value = object != null && object.has(key) ? object.get(key).getAsDouble() : defaultValue;
        if (min != null) value = Math.max(min, value);
        if (max != null) value = Math.min(max, value);
        setter.accept(value);
    }
}
