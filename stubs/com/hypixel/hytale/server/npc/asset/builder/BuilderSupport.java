// Stand-in for the game server: what a builder gets when it builds; the stand-in's parts need nothing from it.
package com.hypixel.hytale.server.npc.asset.builder;

public final class BuilderSupport {
}
