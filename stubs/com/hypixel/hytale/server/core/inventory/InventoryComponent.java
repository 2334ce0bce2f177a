// Stand-in for the game server: a player's inventory, reduced to the item in hand.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

public final class InventoryComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, InventoryComponent> TYPE =
            new ComponentType<>(InventoryComponent.class, "Inventory", null);
    @Nullable private ItemStack itemInHand;

    public static ComponentType<EntityStore, InventoryComponent> getComponentType() { return TYPE; }

    public void setItemInHand(@Nullable ItemStack item) { itemInHand = item; }

    @Nullable
    public static ItemStack getItemInHand(ComponentAccessor<EntityStore> ecs, Ref<EntityStore> ref) {
        InventoryComponent inventory = ecs.getComponent(ref, TYPE);
        return inventory == null ? null : inventory.itemInHand;
    }
}
