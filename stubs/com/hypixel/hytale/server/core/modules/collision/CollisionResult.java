// Stand-in for the game server: the collision record a probe may fill; the stand-in's probes
// keep their results on the probe itself.
package com.hypixel.hytale.server.core.modules.collision;

public final class CollisionResult {
}
