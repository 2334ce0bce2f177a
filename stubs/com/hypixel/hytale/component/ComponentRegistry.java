// Stand-in for the game server: the registry plug-ins add components and systems to. It also
// saves and loads an entity's registered components through their codecs.
package com.hypixel.hytale.component;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.bson.BsonValue;

public final class ComponentRegistry<E> {
    private final Map<String, ComponentType<E, ?>> components = new ConcurrentHashMap<>();
    private final List<EntityTickingSystem<E>> systems = new CopyOnWriteArrayList<>();

    public <T extends Component<E>> ComponentType<E, T> registerComponent(Class<T> type, String name, BuilderCodec<T> codec) {
        ComponentType<E, T> componentType = new ComponentType<>(type, name, codec);
        components.put(name, componentType);
        return componentType;
    }

    public void registerSystem(EntityTickingSystem<E> system) { systems.add(system); }

    @Nullable public ComponentType<E, ?> getComponentType(String name) { return components.get(name); }

    public List<EntityTickingSystem<E>> getSystems() { return systems; }

    public BsonDocument save(Store<E> store, Ref<E> ref) {
        BsonDocument document = new BsonDocument();
        components.forEach((name, type) -> {
            BsonValue value = encode(store, ref, type);
            if (value != null) document.put(name, value);
        });
        return document;
    }

    public void load(Store<E> store, Ref<E> ref, BsonDocument document) {
        components.forEach((name, type) -> {
            if (document.containsKey(name)) decode(store, ref, type, document.get(name));
        });
    }

    @Nullable
    private static <E, T extends Component<E>> BsonValue encode(Store<E> store, Ref<E> ref, ComponentType<E, T> type) {
        T component = store.getComponent(ref, type);
        return component == null || type.getCodec() == null ? null : type.getCodec().encode(component);
    }

    private static <E, T extends Component<E>> void decode(Store<E> store, Ref<E> ref, ComponentType<E, T> type, BsonValue value) {
        if (type.getCodec() != null) store.addComponent(ref, type, type.getCodec().decode(value));
    }
}
