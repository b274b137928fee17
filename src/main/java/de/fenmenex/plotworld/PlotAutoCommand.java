package de.fenmenex.plotworld;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/** {@code /plot auto} - claims the next free plot and takes you there. */
class PlotAutoCommand extends OpenPlayerCommand {
    private final FenmenexPlotWorld plugin;

    PlotAutoCommand(FenmenexPlotWorld plugin) {
        super("auto", "Claim the next free plot and go there");
        this.plugin = plugin;
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef pref, @Nonnull World world) {
        // claimNextFreeAndTeleport returns the reply text; the Auto button on the main page makes the same call.
        ctx.sendMessage(Message.raw(plugin.claimNextFreeAndTeleport(store, ref, world, pref)));
    }
}
