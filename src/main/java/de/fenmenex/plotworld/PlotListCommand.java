/*
 * Lists the caller's owned plots as numbered lines and tags merged ones. The numbers are meant for
 * /plot home, which indexes the same ownedBy result.
 */
package de.fenmenex.plotworld;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;

class PlotListCommand extends OpenPlayerCommand {
    private final FenmenexPlotWorld plugin;

    PlotListCommand(FenmenexPlotWorld plugin) { super("list", "List your plots"); this.plugin = plugin; }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                                    @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        List<PlotData> mine = plugin.store().ownedBy(playerRef.getUuid().toString());
        if (mine.isEmpty()) { ctx.sendMessage(Message.raw("You don't own any plots.")); return; }
        ctx.sendMessage(Message.raw("=== Your plots (" + mine.size() + ") - use /plot home <number> ==="));
        // The counter starts at 1 to match the 1-based number /plot home accepts.
        int i = 1;
        for (PlotData p : mine) {
            // A null or blank mergeGroup means not merged, the same test the info command and main
            // page use.
            String tag = (p.mergeGroup != null && !p.mergeGroup.isBlank()) ? " [merged]" : "";
            ctx.sendMessage(Message.raw("  " + i + ". (" + p.px + "," + p.pz + ")" + tag));
            i++;
        }
    }
}
