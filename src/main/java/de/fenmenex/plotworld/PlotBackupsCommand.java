/*
 * Lists, for an OP, the saved copies covering the plot cell under their feet, whether that cell is
 * claimed or not. PlotCommand.cellUnderFeet gives the cell as a [px, pz] pair. The listing uses
 * the same snapshot query, 1-based numbering and 12-line cap as the list subcommand of
 * /plotbackup, so the numbers shown match the ones restore selects by.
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
 * {@code /plot backups} - OP only: the saved copies of the plot cell under your feet, newest
 * first, with the number to restore by.
 */
class PlotBackupsCommand extends OpenPlayerCommand {

    private final FenmenexPlotWorld plugin;

    PlotBackupsCommand(FenmenexPlotWorld plugin) {
        super("backups", "(OP) List the saved copies of the plot you stand on");
        this.plugin = plugin;
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, @Nonnull World world) {
        // Checked before the position lookup, so a non-OP gets only this message.
        if (!plugin.isOp(player.getUuid())) {
            context.sendMessage(Message.raw("This is an OP-only command."));
            return;
        }
        // the plot cell under your feet, claimed or not.
        int[] under = PlotCommand.cellUnderFeet(plugin, context, store, ref, world);
        // A null cell ends the command here without a message of its own, so any explanation has
        // to come from cellUnderFeet.
        if (under == null) {
            return;
        }
        // under[0] is the plot x index and under[1] the plot z index, as the messages below print
        // them.
        List<Object[]> copies = plugin.snapshots().copiesCovering(under[0], under[1]);
        if (copies.isEmpty()) {
            context.sendMessage(Message.raw("No saved copies of plot (" + under[0] + ","
                    + under[1] + ")."));
            return;
        }
        context.sendMessage(Message.raw("Saved copies of plot (" + under[0] + "," + under[1]
                + "), newest first - restore one with /plot restore <number>:"));
        // shown starts at 1 and is the number printed for each copy. With 20 copies, 12 lines are
        // printed, then "... and 8 older".
        int shown = 0;
        for (Object[] hit : copies) {
            if (++shown > 12) { // at most 12 in chat, the rest is counted.
                context.sendMessage(Message.raw("... and " + (copies.size() - 12) + " older"));
                break;
            }
            context.sendMessage(Message.raw(
                    PlotSnapshotService.describe(shown, (PlotSnapshot.Index.Entry) hit[1])));
        }
    }
}
