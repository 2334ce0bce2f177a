// Stand-in for the game server: reads and adds entity components.
package com.hypixel.hytale.component;

import javax.annotation.Nullable;

public interface ComponentAccessor<E> {
    @Nullable
    <T extends Component<E>> T getComponent(Ref<E> ref, ComponentType<E, T> type);

    <T extends Component<E>> void addComponent(Ref<E> ref, ComponentType<E, T> type, T component);

    /** The data the store belongs to (for the entity store: its world). */
    E getExternalData();
}
