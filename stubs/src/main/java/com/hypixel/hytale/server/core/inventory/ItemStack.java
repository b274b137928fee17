// Stand-in for the Hytale server: an amount of one item.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.server.core.asset.type.item.config.Item;

import javax.annotation.Nullable;

/** Immutable. */
public final class ItemStack {

    private final String itemId;
    private final int quantity;

    public ItemStack(String itemId, int quantity) {
        this.itemId = itemId;
        this.quantity = quantity;
    }

    public String getItemId() {
        return itemId;
    }

    public int getQuantity() {
        return quantity;
    }

    /** The item asset, or null if none is registered under the id. */
    @Nullable
    public Item getItem() {
        return Item.getAssetMap().getAsset(itemId);
    }

    @Override
    public String toString() {
        return quantity + "x " + itemId;
    }
}
