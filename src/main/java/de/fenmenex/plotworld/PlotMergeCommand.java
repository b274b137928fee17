/*
 * Handles /plot merge: PlotCommand.currentOwned resolves the owned plot the player is on, and the
 * text from doMerge is sent back. The management page's Merge button makes the same call.
 */
package de.fenmenex.plotworld;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/** {@code /plot merge} - merges the current owned plot with your adjacent plots. */
class PlotMergeCommand extends OpenPlayerCommand {
    private final FenmenexPlotWorld plugin;

    PlotMergeCommand(FenmenexPlotWorld plugin) {
        super("merge", "Merge this plot with your adjacent plots");
        this.plugin = plugin;
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef pref, @Nonnull World world) {
        PlotData p = PlotCommand.currentOwned(plugin, ctx, store, ref, world, pref);
        // A null means there is no owned plot here, so nothing else happens.
        if (p == null) return;
        ctx.sendMessage(Message.raw(plugin.doMerge(store, ref, pref, p)));
    }
}
