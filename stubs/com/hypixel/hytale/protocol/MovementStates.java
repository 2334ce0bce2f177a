// Stand-in for the game server: what a player is doing, as the client reports it.
package com.hypixel.hytale.protocol;

public final class MovementStates {
    public boolean onGround = true;
    public boolean flying;
    public boolean gliding;
    public boolean mounting;
    public boolean inFluid;
    public boolean swimming;
    public boolean horizontalIdle = true;
}
