// Stand-in for the game server: the NPC module. It keeps the core component types registered by
// name and spawns an NPC from a role document:
// {"Name": ..., "MotionControllers": [{"Type": ..., settings}], "BodyMotion": {"Type": ..., settings}}
package com.hypixel.hytale.server.npc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.entity.component.BoundingBox;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.asset.builder.Builder;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.corecomponents.BodyMotionBase;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.movement.controllers.MotionController;
import com.hypixel.hytale.server.npc.role.Role;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.joml.Vector3d;

public final class NPCPlugin {
    private static final NPCPlugin INSTANCE = new NPCPlugin();
    private final Map<String, Supplier<? extends Builder<?>>> coreComponentTypes = new ConcurrentHashMap<>();

    private NPCPlugin() {}

    public static NPCPlugin get() { return INSTANCE; }

    public void registerCoreComponentType(String name, Supplier<? extends Builder<?>> builder) {
        coreComponentTypes.put(name, builder);
    }

    @Nullable public Supplier<? extends Builder<?>> getCoreComponentType(String name) { return coreComponentTypes.get(name); }

    public Ref<EntityStore> spawnNPC(World world, JsonObject role, Vector3d position) {
        List<MotionController> controllers = new ArrayList<>();
        for (JsonElement part : role.getAsJsonArray("MotionControllers")) controllers.add(build(part, MotionController.class));
        if (controllers.isEmpty()) throw new IllegalArgumentException("A role needs a motion controller");
        BodyMotionBase body = role.has("BodyMotion") ? build(role.get("BodyMotion"), BodyMotionBase.class) : null;
        Store<EntityStore> store = world.getStore();
        Ref<EntityStore> ref = store.addEntity();
        store.addComponent(ref, TransformComponent.getComponentType(), new TransformComponent(position));
        store.addComponent(ref, BoundingBox.getComponentType(), new BoundingBox(controllers.get(0).getCollisionBoundingBox()));
        store.addComponent(ref, NPCEntity.getComponentType(), new NPCEntity(role.get("Name").getAsString(), new Role(controllers, body)));
        controllers.forEach(MotionController::spawned);
        return ref;
    }

    private <T> T build(JsonElement part, Class<T> category) {
        String type = part.getAsJsonObject().get("Type").getAsString();
        Supplier<? extends Builder<?>> supplier = coreComponentTypes.get(type);
        if (supplier == null) throw new IllegalArgumentException("No component type is registered as " + type);
        Builder<?> builder = supplier.get();
        if (builder.category() != category) throw new IllegalArgumentException(type + " is not a " + category.getSimpleName());
        return category.cast(builder.readConfig(part).build(new BuilderSupport()));
    }
}
