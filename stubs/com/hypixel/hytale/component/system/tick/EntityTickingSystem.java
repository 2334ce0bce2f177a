// Stand-in for the game server: a system ticked once per matching entity every server tick.
package com.hypixel.hytale.component.system.tick;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;

public abstract class EntityTickingSystem<E> {
    public abstract Query<E> getQuery();

    public abstract void tick(float dt, int index, ArchetypeChunk<E> chunk, Store<E> store, CommandBuffer<E> commandBuffer);
}
