// Stand-in for the game server: the ways a motion controller can move an NPC.
package com.hypixel.hytale.server.npc.movement;

public enum MovementMode {
    FLY, DIVE, WALK
}
