/*
 * Prints a fixed, hand-written usage list of the /plot sub-commands to whoever runs it, one raw
 * chat message per line, with no permission check and no state of its own.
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

/** {@code /plot help} - lists every sub-command. */
class PlotHelpCommand extends OpenPlayerCommand {

    PlotHelpCommand(FenmenexPlotWorld plugin) {
        // Only the name and description are registered; the command takes no arguments.
        super("help", "Show the full list of /plot sub-commands");
    }

    /**
     * Every player sees all entries, and the (OP) tags are plain text. The list is typed by hand,
     * so it has to be updated whenever a sub-command is added or renamed or its arguments change.
     */
    @Override
    protected void execute(@Nonnull CommandContext ctx,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        // Each line is its own message, so the order of these calls is the order players read them
        // in.
        ctx.sendMessage(Message.raw("=== Plot ==="));
        ctx.sendMessage(Message.raw("/plot - open the plot menu (everything below is also a button)"));
        ctx.sendMessage(Message.raw("/plot claim - claim the plot you stand on"));
        ctx.sendMessage(Message.raw("/plot auto - claim the next free plot + go there"));
        ctx.sendMessage(Message.raw("/plot home [number] - go to your plot"));
        ctx.sendMessage(Message.raw("/plot list - list your plots"));
        ctx.sendMessage(Message.raw("/plot info - info about this plot"));
        ctx.sendMessage(Message.raw("/plot visit <player> [number] - visit a player's plot"));
        ctx.sendMessage(Message.raw("/plot trust <player> - let someone build here"));
        ctx.sendMessage(Message.raw("/plot untrust <player> - revoke build access"));
        ctx.sendMessage(Message.raw("/plot ban <player> - ban someone from this plot"));
        ctx.sendMessage(Message.raw("/plot unban <player> - lift a ban"));
        ctx.sendMessage(Message.raw("/plot clear - wipe this plot's interior"));
        ctx.sendMessage(Message.raw("/plot delete - unclaim this plot"));
        ctx.sendMessage(Message.raw("/plot setspawn - set where home/visit drops you on this plot"));
        ctx.sendMessage(Message.raw("/plot merge - merge with your adjacent plots"));
        ctx.sendMessage(Message.raw("/plot unmerge - split a merged plot back apart"));
        ctx.sendMessage(Message.raw("/plot weather <name|off> - set this plot's weather"));
        ctx.sendMessage(Message.raw("/plot time <name|hour|off> - set this plot's frozen time"));
        // Angle brackets mark required arguments and square brackets optional ones, the same usage
        // style as the rest of the list.
        ctx.sendMessage(Message.raw("/plot public <build|break|interact|entities|drop> <on|off> - visitor rights"));
        ctx.sendMessage(Message.raw("/plot style <wall|under> <name|default> - restyle your border (uses a Style Permit)"));
        // The token words listed here match those accepted by PlotGiveCommand's switch: claim,
        // merge and style.
        ctx.sendMessage(Message.raw("/plot give <player> [claim|merge|style] - (OP) hand out a token"));
        ctx.sendMessage(Message.raw("/plot transfer <player> - give this plot/merge to a player"));
        ctx.sendMessage(Message.raw("/plot backups - (OP) list the saved copies of this plot"));
        ctx.sendMessage(Message.raw("/plot restore <number> [--force=true] - (OP) put a saved copy back"));
        ctx.sendMessage(Message.raw("/plot backup - (OP) save a copy of this plot now"));
    }
}
