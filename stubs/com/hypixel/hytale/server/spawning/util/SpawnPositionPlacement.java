// Stand-in for the game server: where a spawner puts an NPC.
package com.hypixel.hytale.server.spawning.util;

public enum SpawnPositionPlacement {
    ON_GROUND, IN_AIR
}
