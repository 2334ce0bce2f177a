// Stand-in for the game server: an entity's position (feet) and rotation (radians).
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

public final class TransformComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, TransformComponent> TYPE =
            new ComponentType<>(TransformComponent.class, "Transform", null);
    private final Vector3d position = new Vector3d();
    private Rotation rotation = new Rotation(0f, 0f, 0f);

    /** Yaw 0 faces -z; an entity facing (dx, dz) has yaw atan2(-dx, -dz). */
    public record Rotation(float pitch, float yaw, float roll) {}

    public TransformComponent(Vector3d position) { this.position.set(position); }

    public static ComponentType<EntityStore, TransformComponent> getComponentType() { return TYPE; }

    public Vector3d getPosition() { return position; }

    public Rotation getRotation() { return rotation; }

    public void setRotation(Rotation rotation) { this.rotation = rotation; }
}
