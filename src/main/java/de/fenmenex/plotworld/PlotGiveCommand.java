/*
 * Lets an operator put a Plot Deed, Merge Permit or Style Permit into another player's inventory
 * through FenmenexPlotWorld.giveToken. The sender's OP status is checked first, then the target
 * player and token word are resolved, and the grant itself is queued onto the target's own world.
 * On success both sender and recipient get a chat confirmation; on failure the sender gets the
 * exception message.
 */
package de.fenmenex.plotworld;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.DefaultArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * {@code /plot give <player> [claim|merge|style]} - OP hands a player a Plot
 * Deed (default), a Merge Permit, or a Style Permit.
 */
class PlotGiveCommand extends OpenPlayerCommand {

    private final FenmenexPlotWorld plugin;
    /**
     * Argument handles registered in the constructor; their values are read per invocation through
     * get(ctx).
     */
    private final RequiredArg<PlayerRef> targetArg;
    private final DefaultArg<String> tokenArg;

    PlotGiveCommand(FenmenexPlotWorld plugin) {
        super("give", "Give a Plot Deed or Merge Permit to a player (OP only)");
        this.plugin = plugin;
        this.targetArg = withRequiredArg("player", "Target player", ArgTypes.PLAYER_REF);
        // Falls back to "claim" when the token is left out, so a bare /plot give <player> hands
        // out a Plot Deed.
        this.tokenArg = withDefaultArg("token",
                "claim = Plot Deed (default), merge = Merge Permit, style = Style Permit",
                ArgTypes.STRING, "claim", "claim");
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        // Checked before any argument is read, so a non-OP learns nothing about whether the target
        // exists.
        if (!plugin.isOp(playerRef.getUuid())) {
            ctx.sendMessage(Message.raw("This is an OP-only command."));
            return;
        }
        PlayerRef target = targetArg.get(ctx);
        if (target == null) {
            ctx.sendMessage(Message.raw("Target player not found."));
            return;
        }
        String token = tokenArg.get(ctx);
        // Normalised before matching: " Merge " becomes "merge" and selects the Merge Permit, and
        // a null token is treated like the default.
        String tokenKind = token == null ? "claim" : token.trim().toLowerCase();
        String assetId;
        String label;
        // "deed" and "permit" are accepted as aliases of claim and merge; any other word ends the
        // command without giving anything.
        switch (tokenKind) {
            case "claim", "deed" -> { assetId = FenmenexPlotWorld.DEED_ID; label = "Plot Deed"; }
            case "merge", "permit" -> { assetId = FenmenexPlotWorld.MERGE_PERMIT_ID; label = "Merge Permit"; }
            case "style" -> { assetId = FenmenexPlotWorld.STYLE_PERMIT_ID; label = "Style Permit"; }
            default -> {
                ctx.sendMessage(Message.raw("Unknown token '" + tokenKind + "' - use claim, merge or style."));
                return;
            }
        }

        // A null reference means the target has no entity in any world, so there is nothing to
        // receive the item.
        final Ref<EntityStore> tRef = target.getReference();
        if (tRef == null) {
            ctx.sendMessage(Message.raw(target.getUsername() + " isn't in any world right now."));
            return;
        }
        Store<EntityStore> tStore = tRef.getStore();
        World tWorld = tStore.getExternalData().getWorld();
        // Runs through the target's world execute, since the target may be in a different world
        // from the sender; with no world attached it runs inline on the current thread.
        Runnable run = () -> {
            try {
                plugin.giveToken(tStore, tRef, assetId);
                ctx.sendMessage(Message.raw("Gave a " + label + " to " + target.getUsername() + "."));
                target.sendMessage(Message.raw("You received a " + label + "."));
            } catch (Exception e) {
                // A failure inside giveToken is reported to the sender and not rethrown; the
                // recipient then gets no message.
                ctx.sendMessage(Message.raw("Failed to give token: " + e.getMessage()));
            }
        };
        if (tWorld != null) tWorld.execute(run); else run.run();
    }
}
