/*
 * Handles the "unban" subcommand: it takes a player name as a raw string, gets the plot from
 * PlotCommand.currentOwned and passes both to banRemove, replying with the text that method
 * returns.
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

class PlotUnbanCommand extends OpenPlayerCommand {
    private final FenmenexPlotWorld plugin;
    private final RequiredArg<String> nameArg;

    PlotUnbanCommand(FenmenexPlotWorld plugin) {
        super("unban", "Lift a ban on this plot");
        this.plugin = plugin;
        this.nameArg = withRequiredArg("player", "Player name", ArgTypes.STRING);
    }

    @Override
    protected void execute(@Nonnull CommandContext cc, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef pr, @Nonnull World world) {
        PlotData data = PlotCommand.currentOwned(plugin, cc, store, ref, world, pr);
        // A null plot ends the command before any ban is touched.
        if (data == null) return;
        // Unlike trustAdd, banRemove is given only the plot and the name, not the caller.
        cc.sendMessage(Message.raw(plugin.banRemove(data, nameArg.get(cc))));
    }
}
