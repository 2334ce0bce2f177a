// Stand-in for the game server: whether an NPC may spawn at a spot.
package com.hypixel.hytale.server.spawning;

public enum SpawnTestResult {
    SUCCESS, FAIL_BLOCKED, FAIL_IN_WATER
}
