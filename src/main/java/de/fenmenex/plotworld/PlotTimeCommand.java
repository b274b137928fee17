/*
 * Handles the "time" subcommand: it takes one required string, looks up the plot through
 * PlotCommand.currentOwned, passes the string to the plugin's setTime and sends back the text that
 * method returns.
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

class PlotTimeCommand extends OpenPlayerCommand {
    private final FenmenexPlotWorld plugin;
    private final RequiredArg<String> nameArg;

    PlotTimeCommand(FenmenexPlotWorld plugin) {
        super("time", "Set this plot's frozen time (name/hour or 'off')");
        this.plugin = plugin;
        // The value is read as a raw string, and this class does no parsing or range check on it.
        this.nameArg = withRequiredArg("time", "Time name, hour 0-23, or off", ArgTypes.STRING);
    }

    @Override
    protected void execute(@Nonnull CommandContext cc, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef pr, @Nonnull World world) {
        PlotData data = PlotCommand.currentOwned(plugin, cc, store, ref, world, pr);
        // A null plot ends the command with no message from this class.
        if (data == null) return;
        cc.sendMessage(Message.raw(plugin.setTime(data, nameArg.get(cc))));
    }
}
