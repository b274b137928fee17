/*
 * Guards block damage in the plot world: each DamageBlockEvent handled here is checked against the
 * plugin's plot rules and cancelled when the acting player lacks the BREAK permission at the
 * target column. The world name is compared with plugin.plotWorldName() first, so events in every
 * other world pass untouched. The acting player's UUID comes from the PlayerRef component of the
 * entity at the chunk index. Only the target block's x and z reach mayDo, so the block's height
 * plays no part.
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
import com.hypixel.hytale.server.core.event.events.ecs.DamageBlockEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

/** Cancels block damage in the plot world unless the player may break there.
    Damage without a player behind it is always cancelled. */
class PlotDamageBlockSystem extends EntityEventSystem<EntityStore, DamageBlockEvent> {

    private final FenmenexPlotWorld plugin;

    public PlotDamageBlockSystem(FenmenexPlotWorld plugin) {
        super(DamageBlockEvent.class);
        this.plugin = plugin;
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                       @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull DamageBlockEvent event) {
        if (event.getBlockType() == null) return; // only act on actual block damage
        World world = store.getExternalData().getWorld();
        // A null world also skips the check and leaves the event as it is.
        if (world == null || !world.getName().equals(plugin.plotWorldName())) return;
        Vector3i t = event.getTargetBlock();
        PlayerRef pr = chunk.getComponent(index, PlayerRef.getComponentType());
        UUID uuid = pr != null ? pr.getUuid() : null;
        // Without a UUID there is no player to ask mayDo about, so the event is cancelled here
        // instead of being passed on.
        if (uuid == null) { event.setCancelled(true); return; }
        if (!plugin.mayDo(world.getName(), t.x(), t.z(), uuid, FenmenexPlotWorld.PlotAction.BREAK)) {
            event.setCancelled(true);
        }
    }

    @Nullable @Override
    public Query<EntityStore> getQuery() { return Archetype.empty(); }
    @Nonnull @Override
    public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
}
