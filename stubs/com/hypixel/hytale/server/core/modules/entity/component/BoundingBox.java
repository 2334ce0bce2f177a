// Stand-in for the game server: an entity's collision box.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class BoundingBox implements Component<EntityStore> {
    private static final ComponentType<EntityStore, BoundingBox> TYPE = new ComponentType<>(BoundingBox.class, "BoundingBox", null);
    private final Box box;

    public BoundingBox(Box box) { this.box = box; }

    public static ComponentType<EntityStore, BoundingBox> getComponentType() { return TYPE; }

    public Box getBoundingBox() { return box; }
}
