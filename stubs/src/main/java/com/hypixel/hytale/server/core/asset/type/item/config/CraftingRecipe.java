// Stand-in for the Hytale server: a crafting recipe.
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.server.core.inventory.MaterialQuantity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * What a craft takes (inputs), where (the bench id, or null for none) and what it makes (outputs).
 * Recipes registered with {@link #register} can be found by what they output.
 */
public class CraftingRecipe {

    private static final Map<String, CraftingRecipe> BY_OUTPUT = new ConcurrentHashMap<>();

    private final MaterialQuantity[] inputs;
    @Nullable
    private final String benchId;
    private final MaterialQuantity[] outputs;

    /** A recipe with no inputs and no bench. */
    public CraftingRecipe(MaterialQuantity... outputs) {
        this(new MaterialQuantity[0], null, outputs);
    }

    public CraftingRecipe(MaterialQuantity[] inputs, @Nullable String benchId, MaterialQuantity... outputs) {
        this.inputs = inputs.clone();
        this.benchId = benchId;
        this.outputs = outputs.clone();
    }

    /** Makes the recipe findable by each item it outputs; a later recipe for the same item replaces it. */
    public static void register(CraftingRecipe recipe) {
        for (MaterialQuantity output : recipe.outputs) BY_OUTPUT.put(output.getItemId(), recipe);
    }

    /** The registered recipe that outputs this item, or null if none does. */
    @Nullable
    public static CraftingRecipe forOutput(String itemId) {
        return itemId == null ? null : BY_OUTPUT.get(itemId);
    }

    public MaterialQuantity[] getInputs() {
        return inputs.clone();
    }

    /** The bench the recipe is crafted at (e.g. {@code Alchemybench}), or null for none. */
    @Nullable
    public String getBenchId() {
        return benchId;
    }

    public MaterialQuantity[] getOutputs() {
        return outputs.clone();
    }
}
