// Stand-in for the game server: what a sensor hands a body motion.
package com.hypixel.hytale.server.npc.sensorinfo;

public interface InfoProvider {
    boolean hasPosition();

    IPositionProvider getPositionProvider();
}
