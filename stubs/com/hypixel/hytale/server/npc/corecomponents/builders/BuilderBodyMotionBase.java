// Stand-in for the game server: the base of body motion builders.
package com.hypixel.hytale.server.npc.corecomponents.builders;

import com.google.gson.JsonElement;
import com.hypixel.hytale.server.npc.asset.builder.Builder;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.corecomponents.BodyMotionBase;

public abstract class BuilderBodyMotionBase extends Builder<BodyMotionBase> {
    @Override
    public Class<BodyMotionBase> category() { return BodyMotionBase.class; }

    @Override
    public abstract BodyMotionBase build(BuilderSupport support);

    /** The stand-in has no settings shared by all body motions. */
    protected void readCommonConfig(JsonElement data) {}
}
