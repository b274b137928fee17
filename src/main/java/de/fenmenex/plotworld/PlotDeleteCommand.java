/*
 * Handles the delete subcommand as a two-step flow. It resolves the plot the player owns at the
 * current position through PlotCommand.currentOwned, then asks plugin.confirmDelete whether this
 * run is the confirming one; if it is not, only a warning is sent. On confirmation
 * plugin.deletePlot does the work, and its return value is reported as the number of unclaimed
 * plots.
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

/** /plot delete - unclaim an own plot. A merged plot gives up the whole merge.
    The command has to be run twice to confirm. */
class PlotDeleteCommand extends OpenPlayerCommand {

    private final FenmenexPlotWorld plugin;

    PlotDeleteCommand(FenmenexPlotWorld plugin) {
        super("delete", "Unclaim this plot");
        this.plugin = plugin;
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef pr, @Nonnull World world) {
        PlotData plot = PlotCommand.currentOwned(plugin, context, store, ref, world, pr);
        // A null result ends the command here, with no further message sent from this method.
        if (plot == null) return;
        // A null or blank mergeGroup counts as a single plot. This flag picks both the warning
        // text and the success text.
        boolean merged = plot.mergeGroup != null && !plot.mergeGroup.isBlank();
        if (!plugin.confirmDelete(pr.getUuid(), plot.key())) {
            context.sendMessage(Message.raw((merged
                    ? ("This gives up the WHOLE merge (" + plugin.store().mergeGroup(plot).size() + " plots)")
                    : ("This gives up plot (" + plot.px + "," + plot.pz + ")"))
                    + " and wipes every build on it. Run /plot delete again within 30 seconds to confirm."));
            return;
        }
        int n = plugin.deletePlot(plot);
        context.sendMessage(Message.raw(merged
                ? ("Merge given up - all " + n + " plots unclaimed, the area is reset.")
                : ("Plot (" + plot.px + "," + plot.pz + ") unclaimed.")));
    }
}
