package de.fenmenex.plotworld;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/** {@code /plot claim} - claims the plot you stand on. */
class PlotClaimCommand extends OpenPlayerCommand {
    private final FenmenexPlotWorld plugin;

    PlotClaimCommand(FenmenexPlotWorld plugin) {
        super("claim", "Claim the plot you stand on");
        this.plugin = plugin;
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef pref, @Nonnull World world) {
        // claimUnderFeet returns the reply text; the Claim button on the main page makes the same call.
        ctx.sendMessage(Message.raw(plugin.claimUnderFeet(store, ref, world, pref)));
    }
}
