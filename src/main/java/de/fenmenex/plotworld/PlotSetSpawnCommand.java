/*
 * A setspawn subcommand that records where home and visit put players on the plot the caller owns
 * and stands on. PlotCommand.currentOwned finds the plot, and the player's store and ref are then
 * handed to setPlotSpawn.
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

class PlotSetSpawnCommand extends OpenPlayerCommand {

    private final FenmenexPlotWorld plugin;

    PlotSetSpawnCommand(FenmenexPlotWorld plugin) {
        super("setspawn", "Set where home/visit drops you on this plot");
        this.plugin = plugin;
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef pr, @Nonnull World world) {
        PlotData cur = PlotCommand.currentOwned(plugin, ctx, store, ref, world, pr);
        // A null plot ends the command without any message from this method.
        if (cur == null) return;
        plugin.setPlotSpawn(cur, store, ref);
        ctx.sendMessage(Message.raw("Spawn point set for plot (" + cur.px + "," + cur.pz
            + "). /plot home will now drop you here."));
    }
}
