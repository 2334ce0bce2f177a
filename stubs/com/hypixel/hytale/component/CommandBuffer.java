// Stand-in for the game server: reads go to the store, adds wait until apply() after the systems ran.
package com.hypixel.hytale.component;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public final class CommandBuffer<E> implements ComponentAccessor<E> {
    private final Store<E> store;
    private final List<Runnable> pending = new ArrayList<>();

    public CommandBuffer(Store<E> store) { this.store = store; }

    @Nullable
    @Override
    public <T extends Component<E>> T getComponent(Ref<E> ref, ComponentType<E, T> type) {
        return store.getComponent(ref, type);
    }

    @Override
    public <T extends Component<E>> void addComponent(Ref<E> ref, ComponentType<E, T> type, T component) {
        pending.add(() -> store.addComponent(ref, type, component));
    }

    @Override
    public E getExternalData() { return store.getExternalData(); }

    public void apply() {
        pending.forEach(Runnable::run);
        pending.clear();
    }
}
