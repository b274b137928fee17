/*
 * Handles the unmerge subcommand, also reachable as unlink. It resolves the plot through
 * PlotCommand.currentOwned, refuses plots that have no merge group, and otherwise passes the plot
 * to the plugin's unmergeGroup. It then tells the player that the borders are being rebuilt.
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

/** /plot unmerge (alias /plot unlink) - splits the plot's merge group. */
class PlotUnmergeCommand extends OpenPlayerCommand {

    private final FenmenexPlotWorld plugin;

    PlotUnmergeCommand(FenmenexPlotWorld plugin) {
        super("unmerge", "Split a merged plot back into separate plots");
        this.plugin = plugin;
        addAliases("unlink");
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, @Nonnull World world) {
        PlotData plot = PlotCommand.currentOwned(plugin, ctx, store, ref, world, player);
        // A null plot ends the command here, and this method sends nothing further in that case.
        if (plot == null) {
            return;
        }
        // Null and blank (empty or whitespace-only) merge group values both count as unmerged, so
        // unmergeGroup is only reached with a non-blank group.
        if (plot.mergeGroup == null || plot.mergeGroup.isBlank()) {
            ctx.sendMessage(Message.raw("This plot isn't merged."));
            return;
        }
        plugin.unmergeGroup(plot);
        // Unmerging rebuilds the borders, reverting the whole group to default styles.
        ctx.sendMessage(Message.raw(
                "Unmerged - the walls and roads are being rebuilt (props left on them are removed). "
                        + "Note: wall & underground styles were reset to the default look."));
    }
}
