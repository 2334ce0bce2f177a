// Stand-in for the game server: the key of a store-wide resource.
package com.hypixel.hytale.component;

public final class ResourceType<E, T> {
}
