// Stand-in for the game server: how an NPC is moving.
package com.hypixel.hytale.server.npc.movement;

public enum MotionKind {
    FLYING
}
