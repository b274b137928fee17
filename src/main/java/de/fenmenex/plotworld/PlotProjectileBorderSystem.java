package de.fenmenex.plotworld;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.ArchetypeTickingSystem;
import com.hypixel.hytale.server.core.entity.entities.ProjectileComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.projectile.component.Projectile;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Despawns any projectile that has left the cell it was first seen in: cell = the plot (or merged
 * group) under that point, "-" for roads. Entities with either {@code Projectile} or
 * {@code ProjectileComponent} are watched in one query. A projectile that is new, was idle for a
 * few ticks, or jumped far in one tick takes the cell at its current position as its origin.
 * Restricted to the plot world.
 */
class PlotProjectileBorderSystem extends ArchetypeTickingSystem<EntityStore> {

    /** Entries idle longer than this many ticks count as stale. */
    private static final int STALE_TICKS = 3;
    /** Squared per-tick movement above which a position change is treated as a fresh spawn (20 blocks). */
    private static final double JUMP_SQ = 400.0;
    /** Housekeeping sweep interval in ticks. */
    private static final int SWEEP_EVERY = 600;

    /**
     * One projectile's origin cell, plus its last position and the counter value when last seen.
     */
    private static final class Seen {
        String cell;
        double x;
        double z;
        long tick;
    }

    private final FenmenexPlotWorld plugin;
    private final Query<EntityStore> query;
    /**
     * Keyed by entity index. The staleness and jump checks make a reused index start as a fresh
     * origin instead of inheriting an old cell.
     */
    private final Map<Integer, Seen> seen = new HashMap<>();
    /**
     * Counts game ticks in the plot world only; it is the clock for STALE_TICKS and SWEEP_EVERY.
     */
    private long tick = 0;
    /** The archetypes ticked since the count last moved on; tick() runs once per archetype chunk. */
    private final Set<Archetype<EntityStore>> ticked = new HashSet<>();

    PlotProjectileBorderSystem(@Nonnull FenmenexPlotWorld plugin) {
        this.plugin = plugin;
        this.query = Query.or(
                Archetype.of(Projectile.getComponentType(), TransformComponent.getComponentType()),
                Archetype.of(ProjectileComponent.getComponentType(), TransformComponent.getComponentType()));
    }

    @Nullable
    @Override
    public Query<EntityStore> getQuery() {
        return query;
    }

    @Nonnull
    @Override
    public Set<Dependency<EntityStore>> getDependencies() {
        return RootDependency.lastSet();
    }

    private String cellAt(String world, int x, int z) {
        PlotData p = plugin.actionPlotAt(world, x, z);
        if (p == null) return "-";
        // All plots of one merge share the cell "m:<group>", so flying between them never
        // despawns. Every road column is "-".
        return (p.mergeGroup != null && !p.mergeGroup.isBlank()) ? "m:" + p.mergeGroup : p.key();
    }

    @Override
    public void tick(float dt, @Nonnull ArchetypeChunk<EntityStore> chunk,
                     @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> buffer) {
        World entityWorld = store.getExternalData().getWorld();
        if (entityWorld == null || !entityWorld.getName().equals(plugin.plotWorldName())) return;
        String world = plugin.plotWorldName();
        // A chunk whose archetype was already ticked since the last count starts the next game tick.
        if (!ticked.add(chunk.getArchetype())) {
            ticked.clear();
            ticked.add(chunk.getArchetype());
            tick++;
        }

        // Every 600 counts, entries unseen for more than 3 are dropped, so projectiles that
        // vanished without a border crossing don't pile up.
        if (tick % SWEEP_EVERY == 0 && !seen.isEmpty()) {
            Iterator<Seen> it = seen.values().iterator();
            while (it.hasNext()) if (tick - it.next().tick > STALE_TICKS) it.remove();
        }

        for (int i = 0; i < chunk.size(); i++) {
            try {
                Ref<EntityStore> ref = chunk.getReferenceTo(i);
                if (ref == null || !ref.isValid()) continue;
                TransformComponent tc = chunk.getComponent(i, TransformComponent.getComponentType());
                if (tc == null) continue;
                Vector3d pos = tc.getPosition();
                if (pos == null) continue;

                // Math.floor rather than a plain cast, so -0.5 maps to column -1, not 0.
                String cell = cellAt(world, (int) Math.floor(pos.x()), (int) Math.floor(pos.z()));
                Seen s = seen.get(ref.getIndex());
                // JUMP_SQ is 20 squared. A move of (12, 16) gives 144 + 256 = 400, which is not
                // above the limit, so it still counts as flight.
                boolean origin = s == null || tick - s.tick > STALE_TICKS
                        || (pos.x() - s.x) * (pos.x() - s.x) + (pos.z() - s.z) * (pos.z() - s.z) > JUMP_SQ;
                if (origin) {
                    if (s == null) {
                        s = new Seen();
                        seen.put(ref.getIndex(), s);
                    }
                    // On a new origin only the cell is reset; the position and counter are
                    // refreshed below like any other entry.
                    s.cell = cell;
                } else if (!cell.equals(s.cell)) {
                    // Removal goes through the command buffer. The entry is dropped now so the
                    // index starts clean if reused.
                    buffer.tryRemoveEntity(ref, RemoveReason.REMOVE);
                    seen.remove(ref.getIndex());
                    continue;
                }

                // Remember the latest position and tick.
                s.x = pos.x();
                s.z = pos.z();
                s.tick = tick;
            } catch (Exception ignored) {
            }
        }
    }
}
