/*
 * An operator-only restore subcommand that writes a saved copy back over the plot cell the player
 * stands on. It lists the copies covering that cell, picks one by the 1-based number argument and
 * loads its file through a callback. Inside that callback it calls restore, passing the optional
 * force flag and relaying messages to the player.
 */
package de.fenmenex.plotworld;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.DefaultArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;

class PlotRestoreCommand extends OpenPlayerCommand {

    private final FenmenexPlotWorld plugin;
    private final RequiredArg<Integer> numberArg;
    private final DefaultArg<Boolean> forceArg;

    PlotRestoreCommand(FenmenexPlotWorld plugin) {
        super("restore", "(OP) Put a saved copy of the plot you stand on back");
        this.plugin = plugin;
        this.numberArg = withRequiredArg("number", "Copy number from /plot backups (1 = newest)", ArgTypes.INTEGER);
        // Defaults to false when the argument is left out.
        this.forceArg = withDefaultArg("force", "true = also overwrite cells that now belong to someone else", ArgTypes.BOOLEAN, false, "false");
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef pr, @Nonnull World world) {
        if (!plugin.isOp(pr.getUuid())) {
            ctx.sendMessage(Message.raw("This is an OP-only command."));
            return;
        }
        int[] cell = PlotCommand.cellUnderFeet(plugin, ctx, store, ref, world);
        if (cell == null) return;

        // Each element holds a String (later passed to fileOf) and an index entry; the order of
        // this list defines the copy numbers players type.
        List<Object[]> copies = plugin.snapshots().copiesCovering(cell[0], cell[1]);
        if (copies.isEmpty()) {
            ctx.sendMessage(Message.raw("No saved copies of plot (" + cell[0] + "," + cell[1] + ")."));
            return;
        }
        Integer number = numberArg.get(ctx);
        // Boolean.TRUE.equals turns a missing value into false.
        boolean force = Boolean.TRUE.equals(forceArg.get(ctx));
        // With three copies, 1 to 3 map to indexes 0 to 2, while 0 or 4 gets this message.
        if (number == null || number < 1 || number > copies.size()) {
            ctx.sendMessage(Message.raw("Pick a copy number between 1 and " + copies.size() + " (see /plot backups)."));
            return;
        }
        Object[] pick = copies.get(number - 1);
        PlotSnapshot.Index.Entry e = (PlotSnapshot.Index.Entry) pick[1];
        ctx.sendMessage(Message.raw("Loading copy " + number + " (" + PlotSnapshot.formatTime(e.time)
            + ", " + e.reason + ")..."));

        // The callback receives null when the file cannot be read. Messages inside it go to pr
        // rather than ctx.
        plugin.snapshots().load(world, plugin.snapshots().fileOf((String) pick[0], e), snapshot -> {
            if (snapshot == null) {
                pr.sendMessage(Message.raw("Could not read that copy."));
                return;
            }
            // Returns an error string, or null on success; the consumer relays later progress
            // messages from restore, such as the completion notice promised below.
            String err = plugin.snapshots().restore(world, snapshot, force,
                msg -> pr.sendMessage(Message.raw(msg)));
            if (err != null) {
                pr.sendMessage(Message.raw(err));
                return;
            }
            // One plot gives "1 plot", two give "2 plots".
            pr.sendMessage(Message.raw("Restoring " + snapshot.plots.size() + " plot"
                + (snapshot.plots.size() == 1 ? "" : "s") + " for " + snapshot.ownerName()
                + " - you'll get a message when it's done."));
        });
    }
}
