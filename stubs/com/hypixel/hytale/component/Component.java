// Stand-in for the game server: marks a component an entity store can hold.
package com.hypixel.hytale.component;

public interface Component<E> {
}
