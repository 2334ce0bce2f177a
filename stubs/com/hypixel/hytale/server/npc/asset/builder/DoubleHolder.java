// Stand-in for the game server: a builder setting that getDouble writes into.
package com.hypixel.hytale.server.npc.asset.builder;

import java.util.function.DoubleConsumer;

public final class DoubleHolder implements DoubleConsumer {
    private double value;

    @Override public void accept(double value) { this.value = value; }

    public double get() { return value; }
}
