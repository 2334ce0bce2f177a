// Stand-in for the game server: a world of integer block cells (air, solid or water) and its
// entity store, ticked at a real 20 Hz. A tick runs the NPC roles, then every registered system
// over the entities its query matches, then applies the command buffer and any Teleport.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.blackboard.Blackboard;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

import org.joml.Vector3d;

public final class World {
    public enum Block { AIR, SOLID, WATER }

    public static final float TICK_SECONDS = 0.05f;
    private final Map<Long, Block> blocks = new HashMap<>();
    private final Store<EntityStore> store = new Store<>(new EntityStore(this));

    public World() { store.putResource(Blackboard.getResourceType(), new Blackboard()); }

    public Store<EntityStore> getStore() { return store; }

    private static long key(int x, int y, int z) {
        return ((long) (x & 0x1FFFFF) << 42) | ((long) (y & 0x1FFFFF) << 21) | (z & 0x1FFFFF);
    }

    public Block getBlock(int x, int y, int z) { return blocks.getOrDefault(key(x, y, z), Block.AIR); }

    /** Sets every cell of the inclusive range. */
    public void fill(int x0, int y0, int z0, int x1, int y1, int z1, Block block) {
        for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++)
            for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++)
                for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++) {
                    if (block == Block.AIR) blocks.remove(key(x, y, z));
                    else blocks.put(key(x, y, z), block);
                }
    }

    /** True when the box at the position overlaps no solid cell. */
    public boolean isFree(Box box, Vector3d position) {
        double x0 = position.x + box.min.x, y0 = position.y + box.min.y, z0 = position.z + box.min.z;
        double x1 = position.x + box.max.x, y1 = position.y + box.max.y, z1 = position.z + box.max.z;
        if (!Double.isFinite(x0 + y0 + z0 + x1 + y1 + z1)) return false;
        for (int x = (int) Math.floor(x0); x < x1; x++)
            for (int y = (int) Math.floor(y0); y < y1; y++)
                for (int z = (int) Math.floor(z0); z < z1; z++)
                    if (getBlock(x, y, z) == Block.SOLID) return false;
        return true;
    }

    public void tick(float dt) {
        CommandBuffer<EntityStore> buffer = new CommandBuffer<>(store);
        for (Ref<EntityStore> ref : store.getRefs()) {
            NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
            if (ref.isValid() && npc != null && npc.getRole() != null) npc.getRole().tick(ref, dt, buffer);
        }
        for (EntityTickingSystem<EntityStore> system : EntityStore.REGISTRY.getSystems()) {
            List<Ref<EntityStore>> rows = store.getRefs().stream().filter(ref -> system.getQuery().test(store, ref)).toList();
            ArchetypeChunk<EntityStore> chunk = new ArchetypeChunk<>(store, rows);
            for (int i = 0; i < chunk.size(); i++) system.tick(dt, i, chunk, store, buffer);
        }
        buffer.apply();
        for (Ref<EntityStore> ref : store.getRefs()) {
            Teleport teleport = store.getComponent(ref, Teleport.getComponentType());
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            if (teleport == null) continue;
            if (transform != null) {
                transform.getPosition().set(teleport.getPosition());
                transform.setRotation(teleport.getRotation());
            }
            store.removeComponent(ref, Teleport.getComponentType());
        }
    }

    /** Ticks for the given real seconds at 20 Hz, running beforeTick ahead of each tick. */
    public void run(double seconds, Runnable beforeTick) {
        long period = (long) (TICK_SECONDS * 1e9);
        long next = System.nanoTime();
        for (long i = Math.round(seconds / TICK_SECONDS); i > 0; i--) {
            beforeTick.run();
            tick(TICK_SECONDS);
            next += period;
            long wait = next - System.nanoTime();
            if (wait > 0) LockSupport.parkNanos(wait);
        }
    }
}
