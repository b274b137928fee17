/*
 * Runs each tick over NPC entities that have a transform, but only while the confine mode is
 * "active" and the store belongs to the plot world. Each NPC's block column is reduced to an
 * offset within one plot stride. Positions well inside a plot interior, or anywhere the plugin
 * reports a plot, are recorded as the NPC's home in the shared homes store. A non-exempt stray is
 * moved back to a stored home that still lies on a plot. Otherwise, when deleteCreaturesOnRoads is
 * on, it is moved to a rescue target and re-homed, or removed if there is none. Horizontal
 * velocity is zeroed after every move.
 */
package de.fenmenex.plotworld;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.ArchetypeTickingSystem;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/** Keeps NPCs in the plot world on their plot.
 *  Positions on a plot are recorded as homes; a non-exempt NPC that strays off
 *  a plot is moved back to its home, or, without a valid home, rescued to a
 *  target or removed when deleteCreaturesOnRoads is on. */
class PlotConfineSystem extends ArchetypeTickingSystem<EntityStore> {

    private final FenmenexPlotWorld plugin;
    private final Query<EntityStore> query;

    PlotConfineSystem(FenmenexPlotWorld plugin) {
        this.plugin = plugin;
        // The query matches only entities carrying both NPCEntity and TransformComponent, which
        // the per-entity null checks below rely on.
        this.query = Archetype.of(NPCEntity.getComponentType(), TransformComponent.getComponentType());
    }

    @Nullable public Query<EntityStore> getQuery() { return query; }
    @Nonnull public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }

    @Override
    public void tick(float dt, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
                     @Nonnull CommandBuffer<EntityStore> cb) {
        if (!"active".equals(plugin.confineMode())) return;  // off = no movement, no removal
        World w = store.getExternalData().getWorld();
        if (w == null || !w.getName().equals(plugin.plotWorldName())) return;
        String worldName = plugin.plotWorldName();
        // The stride is plot plus road. With the defaults S=42 and W=7, period is 49, so offsets
        // 0..48 repeat along each axis.
        int S = plugin.plotSizeCfg(), W = plugin.roadWidthCfg(), period = S + W;
        for (int i = 0, n = chunk.size(); i < n; i++) {
            NPCEntity npc = chunk.getComponent(i, NPCEntity.getComponentType());
            if (npc == null) continue;
            TransformComponent tf = chunk.getComponent(i, TransformComponent.getComponentType());
            if (tf == null) continue;
            UUID uuid = npc.getUuid();
            // Homes are keyed by UUID, so an NPC without one cannot be tracked and is skipped.
            if (uuid == null) continue;
            Vector3d p = tf.getPosition();
            int fx = (int) Math.floor(p.x()), fz = (int) Math.floor(p.z());
            // onFloor keeps a 3-block margin. With S=42 it holds only for lx and lz in 3..38, so
            // lx=40 fails even though it is below S.
            int lx = PlotMath.mod(fx, period), lz = PlotMath.mod(fz, period);
            // at least 3 blocks inside the plot interior
            boolean onFloor = lx >= 3 && lx < S - 3 && lz >= 3 && lz < S - 3;
            // Interior positions become homes before the exemption check, so exempt NPCs get homes
            // too.
            if (onFloor) { plugin.homes().set(uuid, p.x(), p.y(), p.z()); continue; }
            Ref<EntityStore> ref = chunk.getReferenceTo(i);
            // The entity reference and the exemption lookup are fetched only for positions outside
            // the inset.
            if (ref == null || !ref.isValid() || plugin.isExemptCreature(store, ref, npc)) continue;
            // A position outside the inset that still lies on a plot, such as inside the 3-block
            // margin, is not a stray and refreshes the home.
            if (plugin.environmentPlotAt(worldName, fx, fz) != null) { plugin.homes().set(uuid, p.x(), p.y(), p.z()); continue; }
            double[] home = plugin.homes().get(uuid);
            // The stored home is reused only if it still lies on a plot. Its x and z (indices 0
            // and 2) are floored for the lookup.
            if (home != null && plugin.environmentPlotAt(worldName, (int) Math.floor(home[0]), (int) Math.floor(home[2])) != null) {
                // Move the stray back to its last home on a plot.
                Velocity v = chunk.getComponent(i, Velocity.getComponentType());
                tf.setPosition(new Vector3d(home[0], home[1], home[2]));
                // Only X and Z velocity are cleared, so the NPC stops drifting outward while
                // vertical motion is kept.
                if (v != null) { v.setX(0); v.setZ(0); }
            } else if (plugin.deleteCreaturesOnRoads()) {
                // If rescueTarget returns null, the home entry is dropped and removal is queued on
                // the command buffer rather than done during iteration.
                Vector3d r = plugin.rescueTarget(worldName, npc, store, p, fx, fz);
                if (r != null) {
                    Velocity v = chunk.getComponent(i, Velocity.getComponentType());
                    tf.setPosition(r);
                    if (v != null) { v.setX(0); v.setZ(0); }
                    // Re-homing at the rescue point lets later ticks return the NPC there.
                    plugin.homes().set(uuid, r.x(), r.y(), r.z());
                } else { plugin.homes().remove(uuid); cb.tryRemoveEntity(ref, RemoveReason.REMOVE); } // no rescue target: removed
            }
        }
    }
}
