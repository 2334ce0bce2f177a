// Stand-in for the game server: the rows of entities a system ticks.
package com.hypixel.hytale.component;

import java.util.List;

import javax.annotation.Nullable;

public final class ArchetypeChunk<E> {
    private final Store<E> store;
    private final List<Ref<E>> rows;

    public ArchetypeChunk(Store<E> store, List<Ref<E>> rows) {
        this.store = store;
        this.rows = rows;
    }

    public int size() { return rows.size(); }

    public Ref<E> getReferenceTo(int index) { return rows.get(index); }

    @Nullable
    public <T extends Component<E>> T getComponent(int index, ComponentType<E, T> type) {
        return store.getComponent(rows.get(index), type);
    }
}
