package de.fenmenex.plotworld;
import com.hypixel.hytale.builtin.mounts.MountedByComponent;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.FluidSection;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

public class FenmenexPlotWorld extends JavaPlugin {

    // Column dispositions resolved for areas that span a merged group.
    enum ColAction { OPEN, FRAME, ROAD, LEAVE }

    private PlotConfig config = new PlotConfig();
    private PlotStore store;

    private volatile PlotRoadTemplate.Resolved activeTemplate = null;

    @Nullable
    public Vector3d rescueTarget(@Nonnull String worldKey, @Nonnull NPCEntity npc,
                                 @Nonnull Store<EntityStore> store,
                                 @Nonnull Vector3d pos, int px, int pz) {
        // The search reaches at most 2 columns out and stays inside the road half-width. For
        // example, roadWidth 5 gives 2, roadWidth 3 gives 1, and roadWidth 1 or 2 gives 0, which
        // turns rescue off.
        int maxStep = Math.min(2, (config.roadWidth - 1) / 2);
        if (maxStep <= 0) return null;

        // Spawn-grace: skip freshly spawned entities for a short grace window;
        // only established wanderers get rescued.
        try {
            Instant spawned = npc.getSpawnInstant();
            if (spawned != null) {
                WorldTimeResource wtr = (WorldTimeResource) store.getResource(
                        WorldTimeResource.getResourceType());
                Instant now = wtr != null ? wtr.getGameTime() : null;
                if (now != null) {
                    // Age is measured in game time. A negative age, where spawn is after the
                    // current game time, is not treated as fresh, so the rescue goes ahead. Any
                    // failure reading the times also lets the rescue go ahead.
                    long age = Duration.between(spawned, now).getSeconds();
                    if (age >= 0 && age < 120) return null; // just spawned — never rescue or remove
                }
            }
        } catch (Exception ignored) { /* fall through */ }

        // Picks the plot column nearest the entity among the neighbours, comparing squared
        // distance to each column centre. The current column itself is never a candidate.
        double best = Double.MAX_VALUE;
        int bx = 0, bz = 0;
        for (int dx = -maxStep; dx <= maxStep; dx++) {
            for (int dz = -maxStep; dz <= maxStep; dz++) {
                if (dx == 0 && dz == 0) continue;
                int cx = px + dx, cz = pz + dz;
                if (environmentPlotAt(worldKey, cx, cz) == null) continue;
                double ex = cx + 0.5 - pos.x(), ez = cz + 0.5 - pos.z();
                double d = ex * ex + ez * ez;
                if (d < best) { best = d; bx = cx; bz = cz; }
            }
        }
        if (best == Double.MAX_VALUE) return null;

        // The target is the centre of the chosen column at the entity's current height.
        return new Vector3d(bx + 0.5, pos.y(), bz + 0.5);
    }

    public boolean isExemptCreature(@Nonnull Store<EntityStore> store,
                                    @Nonnull Ref<EntityStore> ref,
                                    @Nonnull NPCEntity npc) {
        try {
            MountedByComponent mounted = (MountedByComponent) store.getComponent(
                    ref, MountedByComponent.getComponentType());
            // A creature carrying passengers is always exempt from counting and removal.
            if (mounted != null && mounted.getPassengers() != null
                    && !mounted.getPassengers().isEmpty()) return true;
        } catch (Exception ignored) { /* fail open: not exempt */ }
        List<String> allow = config.exemptRoles;
        if (allow != null && !allow.isEmpty()) {
            String role = npc.getRoleName();
            if (role != null && allow.contains(role)) return true;
        }
        return false;
    }

    private String creatureGroupKey(@Nonnull PlotData p) {
        // A blank merge group counts as unmerged, so the plot is keyed on its own.
        return (p.mergeGroup != null && !p.mergeGroup.isBlank()) ? p.mergeGroup : p.key();
    }

    public int creatureCapFor(@Nonnull PlotData plot) {
        // -1 means no cap.
        if (config.maxCreaturesPerPlot <= 0) return -1; // guard off
        // The cap scales with group size, so 10 per plot in a group of 3 gives 30. An empty group
        // lookup still yields the single-plot cap.
        int groupSize = (plot.mergeGroup != null && !plot.mergeGroup.isBlank())
                ? Math.max(1, store.mergeGroup(plot).size()) : 1;
        return config.maxCreaturesPerPlot * groupSize;
    }

    public int countCreaturesOnPlot(@Nonnull Store<EntityStore> store, @Nonnull PlotData plot) {
        // Creatures count toward the plot if they stand anywhere in the same merge group, not just
        // on this plot.
        final String targetKey = creatureGroupKey(plot);
        final int[] n = {0};
        store.forEachChunk(NPCEntity.getComponentType(), (chunk, cb) -> {
            for (int i = 0; i < chunk.size(); i++) {
                NPCEntity npc = (NPCEntity) chunk.getComponent(i, NPCEntity.getComponentType());
                if (npc == null) continue;
                Ref<EntityStore> ref = chunk.getReferenceTo(i);
                if (ref == null || !ref.isValid()) continue;
                if (isExemptCreature(store, ref, npc)) continue;
                TransformComponent tc = (TransformComponent) chunk.getComponent(
                        i, TransformComponent.getComponentType());
                if (tc == null) continue;
                Vector3d p = tc.getPosition();
                PlotData host = environmentPlotAt(config.worldKey,
                        (int) Math.floor(p.x()), (int) Math.floor(p.z()));
                if (host == null) continue;
                if (creatureGroupKey(host).equals(targetKey)) n[0]++;
            }
        });
        return n[0];
    }

    public int removeCreaturesOnPlot(@Nonnull Store<EntityStore> store, @Nonnull PlotData plot) {
        final String targetKey = creatureGroupKey(plot);
        // Refs are collected first and removed after the chunk walk, so the store is not modified
        // while forEachChunk iterates it.
        final List<Ref<EntityStore>> victims = new ArrayList<>();
        store.forEachChunk(NPCEntity.getComponentType(), (chunk, cb) -> {
            for (int i = 0; i < chunk.size(); i++) {
                NPCEntity npc = (NPCEntity) chunk.getComponent(i, NPCEntity.getComponentType());
                if (npc == null) continue;
                Ref<EntityStore> ref = chunk.getReferenceTo(i);
                if (ref == null || !ref.isValid()) continue;
                if (isExemptCreature(store, ref, npc)) continue;
                TransformComponent tc = (TransformComponent) chunk.getComponent(
                        i, TransformComponent.getComponentType());
                if (tc == null) continue;
                Vector3d p = tc.getPosition();
                PlotData host = environmentPlotAt(config.worldKey,
                        (int) Math.floor(p.x()), (int) Math.floor(p.z()));
                if (host == null) continue;
                if (creatureGroupKey(host).equals(targetKey)) victims.add(ref);
            }
        });
        int removed = 0;
        for (Ref<EntityStore> v : victims) {
            // A ref may have been invalidated since collection. Skipped or failed removals are not
            // counted.
            if (!v.isValid()) continue;
            try {
                store.removeEntity(v, RemoveReason.REMOVE);
                removed++;
            } catch (Exception ignored) { }
        }
        return removed;
    }

    // Round-robin position over the loaded chunks for scanLiquids.
    private int liquidScanCursor = 0;

    // Clears stray fluids and foreign blocks above the floor on roads and claimed plot edges,
    // visiting loaded chunks round-robin within a ~4 ms budget per call. Chunks without any
    // fluid in the scanned height range are skipped.
    private void scanLiquids(@Nonnull World world) {
        int plotSize = config.plotSize;
        int roadWidth = config.roadWidth;
        int floorY = config.floorHeight;
        int emptyId = blockId("Empty");
        int wallId = blockId(config.wallBlock);
        int wallClaimedId = blockId(config.wallBlockClaimed);
        int roadId = blockId(config.roadBlock);
        int floorId = blockId(config.floorBlock);
        Set<Integer> styles = styleIds(true);
        Set<Integer> letters = letterIds();
        PlotRoadTemplate.Resolved template = this.activeTemplate;
        int cell = plotSize + roadWidth;
        // The scan reaches at least 6 blocks above the floor, or the template height if larger,
        // and never goes above y=319. For example, floorY 64 with templateMaxHeight 4 gives topY
        // 70.
        int topY = Math.min(floorY + Math.max(6, Math.max(1, config.templateMaxHeight)), 319);
        // Sections are 32 blocks tall. floorY 64 and topY 70 both fall in section 2, so only one
        // section is probed.
        int firstSection = Math.floorDiv(floorY + 1, 32);
        int lastSection = Math.floorDiv(topY, 32);

        final List<long[]> chunks = new ArrayList<>();
        world.getChunkStore().getStore().forEachChunk(WorldChunk.getComponentType(), (chunk, cb) -> {
            for (int i = 0; i < chunk.size(); i++) {
                WorldChunk wc = (WorldChunk) chunk.getComponent(i, WorldChunk.getComponentType());
                if (wc != null) chunks.add(new long[]{wc.getX(), wc.getZ()});
            }
        });
        if (chunks.isEmpty()) return;
        // Sorting gives a stable order, so the saved cursor points at the same place in the list
        // between calls.
        chunks.sort((a, b) -> a[0] != b[0] ? Long.compare(a[0], b[0]) : Long.compare(a[1], b[1]));

        int count = chunks.size();
        // Taking the modulo keeps the cursor in range when fewer chunks are loaded than on the
        // last call.
        int start = liquidScanCursor % count;
        HashMap<Long, FluidSection> fluidCache = new HashMap<>();
        HashMap<Long, BlockSection> blockCache = new HashMap<>();
        long deadline = System.nanoTime() + 4_000_000L;
        int visited;
        for (visited = 0; visited < count && System.nanoTime() <= deadline; visited++) {
            long[] c = chunks.get((start + visited) % count);
            // Chunk coordinates times 32 give the block origin of the chunk.
            int baseX = (int) c[0] * 32;
            int baseZ = (int) c[1] * 32;
            boolean hasFluid = false;
            for (int sy = firstSection; sy <= lastSection && !hasFluid; sy++) {
                FluidSection section = fluidSectionAtBlock(world, baseX, sy * 32, baseZ);
                if (section != null && !section.isEmpty()) hasFluid = true;
            }
            if (!hasFluid) continue;
            for (int dx = 0; dx < 32; dx++) {
                int x = baseX + dx;
                for (int dz = 0; dz < 32; dz++) {
                    int z = baseZ + dz;
                    PlotMath.Column column = PlotMath.classify(x, z, plotSize, roadWidth);
                    boolean clean;
                    // Plot interiors are never touched. Road columns are only cleaned where no
                    // plot claims them.
                    if (column == PlotMath.Column.PLOT) {
                        clean = false;
                    } else if (column == PlotMath.Column.ROAD) {
                        clean = environmentPlotAt(config.worldKey, x, z) == null;
                    } else {
                        // Edge columns of a claimed plot that border unclaimed ground.
                        clean = environmentPlotAt(config.worldKey, x, z) != null
                                && (environmentPlotAt(config.worldKey, x + 1, z) == null
                                || environmentPlotAt(config.worldKey, x - 1, z) == null
                                || environmentPlotAt(config.worldKey, x, z + 1) == null
                                || environmentPlotAt(config.worldKey, x, z - 1) == null);
                    }
                    if (!clean) continue;
                    try {
                        // Fluid is cleared at every height. The block is kept when it is a known
                        // world or style block, matches the road template at its cell-relative
                        // position, or is a filler cell. Anything else is set to Empty.
                        for (int y = floorY + 1; y <= topY; y++) {
                            int id = blockCached(world, x, y, z, blockCache);
                            clearFluidCached(world, x, y, z, fluidCache);
                            if (id == wallId || id == wallClaimedId || id == roadId || id == floorId
                                    || styles.contains(id) || letters.contains(id) || id == emptyId) continue;
                            if (template != null && y - floorY <= template.maxH
                                    && template.id(PlotMath.mod(x, cell), PlotMath.mod(z, cell), y - floorY) == id) continue;
                            if (isFillerCell(world, x, y, z)) continue;
                            W7.setBlock(world, x, y, z, "Empty");
                        }
                    } catch (Exception ignored) { }
                }
            }
        }
        // The cursor advances by the number of chunks visited, so the next call resumes where the
        // time budget ran out.
        liquidScanCursor = (start + visited) % count;
    }

    /**
     * Returns null when the section is missing or invalid, or when the lookup throws.
     */
    BlockSection blockSectionAtBlock(@Nonnull World world, int x, int y, int z) {
        try {
            Ref sectionRef = world.getChunkStore().getChunkSectionReferenceAtBlock(x, y, z);
            if (sectionRef == null || !sectionRef.isValid()) return null;
            return (BlockSection) sectionRef.getStore().getComponent(sectionRef, BlockSection.getComponentType());
        } catch (Throwable t) {
            return null;
        }
    }

    // First non-LEAVE action of a merged group (two or more plots) around the column, if any.
    @Nullable
    private ColAction effectiveAction(int x, int z) {
        int plotSize = config.plotSize;
        int roadWidth = config.roadWidth;
        int plotX = PlotMath.plotX(x, plotSize, roadWidth);
        int plotZ = PlotMath.plotZ(z, plotSize, roadWidth);
        // The 3x3 plots around the column are checked. Each merge group is evaluated once, and
        // groups with fewer than 2 members are ignored.
        Set<String> seen = null;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                PlotData p = store.get(plotX + dx, plotZ + dz);
                if (p == null || p.mergeGroup == null || p.mergeGroup.isBlank()) continue;
                if (seen == null) seen = new HashSet<>();
                if (!seen.add(p.mergeGroup)) continue;
                List<PlotData> group = store.mergeGroup(p);
                if (group.size() < 2) continue;
                ColAction action = mergedColumnAction(x, z, membersOf(group));
                if (action != ColAction.LEAVE) return action;
            }
        }
        return null;
    }

}
