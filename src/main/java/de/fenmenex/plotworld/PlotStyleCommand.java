/*
 * Handles the player "style" command, which sets a plot's wall or underground border style. The
 * plot comes from PlotCommand.currentOwned, and the command simply returns when that yields null.
 * The first argument picks wall or underground, and unknown words are rejected with a message. The
 * style name is passed unchanged to plugin.setStyle, and the text that call returns is sent back
 * to the player.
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

class PlotStyleCommand extends OpenPlayerCommand {
    private final FenmenexPlotWorld plugin;
    private final RequiredArg<String> whichArg;
    private final RequiredArg<String> nameArg;

    PlotStyleCommand(FenmenexPlotWorld plugin) {
        super("style", "Set this plot's wall or underground border style");
        this.plugin = plugin;
        this.whichArg = withRequiredArg("part", "wall or under", ArgTypes.STRING);
        this.nameArg = withRequiredArg("style", "Block name from the style list, or 'default'", ArgTypes.STRING);
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef pr, @Nonnull World world) {
        PlotData data = PlotCommand.currentOwned(plugin, ctx, store, ref, world, pr);
        if (data == null) return;
        // Trimming and lowercasing make inputs such as " Wall" match, but only the part argument
        // is normalized; the style name is left as typed.
        String part = whichArg.get(ctx).trim().toLowerCase();
        boolean wall;
        // wall is true for the wall and false for the underground border. "border" and
        // "underground" are aliases.
        if (part.equals("wall") || part.equals("border")) wall = true;
        else if (part.equals("under") || part.equals("underground")) wall = false;
        else { ctx.sendMessage(Message.raw("First argument must be 'wall' or 'under'.")); return; }
        ctx.sendMessage(Message.raw(plugin.setStyle(store, ref, pr, data, wall, nameArg.get(ctx))));
    }
}
