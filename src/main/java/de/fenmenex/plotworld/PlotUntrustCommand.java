/*
 * Handles the untrust subcommand. It resolves the plot via PlotCommand.currentOwned, passes the
 * plot and the typed name to the plugin's trustRemove, and sends back whatever string that call
 * returns, so all success and failure wording comes from trustRemove.
 */
package de.fenmenex.plotworld;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/** /plot untrust <player> - revokes trust. */
class PlotUntrustCommand extends OpenPlayerCommand {

    private final FenmenexPlotWorld plugin;
    private final RequiredArg<String> nameArg;

    PlotUntrustCommand(FenmenexPlotWorld plugin) {
        super("untrust", "Revoke a player's build access");
        this.plugin = plugin;
        // The single STRING argument is passed on exactly as typed, with no trimming or player
        // lookup in this class.
        this.nameArg = withRequiredArg("player", "Player name", ArgTypes.STRING);
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, @Nonnull World world) {
        PlotData plot = PlotCommand.currentOwned(plugin, ctx, store, ref, world, player);
        // Returning on null means the name argument is never read when no plot was resolved.
        if (plot == null) {
            return;
        }
        ctx.sendMessage(Message.raw(plugin.trustRemove(plot, nameArg.get(ctx))));
    }
}
