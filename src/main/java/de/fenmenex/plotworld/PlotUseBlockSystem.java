package de.fenmenex.plotworld;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

/**
 * Gates interactions with blocks. Fired when a player interacts with / opens a block (Pre,
 * cancellable). In the plot world, deny if the player lacks INTERACT on the plot under the block.
 */
class PlotUseBlockSystem extends EntityEventSystem<EntityStore, UseBlockEvent.Pre> {

    private final FenmenexPlotWorld plugin;

    public PlotUseBlockSystem(FenmenexPlotWorld plugin) {
        super(UseBlockEvent.Pre.class);
        this.plugin = plugin;
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> buffer, @Nonnull UseBlockEvent.Pre event) {
        World world = store.getExternalData().getWorld();
        // Events in any other world, or with no world attached, are left alone.
        if (world == null || !world.getName().equals(plugin.plotWorldName())) {
            return;
        }

        Vector3i pos = event.getTargetBlock();
        // The entity that fired the event may have no PlayerRef, so pr can be null here.
        PlayerRef pr = chunk.getComponent(index, PlayerRef.getComponentType());
        UUID playerUuid = (pr != null) ? pr.getUuid() : null;

        // If we can't identify the player, deny by default
        if (playerUuid == null) {
            // Cancelled without a message, since there is no PlayerRef to send one to.
            event.setCancelled(true);
            return;
        }

        // Check INTERACT permission - deny the interaction if player lacks it
        if (!plugin.mayDo(world.getName(), pos.x(), pos.z(), playerUuid, FenmenexPlotWorld.PlotAction.INTERACT)) {
            event.setCancelled(true);
            PlotProtection.deny(pr, "You can't interact here.");
        }
    }

    @Nullable
    @Override
    public Query<EntityStore> getQuery() {
        // The empty query sets no component requirement, so entities without a PlayerRef also
        // reach handle.
        return Archetype.empty();
    }

    @Nonnull
    @Override
    public Set<Dependency<EntityStore>> getDependencies() {
        return RootDependency.lastSet();
    }
}
