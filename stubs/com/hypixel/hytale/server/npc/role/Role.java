// Stand-in for the game server: an NPC's role. It holds the motion controllers keyed by their type
// (one active) and the body motion. Each tick the body motion steers toward the entity marked
// "Owner", then the active controller moves the NPC.
package com.hypixel.hytale.server.npc.role;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.corecomponents.BodyMotionBase;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.instructions.ExecutionSupport;
import com.hypixel.hytale.server.npc.movement.Steering;
import com.hypixel.hytale.server.npc.movement.controllers.MotionController;
import com.hypixel.hytale.server.npc.role.support.MarkedEntitySupport;
import com.hypixel.hytale.server.npc.sensorinfo.IPositionProvider;
import com.hypixel.hytale.server.npc.sensorinfo.InfoProvider;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.joml.Vector3d;

public final class Role {
    private final Map<String, MotionController> controllers = new LinkedHashMap<>();
    @Nullable private final BodyMotionBase bodyMotion;
    private final MarkedEntitySupport marks = new MarkedEntitySupport();
    private final ExecutionSupport support = new ExecutionSupport(this);
    private final Steering steering = new Steering();
    @Nullable private MotionController active;

    /** The first controller starts active. */
    public Role(List<MotionController> motionControllers, @Nullable BodyMotionBase bodyMotion) {
        for (MotionController controller : motionControllers) controllers.putIfAbsent(controller.getType(), controller);
        this.active = motionControllers.isEmpty() ? null : motionControllers.get(0);
        this.bodyMotion = bodyMotion;
    }

    @Nullable public MotionController getActiveMotionController() { return active; }

    /** Switches to the controller of that type, which reads the NPC's position; false when the role has none. */
    public boolean setActiveMotionController(Ref<EntityStore> ref, NPCEntity npc, String type, ComponentAccessor<EntityStore> ecs) {
        MotionController next = controllers.get(type);
        if (next == null) return false;
        if (next != active) {
            active = next;
            next.postReadPosition(ref, ecs);
        }
        return true;
    }

    public MarkedEntitySupport getMarkedEntitySupport() { return marks; }

    public void tick(Ref<EntityStore> ref, double dt, ComponentAccessor<EntityStore> ecs) {
        if (active == null) return;
        active.postReadPosition(ref, ecs);
        steering.clear();
        if (bodyMotion != null && !bodyMotion.computeSteering(ref, support, sense(marks.getMarkedEntityRef("Owner"), ecs), dt, steering, ecs)) {
            steering.clear();
        }
        // The body motion may have switched the active controller.
        active.steer(ref, this, steering, dt, ecs);
    }

    private static InfoProvider sense(@Nullable Ref<EntityStore> target, ComponentAccessor<EntityStore> ecs) {
        TransformComponent transform = target == null || !target.isValid() ? null
                : ecs.getComponent(target, TransformComponent.getComponentType());
        Vector3d position = transform == null ? null : new Vector3d(transform.getPosition());
        IPositionProvider provider = new IPositionProvider() {
            @Override public boolean hasPosition() { return position != null; }
            @Override public Ref<EntityStore> getTarget() { return target; }
            @Override public double getX() { return position.x; }
            @Override public double getY() { return position.y; }
            @Override public double getZ() { return position.z; }
        };
        return new InfoProvider() {
            @Override public boolean hasPosition() { return position != null; }
            @Override public IPositionProvider getPositionProvider() { return provider; }
        };
    }
}
