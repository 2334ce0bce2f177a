// Stand-in for the game server: a stack of one item.
package com.hypixel.hytale.server.core.inventory;

public final class ItemStack {
    private final String itemId;
    private final int quantity;

    public ItemStack(String itemId, int quantity) {
        this.itemId = itemId;
        this.quantity = quantity;
    }

    public String getItemId() { return itemId; }

    public boolean isEmpty() { return itemId == null || quantity <= 0; }
}
