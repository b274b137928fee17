/*
 * Handles /plot public <perm> <value>: it resolves the owned plot under the player and turns the
 * value into a boolean. The permission name goes to setPublicPerm exactly as typed, and the text
 * it returns is shown. The permission name is not checked here.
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

/** {@code /plot public <perm> on|off} - sets a visitor permission: build|break|interact|entities|drop. */
class PlotPublicCommand extends OpenPlayerCommand {
    private final FenmenexPlotWorld plugin;
    private final RequiredArg<String> permArg;
    private final RequiredArg<String> valArg;

    PlotPublicCommand(FenmenexPlotWorld plugin) {
        super("public", "Set a visitor permission: build|break|interact|entities|drop on|off");
        this.plugin = plugin;
        // Arguments are registered in this order, so the permission name comes first and the value
        // second.
        this.permArg = withRequiredArg("perm", "build|break|interact|entities|drop", ArgTypes.STRING);
        this.valArg = withRequiredArg("value", "on or off", ArgTypes.STRING);
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef pref, @Nonnull World world) {
        PlotData p = PlotCommand.currentOwned(plugin, ctx, store, ref, world, pref);
        if (p == null) return;
        String v = valArg.get(ctx);
        // Only on, true, yes and 1, in any case, mean on. Anything else means off, so "YES" turns
        // the permission on while "enable" or a typo such as "of" turns it off.
        boolean on = v.equalsIgnoreCase("on") || v.equalsIgnoreCase("true")
                || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("1");
        ctx.sendMessage(Message.raw(plugin.setPublicPerm(p, permArg.get(ctx), on)));
    }
}
