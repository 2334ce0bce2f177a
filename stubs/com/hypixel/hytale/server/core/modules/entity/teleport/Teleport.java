// Stand-in for the game server: a pending move; the world applies it after the tick and removes it.
package com.hypixel.hytale.server.core.modules.entity.teleport;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

public final class Teleport implements Component<EntityStore> {
    private static final ComponentType<EntityStore, Teleport> TYPE = new ComponentType<>(Teleport.class, "Teleport", null);
    private final Vector3d position;
    private final TransformComponent.Rotation rotation;

    private Teleport(Vector3d position, TransformComponent.Rotation rotation) {
        this.position = new Vector3d(position);
        this.rotation = rotation;
    }

    public static ComponentType<EntityStore, Teleport> getComponentType() { return TYPE; }

    public static Teleport createExact(Vector3d position, TransformComponent.Rotation rotation) {
        return new Teleport(position, rotation);
    }

    public Vector3d getPosition() { return position; }

    public TransformComponent.Rotation getRotation() { return rotation; }
}
