/*
 * Handles the "transfer" subcommand: it takes a player name as a raw string, gets the plot from
 * PlotCommand.currentOwned and hands both to the plugin's transferPlot, replying with the text
 * that method returns.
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

class PlotTransferCommand extends OpenPlayerCommand {
    private final FenmenexPlotWorld plugin;
    private final RequiredArg<String> nameArg;

    PlotTransferCommand(FenmenexPlotWorld plugin) {
        super("transfer", "Transfer this plot/merge to another player");
        this.plugin = plugin;
        this.nameArg = withRequiredArg("player", "Player to transfer to", ArgTypes.STRING);
    }

    @Override
    protected void execute(@Nonnull CommandContext cc, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef pr, @Nonnull World world) {
        PlotData data = PlotCommand.currentOwned(plugin, cc, store, ref, world, pr);
        // A null plot stops here, before any transfer is attempted.
        if (data == null) return;
        // The name is passed exactly as typed, so resolving the player and reporting the result
        // both happen inside transferPlot.
        cc.sendMessage(Message.raw(plugin.transferPlot(data, nameArg.get(cc))));
    }
}
