// Stand-in for the Hytale server: crafting events raised on the crafting entity.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;

public final class CraftRecipeEvent {

    private CraftRecipeEvent() {
    }

    /** Raised before the recipe is crafted. */
    public static final class Pre extends CancellableEvent {

        private final CraftingRecipe craftedRecipe;

        public Pre(CraftingRecipe craftedRecipe) {
            this.craftedRecipe = craftedRecipe;
        }

        public CraftingRecipe getCraftedRecipe() {
            return craftedRecipe;
        }
    }
}
