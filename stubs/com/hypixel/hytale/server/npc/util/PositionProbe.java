// Stand-in for the game server: what the stand-in's position probes share. It looks at the cells
// around an entity's box: solid ground right under it, water at a depth above its feet, and the
// water level (the y of the top water cell of the column, below 0 when none).
package com.hypixel.hytale.server.npc.util;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

abstract class PositionProbe {
    private boolean inWater;
    private boolean onSolid;
    private int waterLevel = -1;

    boolean probe(Box box, Vector3d position, double depth, ComponentAccessor<EntityStore> ecs) {
        World world = ecs.getExternalData().getWorld();
        int x = (int) Math.floor(position.x), z = (int) Math.floor(position.z);
        inWater = world.getBlock(x, (int) Math.floor(position.y + depth), z) == World.Block.WATER;
        onSolid = !world.isFree(box, new Vector3d(position.x, position.y - 0.05, position.z));
        waterLevel = -1;
        for (int y = (int) Math.floor(position.y + box.max.y); y >= (int) Math.floor(position.y) - 1; y--) {
            if (world.getBlock(x, y, z) != World.Block.WATER) continue;
            while (world.getBlock(x, y + 1, z) == World.Block.WATER) y++;
            waterLevel = y;
            break;
        }
        return true;
    }

    public boolean isInWater() { return inWater; }

    public boolean isOnSolid() { return onSolid; }

    public int getWaterLevel() { return waterLevel; }
}
