// Stand-in for the Hytale server: an item amount in a recipe.
package com.hypixel.hytale.server.core.inventory;

public class MaterialQuantity {

    private final String itemId;
    private final int quantity;

    public MaterialQuantity(String itemId, int quantity) {
        this.itemId = itemId;
        this.quantity = quantity;
    }

    public String getItemId() {
        return itemId;
    }

    public int getQuantity() {
        return quantity;
    }

    @Override
    public String toString() {
        return quantity + "x " + itemId;
    }
}
