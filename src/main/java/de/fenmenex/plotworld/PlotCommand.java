/*
 * Defines the root plot command, which attaches one instance of each sub-command and opens the
 * main page when run bare. It also holds static lookups used by the sub-commands, and each of them
 * tells the caller what went wrong and returns null, so a sub-command only has to return on null.
 * currentOwned builds on currentClaimed, and both rely on plugin.currentPlotCoords. cellUnderFeet
 * adds a world-name check first.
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
 * {@code /plot} - bare opens the in-game page; {@code claim/auto/home/list} run the claiming flow,
 * {@code info/visit} look around, {@code trust/untrust/ban/unban} manage access, {@code clear/delete}
 * wipe or release your plot, and {@code backups/restore/backup} use the backups.
 */
class PlotCommand extends OpenPlayerCommand {

    /**
     * Every sub-command receives this same plugin instance and is built once when the command is
     * created.
     */
    PlotCommand(FenmenexPlotWorld plugin) {
        super("plot", "Open the plot menu (or use a sub-command)");
        addSubCommand(new PlotClaimCommand(plugin));
        addSubCommand(new PlotAutoCommand(plugin));
        addSubCommand(new PlotHomeCommand(plugin));
        addSubCommand(new PlotListCommand(plugin));
        addSubCommand(new PlotInfoCommand(plugin));
        addSubCommand(new PlotVisitCommand(plugin));
        addSubCommand(new PlotTrustCommand(plugin));
        addSubCommand(new PlotUntrustCommand(plugin));
        addSubCommand(new PlotBanCommand(plugin));
        addSubCommand(new PlotUnbanCommand(plugin));
        addSubCommand(new PlotClearCommand(plugin));
        addSubCommand(new PlotDeleteCommand(plugin));
        addSubCommand(new PlotBackupsCommand(plugin));
        addSubCommand(new PlotRestoreCommand(plugin));
        addSubCommand(new PlotBackupCommand(plugin));
        addSubCommand(new PlotSetSpawnCommand(plugin));
        addSubCommand(new PlotMergeCommand(plugin));
        addSubCommand(new PlotUnmergeCommand(plugin));
        addSubCommand(new PlotWeatherCommand(plugin));
        addSubCommand(new PlotTimeCommand(plugin));
        addSubCommand(new PlotPublicCommand(plugin));
        addSubCommand(new PlotStyleCommand(plugin));
        addSubCommand(new PlotGiveCommand(plugin));
        addSubCommand(new PlotTransferCommand(plugin));
        addSubCommand(new PlotLetterTestCommand(plugin));
        addSubCommand(new PlotHelpCommand(plugin));
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // No arguments are read; this only opens the main page for the calling player.
        PlotPageUtil.openPage(ref, store, new PlotMainPage(playerRef));
    }

    // ============================================================== helpers shared by the sub-commands

    /** Returns the claimed plot the player is standing on, or messages and returns null. */
    static PlotData currentClaimed(FenmenexPlotWorld plugin, CommandContext ctx, Store<EntityStore> store,
                                   Ref<EntityStore> ref, World world) {
        // A null result means the position is not on a plot cell, which the message describes as
        // being on a road.
        int[] c = plugin.currentPlotCoords(world, store, ref);
        if (c == null) { ctx.sendMessage(Message.raw("Stand on a plot (not a road) first.")); return null; }
        // Unclaimed cells have no entry in the store, so null here means the cell is free.
        PlotData p = plugin.store().get(c[0], c[1]);
        if (p == null) { ctx.sendMessage(Message.raw("This plot is not claimed.")); return null; }
        return p;
    }

    /** Cell under the player as {@code [px, pz]} (claimed or not), messaging and returning null off-plot. */
    static int[] cellUnderFeet(FenmenexPlotWorld plugin, CommandContext ctx, Store<EntityStore> store,
                               Ref<EntityStore> ref, World world) {
        // Unlike currentClaimed, the world name is checked first, so a caller outside the plot
        // world gets a message naming the world instead of the on-plot hint.
        if (world == null || !world.getName().equals(plugin.plotWorldName())) {
            ctx.sendMessage(Message.raw("Use this inside the plot world (/plotworld)."));
            return null;
        }
        int[] c = plugin.currentPlotCoords(world, store, ref);
        if (c == null) { ctx.sendMessage(Message.raw("Stand on a plot (not a road) first.")); return null; }
        return c;
    }

    /** Returns the claimed plot the player is standing on, requiring ownership (or OP). */
    static PlotData currentOwned(FenmenexPlotWorld plugin, CommandContext ctx, Store<EntityStore> store,
                                 Ref<EntityStore> ref, World world, PlayerRef playerRef) {
        // Messages for a missing or unclaimed plot come from currentClaimed, so this method only
        // adds the ownership refusal.
        PlotData p = currentClaimed(plugin, ctx, store, ref, world);
        if (p == null) return null;
        // The owner check compares the UUID in string form; operators pass, and the refusal names
        // the recorded owner.
        if (!p.isOwner(playerRef.getUuid().toString()) && !plugin.isOp(playerRef.getUuid())) {
            ctx.sendMessage(Message.raw("This isn't your plot (owner: " + p.ownerName + ")."));
            return null;
        }
        return p;
    }
}
