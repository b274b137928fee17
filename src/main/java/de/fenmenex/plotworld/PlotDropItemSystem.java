/*
 * Cancels a player's item drop request in the plot world when the plugin's drop rule forbids it at
 * the player's own column, and tells the player why through PlotProtection.deny. Requests in other
 * worlds, requests without a PlayerRef and requests without a TransformComponent pass unchanged.
 * The whole check runs inside a try block, so an exception anywhere in it leaves the event as it
 * was.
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
import com.hypixel.hytale.server.core.event.events.ecs.DropItemEvent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

class PlotDropItemSystem extends EntityEventSystem<EntityStore, DropItemEvent.PlayerRequest> {

    private final FenmenexPlotWorld plugin;

    public PlotDropItemSystem(FenmenexPlotWorld plugin) {
        super(DropItemEvent.PlayerRequest.class);
        this.plugin = plugin;
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                       @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull DropItemEvent.PlayerRequest event) {
        try {
            World world = store.getExternalData().getWorld();
            if (world == null || !world.getName().equals(plugin.plotWorldName())) return;
            PlayerRef pr = chunk.getComponent(index, PlayerRef.getComponentType());
            UUID uuid = pr != null ? pr.getUuid() : null;
            // Unlike block damage, a request that has no player UUID is left alone rather than
            // cancelled.
            if (uuid == null) return;
            TransformComponent tc = chunk.getComponent(index, TransformComponent.getComponentType());
            if (tc == null) return; // unknown location: let it through like the damage systems
            Vector3d pos = tc.getPosition();
            // Math.floor before the cast maps positions to block columns correctly for negatives
            // as well. For x = -0.5 it gives -1, while a plain cast would give 0 and land in the
            // neighbouring column.
            if (!plugin.mayDropItems(world.getName(), (int) Math.floor(pos.x()), (int) Math.floor(pos.z()), uuid)) {
                event.setCancelled(true);
                // The message is sent only when the request was cancelled, so allowed drops send
                // nothing.
                PlotProtection.deny(pr, "You can't drop items here.");
            }
        } catch (Exception e) {
            // errors in the protection check never block the event
        }
    }

    @Nullable @Override
    public Query<EntityStore> getQuery() { return Archetype.empty(); }
    @Nonnull @Override
    public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
}
