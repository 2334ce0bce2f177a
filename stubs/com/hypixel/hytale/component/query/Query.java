// Stand-in for the game server: which entities a system ticks.
package com.hypixel.hytale.component.query;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;

public interface Query<E> {
    boolean test(Store<E> store, Ref<E> ref);

    static <E> Query<E> any() { return (store, ref) -> true; }
}
