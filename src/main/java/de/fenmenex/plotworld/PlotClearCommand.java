/*
 * Handles plot clear for the owner or an operator. PlotCommand.currentOwned finds the plot and
 * sends its own refusal, and on failure the command stops there. Creatures are removed first, then
 * clearPlotOrGroup wipes the plot or its merge group, and a summary message reports the
 * removed-animal count.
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

/**
 * Wipe your plot's interior and remove its animals. On a merged plot it clears the <em>whole</em>
 * merge group.
 */
class PlotClearCommand extends OpenPlayerCommand {

    private final FenmenexPlotWorld plugin;

    PlotClearCommand(FenmenexPlotWorld plugin) {
        super("clear", "Wipe this plot's interior and remove its animals");
        this.plugin = plugin;
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef, @Nonnull World world) {
        PlotData plot = PlotCommand.currentOwned(plugin, ctx, store, ref, world, playerRef);
        if (plot == null) return;
        // Computed before clearing; a null or blank mergeGroup counts as unmerged, and here the
        // flag only chooses the message wording.
        boolean group = plot.mergeGroup != null && !plot.mergeGroup.isBlank();
        // Remove animals before wiping the blocks they stand on. Mounts/pets are kept.
        int removed = plugin.removeCreaturesOnPlot(store, plot);
        // clearPlotOrGroup chooses between the single plot and the group itself; this command does
        // not pass the flag on.
        plugin.clearPlotOrGroup(plot);
        ctx.sendMessage(Message.raw((group
                ? "Clearing the whole merge" : "Clearing plot (" + plot.px + "," + plot.pz + ")")
                + " - removed " + removed + " animal(s) (mounts/pets kept); "
                + "props and decoration entities go with the blocks..."));
    }
}
