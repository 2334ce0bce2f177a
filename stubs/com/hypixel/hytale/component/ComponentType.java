// Stand-in for the game server: the registered id, name, class and codec of a component. As a
// query it matches the entities that hold the component.
package com.hypixel.hytale.component;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.query.Query;

import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

public final class ComponentType<E, T extends Component<E>> implements Query<E> {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private final int id = NEXT_ID.getAndIncrement();
    private final Class<T> type;
    private final String name;
    @Nullable private final BuilderCodec<T> codec;

    public ComponentType(Class<T> type, String name, @Nullable BuilderCodec<T> codec) {
        this.type = type;
        this.name = name;
        this.codec = codec;
    }

    public int getId() { return id; }

    public Class<T> getTypeClass() { return type; }

    public String getName() { return name; }

    @Nullable public BuilderCodec<T> getCodec() { return codec; }

    @Override
    public boolean test(Store<E> store, Ref<E> ref) { return store.getComponent(ref, this) != null; }
}
