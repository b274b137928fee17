// Stand-in for the Hytale server: a crafting recipe.
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.server.core.inventory.MaterialQuantity;

public class CraftingRecipe {

    private final MaterialQuantity[] outputs;

    public CraftingRecipe(MaterialQuantity... outputs) {
        this.outputs = outputs.clone();
    }

    public MaterialQuantity[] getOutputs() {
        return outputs.clone();
    }
}
