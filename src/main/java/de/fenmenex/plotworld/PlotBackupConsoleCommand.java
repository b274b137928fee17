/*
 * Runs the /plotbackup command tree for the console and for OP players. The parent only registers
 * the list, save and restore subcommands. Each subcommand first runs the shared allowed check and
 * then reads the plot cell indices from its arguments. list and restore both number the result of
 * copiesCovering(px, pz) from 1, so a number printed by list selects the same entry in restore
 * while the set of copies stays the same. save and restore also need the plot world loaded, and
 * restore does its work inside the callback of the snapshot load.
 */
package de.fenmenex.plotworld;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.arguments.system.DefaultArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * {@code /plotbackup} - plot backups as a console command, also usable by OPs in game.
 *
 * <p>Three subcommands: {@code list} (copy numbers), {@code save} (a copy of the whole
 * merge right now), {@code restore} (put one back). The plot is named by coordinates, not
 * by sender position - console commands come without an entity.
 */
class PlotBackupConsoleCommand extends OpenCommandBase {

    /**
     * Registered once here, so the subcommand names become the words that follow /plotbackup.
     */
    PlotBackupConsoleCommand(FenmenexPlotWorld plugin) {
        super("plotbackup", "(OP/console) Plot backups by plot cell: list | save | restore");
        addSubCommand(new ListCmd(plugin));
        addSubCommand(new SaveCmd(plugin));
        addSubCommand(new RestoreCmd(plugin));
    }

    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        // a bare "/plotbackup" only prints the usage.
        context.sendMessage(Message.raw(
                "Usage: /plotbackup list <px> <pz> | save <px> <pz> | restore <px> <pz> <number>"
                        + " [--force=true]"));
    }

    /** Non-player senders always pass; players only if they are OP. */
    static boolean allowed(FenmenexPlotWorld plugin, CommandContext context) {
        if (!context.isPlayer()) {
            return true; // server console.
        }
        // A player sender with no UUID falls through to the denial, the same as a non-OP. The
        // message is sent here, so callers simply return on false.
        CommandSender sender = context.sender();
        if (sender != null && sender.getUuid() != null && plugin.isOp(sender.getUuid())) {
            return true;
        }
        context.sendMessage(Message.raw("This is an OP-only command."));
        return false;
    }

    /** The plot world, or null (with a message) if it is not loaded. */
    static World plotWorld(FenmenexPlotWorld plugin, CommandContext context) {
        // Looked up by name on every call. Callers stop on null, so the message sent here is the
        // only feedback the sender gets.
        World world = Universe.get().getWorld(plugin.plotWorldName());
        if (world == null) {
            context.sendMessage(Message.raw("The plot world is not loaded right now."));
        }
        return world;
    }

    /** list <px> <pz>: the copies covering this plot, newest first. */
    static class ListCmd extends OpenCommandBase {

        private final FenmenexPlotWorld plugin;
        private final RequiredArg<Integer> pxArg;
        private final RequiredArg<Integer> pzArg;

        ListCmd(FenmenexPlotWorld plugin) {
            super("list", "List the saved copies of plot (px,pz)");
            this.plugin = plugin;
            this.pxArg = withRequiredArg("px", "Plot x index", ArgTypes.INTEGER);
            this.pzArg = withRequiredArg("pz", "Plot z index", ArgTypes.INTEGER);
        }

        @Override
        protected void executeSync(@Nonnull CommandContext context) {
            if (!PlotBackupConsoleCommand.allowed(plugin, context)) {
                return;
            }
            int px = pxArg.get(context);
            int pz = pzArg.get(context);
            // Each hit is a pair: element 0 is the string that restore passes to fileOf, and
            // element 1 is the index entry that describe formats.
            List<Object[]> copies = plugin.snapshots().copiesCovering(px, pz);
            if (copies.isEmpty()) {
                context.sendMessage(Message.raw("No saved copies of plot (" + px + "," + pz + ")."));
                return;
            }
            context.sendMessage(Message.raw("Saved copies of plot (" + px + "," + pz
                    + "), newest first:"));
            // shown counts from 1 and is also the copy number printed for each line. Example with
            // 15 copies: entries 1 to 12 are printed, then the 13th pass prints "... and 3 older"
            // and stops the loop.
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

    /** save <px> <pz>: saves a copy of the claimed plot (the whole merge, if merged). */
    static class SaveCmd extends OpenCommandBase {

        private final FenmenexPlotWorld plugin;
        private final RequiredArg<Integer> pxArg;
        private final RequiredArg<Integer> pzArg;

        SaveCmd(FenmenexPlotWorld plugin) {
            super("save", "Save a copy of plot (px,pz) now");
            this.plugin = plugin;
            this.pxArg = withRequiredArg("px", "Plot x index", ArgTypes.INTEGER);
            this.pzArg = withRequiredArg("pz", "Plot z index", ArgTypes.INTEGER);
        }

        @Override
        protected void executeSync(@Nonnull CommandContext context) {
            if (!PlotBackupConsoleCommand.allowed(plugin, context)) {
                return;
            }
            int px = pxArg.get(context);
            int pz = pzArg.get(context);
            // A null from store().get is reported as an unclaimed cell, and the command stops
            // before the world lookup. This means an unclaimed cell is still reported while the
            // plot world is unloaded.
            PlotData plot = plugin.store().get(px, pz);
            if (plot == null) {
                context.sendMessage(Message.raw("Plot (" + px + "," + pz + ") is not claimed."));
                return;
            }
            World world = PlotBackupConsoleCommand.plotWorld(plugin, context);
            if (world == null) {
                return;
            }
            // Naming any one cell of a merge saves every plot in it, because the copy, bounding
            // box and members all come from this list.
            List<PlotData> parts = plugin.store().mergeGroup(plot);
            String scope = parts.size() > 1 ? "the merge (" + parts.size() + " plots)"
                    : "plot (" + px + "," + pz + ")";
            context.sendMessage(Message.raw("Saving a copy of " + scope + "..."));
            // The same capture as /plot backup, but progress goes back through the command
            // context, so it also reaches a console sender. The leading "backup: " is removed the
            // same way.
            plugin.snapshots().capture(world, PlotSnapshot.copyPlots(parts),
                    plugin.groupBBox(parts), plugin.membersOf(parts), PlotSnapshot.R_MANUAL, null,
                    message -> context.sendMessage(
                            Message.raw(message.replaceFirst("^backup: ", ""))));
        }
    }

    /** restore <px> <pz> <number> [--force=true]: puts a listed copy back
     * (see {@link PlotSnapshotService#restore}). */
    static class RestoreCmd extends OpenCommandBase {

        private final FenmenexPlotWorld plugin;
        private final RequiredArg<Integer> pxArg;
        private final RequiredArg<Integer> pzArg;
        private final RequiredArg<Integer> numberArg;
        /**
         * Defaults to false when the flag is left out, so cells that now belong to someone else
         * are only overwritten on request.
         */
        private final DefaultArg<Boolean> forceArg;

        RestoreCmd(FenmenexPlotWorld plugin) {
            super("restore", "Put saved copy <number> of plot (px,pz) back");
            this.plugin = plugin;
            this.pxArg = withRequiredArg("px", "Plot x index", ArgTypes.INTEGER);
            this.pzArg = withRequiredArg("pz", "Plot z index", ArgTypes.INTEGER);
            this.numberArg = withRequiredArg("number", "Copy number from list (1 = newest)",
                    ArgTypes.INTEGER);
            this.forceArg = withDefaultArg("force",
                    "true = also overwrite cells that now belong to someone else",
                    ArgTypes.BOOLEAN, false, "false");
        }

        @Override
        protected void executeSync(@Nonnull CommandContext context) {
            if (!PlotBackupConsoleCommand.allowed(plugin, context)) {
                return;
            }
            int px = pxArg.get(context);
            int pz = pzArg.get(context);
            Integer number = numberArg.get(context);
            // Boolean.TRUE.equals turns a null argument value into false instead of failing on
            // unboxing.
            boolean force = Boolean.TRUE.equals(forceArg.get(context));
            List<Object[]> copies = plugin.snapshots().copiesCovering(px, pz);
            if (copies.isEmpty()) {
                context.sendMessage(Message.raw("No saved copies of plot (" + px + "," + pz + ")."));
                return;
            }
            // number is 1-based, as list prints it. With 5 copies, 0 and 6 are rejected and 3
            // selects index 2. The bound is the full list, including the copies that list only
            // counts past the first 12.
            if (number == null || number < 1 || number > copies.size()) {
                context.sendMessage(Message.raw("Pick a copy number between 1 and "
                        + copies.size() + "."));
                return;
            }
            // The world is looked up only after the number is valid, so a bad number is reported
            // even while the plot world is unloaded.
            World world = PlotBackupConsoleCommand.plotWorld(plugin, context);
            if (world == null) {
                return;
            }
            Object[] hit = copies.get(number - 1);
            PlotSnapshot.Index.Entry entry = (PlotSnapshot.Index.Entry) hit[1];
            context.sendMessage(Message.raw("Loading copy " + number + " ("
                    + PlotSnapshot.formatTime(entry.time) + ", " + entry.reason + ")..."));
            // fileOf builds the file from the hit's string and its entry. load passes the read
            // snapshot to the callback, and a null snapshot is reported as unreadable.
            plugin.snapshots().load(world, plugin.snapshots().fileOf((String) hit[0], entry), snap -> {
                if (snap == null) {
                    context.sendMessage(Message.raw("Could not read that copy."));
                    return;
                }
                // restore returns null when it goes ahead, or else a refusal text that replaces
                // the "Restoring" line. Its own progress lines arrive through the consumer given
                // here.
                String denial = plugin.snapshots().restore(world, snap, force,
                        line -> context.sendMessage(Message.raw(line)));
                context.sendMessage(Message.raw(denial != null ? denial
                        : "Restoring " + snap.plots.size() + " plot(s) for "
                        + snap.ownerName() + "..."));
            });
        }
    }
}
