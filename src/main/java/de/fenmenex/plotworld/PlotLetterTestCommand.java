/*
 * OP-only command that places a row of letter-block samples beside the player. It turns the
 * player's position into block coordinates, hands them to the plugin and sends back whatever text
 * the plugin returns.
 */
package de.fenmenex.plotworld;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * /plot lettertest: places a row of letter-block samples next to the player so
 * their rotation can be checked in-game. OP-only.
 */
class PlotLetterTestCommand extends OpenPlayerCommand {
    private final FenmenexPlotWorld plugin;

    PlotLetterTestCommand(FenmenexPlotWorld plugin) {
        super("lettertest", "Place letter-block rotation samples (OP only)");
        this.plugin = plugin;
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        if (!plugin.isOp(playerRef.getUuid())) {
            ctx.sendMessage(Message.raw("This is an OP-only command."));
            return;
        }
        // Without a transform component there is no position to build from, so the command stops
        // with a message.
        TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
        if (tc == null) {
            ctx.sendMessage(Message.raw("No position available."));
            return;
        }
        Vector3d pos = tc.getTransform().getPosition();
        // Uses floor instead of a plain cast so negative coordinates round down to the block
        // containing the player. For example, x = -3.4 floors to -4, and +2 starts the row at -2;
        // y and z are not shifted.
        int x = (int) Math.floor(pos.x()) + 2;
        int y = (int) Math.floor(pos.y());
        int z = (int) Math.floor(pos.z());
        ctx.sendMessage(Message.raw(plugin.placeLetterTestRow(world, x, y, z)));
    }
}
