// Stand-in for the Hytale server: a command run by a player, executed on the player's world thread.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.CompletableFuture;

public abstract class AbstractPlayerCommand extends AbstractCommand {

    protected AbstractPlayerCommand(String name, String description) {
        super(name, description);
    }

    protected abstract void execute(CommandContext context, Store<EntityStore> store, Ref<EntityStore> ref,
                                    PlayerRef playerRef, World world);

    /** The sender must be a player with an entity in a world; the command runs on that world's thread. */
    @Override
    public CompletableFuture<Void> run(CommandContext context) {
        Ref<EntityStore> ref = context.sender() instanceof PlayerRef p ? p.getReference() : null;
        if (ref == null || !ref.isValid()) {
            context.sendMessage(Message.raw("This command can only be run by a player in a world."));
            return CompletableFuture.completedFuture(null);
        }
        PlayerRef playerRef = (PlayerRef) context.sender();
        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();
        CompletableFuture<Void> done = new CompletableFuture<>();
        world.execute(() -> {
            try {
                execute(context, store, ref, playerRef, world);
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        return done;
    }
}
