/*
 * Handles the weather subcommand. It resolves the plot via PlotCommand.currentOwned and passes it,
 * together with the raw argument, to the plugin's setWeather, then sends the returned string as
 * the reply. Checking the weather name, including the off keyword named in the description, is
 * left to setWeather.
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

/** /plot weather <name|off> - set plot weather. */
class PlotWeatherCommand extends OpenPlayerCommand {

    private final FenmenexPlotWorld plugin;
    private final RequiredArg<String> nameArg;

    PlotWeatherCommand(FenmenexPlotWorld plugin) {
        super("weather", "Set this plot's weather (name or 'off')");
        this.plugin = plugin;
        // The argument is passed as typed, with no case change or trimming here.
        this.nameArg = withRequiredArg("weather", "Weather name or off", ArgTypes.STRING);
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, @Nonnull World world) {
        PlotData plot = PlotCommand.currentOwned(plugin, ctx, store, ref, world, player);
        // A null plot stops the command before the weather argument is read.
        if (plot == null) {
            return;
        }
        ctx.sendMessage(Message.raw(plugin.setWeather(plot, nameArg.get(ctx))));
    }
}
