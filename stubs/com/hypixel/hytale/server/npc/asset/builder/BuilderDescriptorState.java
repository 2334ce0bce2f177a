// Stand-in for the game server: how settled a builder's asset format is.
package com.hypixel.hytale.server.npc.asset.builder;

public enum BuilderDescriptorState {
    Stable, Experimental
}
