/*
 * Teleports the caller to one plot of a named player, chosen by a 1-based number. It fetches that
 * player's plots from plotsOfPlayer and picks a display name. It then checks the number against
 * the list size and the caller's ban status before calling teleportToPlot with the plot's px and
 * pz.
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

/** /plot visit <player> [number] */
class PlotVisitCommand extends OpenPlayerCommand {

    private final FenmenexPlotWorld plugin;
    private final RequiredArg<String> nameArg;
    private final DefaultArg<Integer> indexArg;

    PlotVisitCommand(FenmenexPlotWorld plugin) {
        super("visit", "Visit a player's plot (/plot visit <player> [number])");
        this.plugin = plugin;
        this.nameArg = withRequiredArg("player", "Player name", ArgTypes.STRING);
        // The default of 1 makes /plot visit Name go to the first element of the plotsOfPlayer
        // list.
        this.indexArg = withDefaultArg("number", "Which of their plots (default 1)", ArgTypes.INTEGER, 1, "1");
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, @Nonnull World world) {
        String name = nameArg.get(ctx);
        int index = indexArg.get(ctx);

        List<PlotData> plots = plugin.plotsOfPlayer(name);
        if (plots.isEmpty()) {
            ctx.sendMessage(Message.raw("No plots found for '" + name + "'."));
            return;
        }
        // Clean display name - prefer the online player's real username, else the stored owner name.
        PlayerRef resolved = plugin.resolvePlayer(name);
        // Name fallback order is the online username from resolvePlayer, then the first plot's
        // ownerName, then the name as typed. For example, typing "steve" for an offline owner
        // stored as "Steve" shows "Steve".
        String display = resolved != null ? resolved.getUsername()
                : (plots.get(0).ownerName != null ? plots.get(0).ownerName : name);

        // The number is 1-based. With 3 plots, 1 to 3 are accepted and 0 or 4 produce the range
        // hint, and plots.get(index - 1) maps 1 to element 0.
        if (index < 1 || index > plots.size()) {
            ctx.sendMessage(Message.raw(display + " has " + plots.size()
                    + " plot(s). Use /plot visit " + name + " 1.." + plots.size() + "."));
            return;
        }
        PlotData plot = plots.get(index - 1);
        // The ban check uses the caller's UUID as a string, and players for whom isOp is true skip
        // it.
        if (plot.isBanned(player.getUuid().toString()) && !plugin.isOp(player.getUuid())) {
            ctx.sendMessage(Message.raw("You are banned from that plot."));
            return;
        }
        plugin.teleportToPlot(store, ref, world, plot.px, plot.pz);
        ctx.sendMessage(Message.raw("Visiting " + display + "'s plot #" + index
                + " (" + plot.px + "," + plot.pz + ")."));
    }
}
