/*
 * Checks every block-break event against plot permissions in the plot world. Breaks in other
 * worlds, or without a block type, pass through untouched. A break by an entity with no player
 * identity is cancelled silently. Otherwise plugin.mayDo decides from the break's x and z and the
 * player's UUID. A denial cancels the break and tells the player, and an allowed break is reported
 * to noteBlockChange.
 */
package de.fenmenex.plotworld;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

/**
 * Blocks <em>breaking</em> blocks in the plot world unless the breaker may break on the plot there.
 * Allowed breaks are recorded as block changes on that plot.
 */
class PlotBreakBlockSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {

    private final FenmenexPlotWorld plugin;

    public PlotBreakBlockSystem(FenmenexPlotWorld plugin) {
        super(BreakBlockEvent.class);
        this.plugin = plugin;
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull BreakBlockEvent event) {
        // Events with no block type are neither cancelled nor recorded.
        if (event.getBlockType() == null) return;
        World world = store.getExternalData().getWorld();
        // The world name is compared with plotWorldName on every event, so only that world is
        // guarded.
        if (world == null || !world.getName().equals(plugin.plotWorldName())) return;

        Vector3i pos = event.getTargetBlock();
        PlayerRef who = chunk.getComponent(index, PlayerRef.getComponentType());
        UUID actor = who != null ? who.getUuid() : null;
        // Non-player breakers get no message because there is no player to send it to.
        if (actor == null) { event.setCancelled(true); return; }

        // Only x and z are passed, so the decision depends on the column and not on the height of
        // the block.
        if (!plugin.mayDo(world.getName(), pos.x(), pos.z(), actor, FenmenexPlotWorld.PlotAction.BREAK)) {
            event.setCancelled(true);
            PlotProtection.deny(who, "You can't break here.");
        } else {
            // Only allowed breaks are recorded; cancelled ones never reach noteBlockChange.
            plugin.noteBlockChange(world.getName(), pos.x(), pos.z());
        }
    }

    @Nullable
    @Override
    public Query<EntityStore> getQuery() {
        // An empty archetype query matches events on any entity, which is why the PlayerRef above
        // can be missing.
        return Archetype.empty();
    }

    @Nonnull
    @Override
    public Set<Dependency<EntityStore>> getDependencies() {
        return RootDependency.lastSet();
    }
}
