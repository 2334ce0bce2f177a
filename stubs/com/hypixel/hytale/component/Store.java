// Stand-in for the game server: the entities of a world, their components and the resources.
package com.hypixel.hytale.component;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class Store<E> implements ComponentAccessor<E> {
    private final E externalData;
    private final Map<Ref<E>, Map<ComponentType<E, ?>, Component<E>>> entities = new LinkedHashMap<>();
    private final Map<ResourceType<E, ?>, Object> resources = new HashMap<>();

    public Store(E externalData) { this.externalData = externalData; }

    public Ref<E> addEntity() {
        Ref<E> ref = new Ref<>(this);
        entities.put(ref, new HashMap<>());
        return ref;
    }

    public void removeEntity(Ref<E> ref) {
        entities.remove(ref);
        ref.invalidate();
    }

    /** A copy, so entities may be added or removed while it is walked. */
    public List<Ref<E>> getRefs() { return new ArrayList<>(entities.keySet()); }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Component<E>> T getComponent(Ref<E> ref, ComponentType<E, T> type) {
        Map<ComponentType<E, ?>, Component<E>> components = entities.get(ref);
        return components == null ? null : (T) components.get(type);
    }

    @Override
    public <T extends Component<E>> void addComponent(Ref<E> ref, ComponentType<E, T> type, T component) {
        Map<ComponentType<E, ?>, Component<E>> components = entities.get(ref);
        if (components != null) components.put(type, component);
    }

    public void removeComponent(Ref<E> ref, ComponentType<E, ?> type) {
        Map<ComponentType<E, ?>, Component<E>> components = entities.get(ref);
        if (components != null) components.remove(type);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T getResource(ResourceType<E, T> type) { return (T) resources.get(type); }

    public <T> void putResource(ResourceType<E, T> type, T resource) { resources.put(type, resource); }

    @Override
    public E getExternalData() { return externalData; }
}
