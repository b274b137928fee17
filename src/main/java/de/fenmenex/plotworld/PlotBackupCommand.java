/*
 * Lets an OP player back up the plot under them from in game. The OP check comes first, then
 * PlotCommand.currentClaimed finds the claimed plot, and mergeGroup widens it to its whole merge.
 * The plots, their shared bounding box and their members are then handed to the snapshot service
 * as a manual capture, and the capture's messages are passed back to the player.
 */
package de.fenmenex.plotworld;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * {@code /plot backup} - OP only: saves a copy of the claimed plot you stand on (the whole merge,
 * if it is merged).
 */
class PlotBackupCommand extends OpenPlayerCommand {

    private final FenmenexPlotWorld plugin;

    PlotBackupCommand(FenmenexPlotWorld plugin) {
        super("backup", "(OP) Save a copy of the plot you stand on now");
        this.plugin = plugin;
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, @Nonnull World world) {
        // Checked before any plot lookup, so a non-OP gets only this message and nothing about the
        // plot.
        if (!plugin.isOp(player.getUuid())) {
            context.sendMessage(Message.raw("This is an OP-only command."));
            return;
        }
        PlotData under = PlotCommand.currentClaimed(plugin, context, store, ref, world);
        // A null result ends the command with no message from here, so any explanation has to come
        // from currentClaimed.
        if (under == null) {
            return;
        }
        // a merge is backed up as one.
        List<PlotData> parts = plugin.store().mergeGroup(under);
        int plotCount = parts.size();
        // Example: a merge of 3 plots gives "this merge (3 plots)", and a single plot at cell
        // (2,-1) gives "plot (2,-1)".
        String scope = plotCount > 1 ? "this merge (" + plotCount + " plots)"
                : "plot (" + under.px + "," + under.pz + ")";
        context.sendMessage(Message.raw("Saving a copy of " + scope + "..."));
        // The copy, bounding box and member set are all built from the same parts list. Each
        // status text from the capture loses a leading "backup: " (the pattern is anchored), so
        // "backup: saved" reaches the player as "saved".
        plugin.snapshots().capture(world, PlotSnapshot.copyPlots(parts), plugin.groupBBox(parts),
                plugin.membersOf(parts), PlotSnapshot.R_MANUAL, null,
                message -> player.sendMessage(Message.raw(message.replaceFirst("^backup: ", ""))));
    }
}
