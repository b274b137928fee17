/*
 * Bans a named player from the plot the sender stands on and owns. PlotCommand.currentOwned finds
 * that plot or returns null. plugin.banAdd then gets the plot and the raw name, and whatever text
 * it returns is sent back to the sender unchanged.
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

/** {@code /plot ban <player>} - bans a player from the plot you stand on. */
class PlotBanCommand extends OpenPlayerCommand {

    private final FenmenexPlotWorld plugin;
    /**
     * Read as a plain string, so turning the name into a player is left to banAdd.
     */
    private final RequiredArg<String> nameArg;

    PlotBanCommand(FenmenexPlotWorld plugin) {
        super("ban", "Ban a player from this plot");
        this.plugin = plugin;
        this.nameArg = withRequiredArg("player", "Player name", ArgTypes.STRING);
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, @Nonnull World world) {
        // only for the plot you stand on and own (see PlotCommand.currentOwned).
        PlotData mine = PlotCommand.currentOwned(plugin, context, store, ref, world, player);
        // Nothing found ends the command with no message from here, so any explanation has to come
        // from currentOwned.
        if (mine == null) {
            return;
        }
        context.sendMessage(Message.raw(plugin.banAdd(mine, nameArg.get(context))));
    }
}
