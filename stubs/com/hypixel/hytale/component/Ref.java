// Stand-in for the game server: a reference to an entity, valid until the entity is removed.
package com.hypixel.hytale.component;

public final class Ref<E> {
    private final Store<E> store;
    private volatile boolean valid = true;

    Ref(Store<E> store) { this.store = store; }

    public boolean isValid() { return valid; }

    public Store<E> getStore() { return store; }

    void invalidate() { valid = false; }
}
