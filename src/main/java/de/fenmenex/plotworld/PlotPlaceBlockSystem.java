/*
 * Guards block placement in the plot world. For each PlaceBlockEvent in that world it finds the
 * placing player. It cancels placements that have no player, or where mayDo refuses BUILD at the
 * target column, and tells the player why. Allowed placements are recorded with noteBlockChange.
 * Events in other worlds pass unchanged.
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
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

/**
 * Block-place protection in the plot world. Placing is allowed where
 * {@link FenmenexPlotWorld#mayDo} permits building and cancelled otherwise; placements without a
 * player are always cancelled.
 */
class PlotPlaceBlockSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {
    private final FenmenexPlotWorld plugin;

    public PlotPlaceBlockSystem(FenmenexPlotWorld plugin) {
        super(PlaceBlockEvent.class);
        this.plugin = plugin;
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                       @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> buffer,
                       @Nonnull PlaceBlockEvent event) {
        World world = store.getExternalData().getWorld();
        // Placements in any other world are neither checked nor recorded.
        if (world == null || !world.getName().equals(plugin.plotWorldName())) return;

        Vector3i target = event.getTargetBlock();
        PlayerRef player = chunk.getComponent(index, PlayerRef.getComponentType());
        // A placing entity without a PlayerRef gives a null actor, and the next check cancels its
        // placement.
        UUID actor = player != null ? player.getUuid() : null;

        if (actor == null) {
            event.setCancelled(true);
            return;
        }
        // Only x and z are passed, so the decision is per column and the target's height plays no
        // part.
        if (!plugin.mayDo(world.getName(), target.x(), target.z(), actor,
                FenmenexPlotWorld.PlotAction.BUILD)) {
            event.setCancelled(true);
            PlotProtection.deny(player, "You can't build here.");
        } else {
            plugin.noteBlockChange(world.getName(), target.x(), target.z());
        }
    }

    @Nullable
    public Query<EntityStore> getQuery() {
        // An empty archetype sets no component requirement, so place events from every entity
        // reach handle, including those from non-players that get cancelled.
        return Archetype.empty();
    }

    @Nonnull
    public Set<Dependency<EntityStore>> getDependencies() {
        return RootDependency.lastSet();
    }
}
