/*
 * Listens for the pre-craft event and cancels any craft whose recipe outputs include the deed,
 * merge permit or style permit while the plugin reports that item's recipe toggle off. The three
 * toggles are read from the plugin on every event.
 */
package de.fenmenex.plotworld;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.event.events.ecs.CraftRecipeEvent;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Cancels crafting of the deed, merge permit or style permit via CraftRecipeEvent.Pre while the
 *  matching recipe toggle is off. */
class PlotCraftSystem extends EntityEventSystem<EntityStore, CraftRecipeEvent.Pre> {

    private final FenmenexPlotWorld plugin;

    public PlotCraftSystem(FenmenexPlotWorld plugin) {
        super(CraftRecipeEvent.Pre.class);
        this.plugin = plugin;
    }

    @Nullable public Query<EntityStore> getQuery() { return Archetype.empty(); }
    @Nonnull public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> cb, @Nonnull CraftRecipeEvent.Pre event) {
        // When all three toggles are on, nothing can be blocked, so the recipe is not inspected at
        // all.
        if (plugin.claimRecipeEnabled() && plugin.mergeRecipeEnabled() && plugin.styleRecipeEnabled()) return;
        try {
            CraftingRecipe recipe = event.getCraftedRecipe();
            if (recipe == null) return;
            MaterialQuantity[] outputs = recipe.getOutputs();
            if (outputs == null) return;
            for (MaterialQuantity output : outputs) {
                if (output == null) continue;
                // Every output is tested, so a recipe producing several items is cancelled if any
                // one of them is disabled. The first match cancels and returns.
                boolean blockedClaim = FenmenexPlotWorld.DEED_ID.equals(output.getItemId()) && !plugin.claimRecipeEnabled();
                boolean blockedMerge = FenmenexPlotWorld.MERGE_PERMIT_ID.equals(output.getItemId()) && !plugin.mergeRecipeEnabled();
                boolean blockedStyle = FenmenexPlotWorld.STYLE_PERMIT_ID.equals(output.getItemId()) && !plugin.styleRecipeEnabled();
                // For example, with only the merge recipe off, a recipe yielding the deed passes,
                // while one yielding the merge permit is cancelled.
                if (blockedClaim || blockedMerge || blockedStyle) {
                    event.setCancelled(true);  // the disabled item is uncraftable
                    // Any exception thrown inside the try leaves the event uncancelled, so that
                    // craft goes ahead.
                    return;
                }
            }
        } catch (Exception e) {
            // a fault on one craft event is ignored
        }
    }
}
