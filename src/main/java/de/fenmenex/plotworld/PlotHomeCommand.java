/*
 * Teleports the caller to one of their own plots, picked by a 1-based number that matches the
 * numbering /plot list prints for the same ownedBy result. The owner list is fetched first and the
 * number is range-checked against it. Only then does the plugin teleport to the plot's grid
 * coordinates px, pz.
 */
package de.fenmenex.plotworld;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.DefaultArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;

/** /plot home [n] - teleport to one of your plots (n = position in /plot list, default 1). */
class PlotHomeCommand extends OpenPlayerCommand {
    private final FenmenexPlotWorld plugin;
    private final DefaultArg<Integer> indexArg;

    PlotHomeCommand(FenmenexPlotWorld plugin) {
        super("home", "Go to one of your plots (/plot home [number] - see /plot list)");
        this.plugin = plugin;
        // Optional integer argument that falls back to 1, so a bare /plot home goes to the first
        // plot in the list.
        this.indexArg = withDefaultArg("number", "Plot number from /plot list (default 1)", ArgTypes.INTEGER, 1, "1");
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                                    @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        List<PlotData> mine = plugin.store().ownedBy(playerRef.getUuid().toString());
        if (mine.isEmpty()) { ctx.sendMessage(Message.raw("You don't own a plot yet. Use /plot auto.")); return; }
        int n = indexArg.get(ctx);
        // Rejects 0, negatives and numbers past the end before list access. For example, with 3
        // plots, /plot home 4 prints the valid range 1..3 instead of failing on get.
        if (n < 1 || n > mine.size()) {
            ctx.sendMessage(Message.raw("You have " + mine.size() + " plot(s). Use /plot home 1.." + mine.size() + " (see /plot list)."));
            return;
        }
        // Converts the player's 1-based number to the 0-based list index, so number 2 reads
        // element 1.
        PlotData p = mine.get(n - 1);
        plugin.teleportToPlot(store, ref, world, p.px, p.pz);
        ctx.sendMessage(Message.raw("Teleporting to your plot #" + n + " (" + p.px + "," + p.pz + ")."));
    }
}
