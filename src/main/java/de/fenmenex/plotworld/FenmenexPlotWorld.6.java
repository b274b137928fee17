package de.fenmenex.plotworld;
import com.hypixel.hytale.builtin.mounts.MountedByComponent;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.prefab.PrefabCopyableComponent;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

public class FenmenexPlotWorld extends JavaPlugin {

    // What a merged reset does with one column.
    enum ColAction { OPEN, FRAME, ROAD, LEAVE }

    // Which kind of reset applyUnion performs.
    enum BlockMode { MERGE, UNMERGE, DELETE, CLEAR }

    // null = the normal generic road look
    private volatile PlotRoadTemplate.Resolved activeTemplate;

    private PlotConfig config = new PlotConfig();
    private PlotStore store;
    private PlotSnapshotService snapshots;

    // Rewrites every column of the bounding box that the given mode touches, in small scheduled steps on
    // the world thread. Only columns in chunks that could be pinned up front are written. afterStep runs
    // once the whole box has been scanned.
    private void applyUnion(@Nonnull World world, @Nonnull int[] bbox,
            @Nonnull Set<Long> members, @Nonnull BlockMode mode,
            @Nullable Runnable afterStep, @Nullable List<Set<Long>> openBefore) {
        final int minX = bbox[0];
        final int minZ = bbox[1];
        final int maxX = bbox[2];
        final int maxZ = bbox[3];

        final int floorY = config.floorHeight;
        final int bedId = blockId(config.bedrockBlock);
        final int fillId = blockId(config.fillingBlock);
        final int floorId = blockId(config.floorBlock);
        final int wallId = blockId(config.wallBlock);
        final int claimedWallId = blockId(config.wallBlockClaimed);
        final int roadId = blockId(config.roadBlock);
        final int emptyId = blockId("Empty");
        final int underId = blockId(config.underBoundaryBlock);
        final Set<Integer> upperStyleIds = styleIds(true);
        final Set<Integer> lowerStyleIds = styleIds(false);

        // active road template (null = generic road)
        final PlotRoadTemplate.Resolved active = this.activeTemplate;
        final int period = config.period();

        final ChunkStore chunkStore = world.getChunkStore();
        final Set<Long> loadedIndexes = new HashSet<>();
        final List<WorldChunk> selfPinned = new ArrayList<>();
        // scan cursor over the bounding box
        final int[] rx = { minX };
        final int[] rz = { minZ };
        final Runnable[] step = new Runnable[1];
        // Runs on the world thread 50 ms after the call. It pins every chunk of the box that is
        // loaded at that moment, so those chunks stay loaded across all the scheduled steps.
        // Chunks not loaded now are never added later, and their columns are skipped for the whole
        // scan.
        final Runnable startScan = () -> world.execute(() -> {
            // pin every loaded chunk the box touches before the scan
            final int tcx1 = Math.floorDiv(minX, 32);
            final int tcx2 = Math.floorDiv(maxX, 32);
            final int tcz1 = Math.floorDiv(minZ, 32);
            final int tcz2 = Math.floorDiv(maxZ, 32);
            for (int cx = tcx1; cx <= tcx2; cx++) {
                for (int cz = tcz1; cz <= tcz2; cz++) {
                    long idx = ChunkUtil.indexChunk(cx, cz);
                    WorldChunk wc = chunkStore.getChunkComponent(idx, WorldChunk.getComponentType());
                    if (wc != null) {
                        try { wc.addKeepLoaded(); wc.resetKeepAlive(); } catch (Exception ignored) {}
                        loadedIndexes.add(idx);
                        selfPinned.add(wc);
                    }
                }
            }
            // every mode except merge also removes the loose props standing in the reset area
            if (mode != BlockMode.MERGE) try {
                int removed = removePropsInUnion(world, bbox, members, mode);
                if (removed > 0) log(mode.name().toLowerCase() + ": removed " + removed + " prop entit"
                        + (removed == 1 ? "y" : "ies") + " from the reset area");
            } catch (Exception e) { log("prop reset failed: " + e); }
            // The first step is scheduled only after pinning, so every step sees a complete
            // loadedIndexes.
            HytaleServer.SCHEDULED_EXECUTOR.schedule(step[0], 25L, TimeUnit.MILLISECONDS);
        });
        // Each step handles at most 64 columns or 2000 block writes, then schedules the next one.
        step[0] = () -> world.execute(() -> {
            int processed = 0;
            int writes = 0;
            while (processed < 64 && writes < 2000) {
                int x = rx[0];
                int z = rz[0];
                // The cursor runs z-major within each x. The scan ends once x passes maxX, and the
                // pins are released exactly once, before afterStep runs.
                if (x > maxX) {
                    // scan finished: unpin this union's own chunks
                    for (WorldChunk wc : selfPinned) {
                        try { wc.removeKeepLoaded(); } catch (Exception ignored) {}
                    }
                    if (afterStep != null) {
                        // A failing afterStep is printed and does not reach the scheduler.
                        try { afterStep.run(); } catch (Exception e) { e.printStackTrace(); }
                    }
                    return;
                }
                // The cursor moves before the column is handled, so every continue below still
                // makes progress. Example: box z 0..2, after z = 2 rz goes back to 0 and rx moves
                // on.
                if (++rz[0] > maxZ) {
                    rz[0] = minZ;
                    rx[0]++;
                }
                // Skipped columns count toward the 64-column budget too.
                processed++;
                long chunk = ChunkUtil.indexChunk(Math.floorDiv(x, 32), Math.floorDiv(z, 32));
                if (!loadedIndexes.contains(chunk)) continue;

                // null means this mode leaves the column alone.
                int[] colTarget = columnProfile(mode, x, z, members, floorId, roadId, wallId, emptyId);
                // a merge leaves columns alone that were already open before it
                if (colTarget == null
                        || mode == BlockMode.MERGE
                                && wasOpenBefore(x, z, openBefore, config.plotSize, config.roadWidth)) continue;
                int top = colTarget[0];
                int above = colTarget[1];
                String topName = (top == roadId) ? config.roadBlock : config.floorBlock;
                String aboveName = (above == wallId) ? config.wallBlock : "Empty";

                // template road overrides on the road surface
                int tx = -1;
                int tz = -1;
                int rotIdx = 0;
                if (active != null && top == roadId) {
                    tx = PlotMath.mod(x, period);
                    tz = PlotMath.mod(z, period);
                    int tid = active.id(tx, tz, 0);
                    // Only a positive template id replaces the road surface. Zero or less keeps
                    // the configured road block.
                    if (tid > 0) {
                        top = tid;
                        topName = active.name(tx, tz, 0);
                        rotIdx = active.rot(tx, tz, 0);
                    }
                }

                try {
                    if (mode == BlockMode.MERGE) {
                        // merge only fixes the floor row, the row above it and the underground,
                        // and only where they differ from the target
                        int bedB = W7.getBlock(world, x, floorY, z);
                        int frameB = W7.getBlock(world, x, floorY + 1, z);
                        boolean interior = top == floorId && above == emptyId;
                        int tmplFloor = -1;
                        // Template blocks are stripped from interior and wall columns only. Road
                        // columns keep their template decoration.
                        if (active != null && (interior || above == wallId)) {
                            int celX = PlotMath.mod(x, period);
                            int celZ = PlotMath.mod(z, period);
                            tmplFloor = active.id(celX, celZ, 0);
                            // remove template blocks still standing on this column
                            for (int h = 1; h <= active.maxH; h++) {
                                int tid = active.id(celX, celZ, h);
                                if (tid > 0 && W7.getBlock(world, x, floorY + h, z) == tid) {
                                    W7.setBlock(world, x, floorY + h, z, "Empty");
                                    writes++;
                                }
                            }
                        }
                        if (interior) {
                            // Only known road, wall, boundary, style or template-floor blocks are
                            // turned into floor. Any other block at the floor row is kept.
                            if (bedB == roadId || bedB == wallId || bedB == claimedWallId
                                    || bedB == underId
                                    || lowerStyleIds.contains(bedB)
                                    || (tmplFloor > 0 && bedB == tmplFloor)) {
                                W7.setBlock(world, x, floorY, z, config.floorBlock);
                                writes++;
                            }
                            if (frameB == wallId || frameB == claimedWallId
                                    || upperStyleIds.contains(frameB)
                                    || letterIds().contains(frameB)) {
                                W7.setBlock(world, x, floorY + 1, z, "Empty");
                                writes++;
                            }
                        } else if (above == wallId) {
                            // Wall columns carry the under-boundary block in the floor row itself,
                            // not the surface block.
                            if (bedB != underId) {
                                W7.setBlock(world, x, floorY, z, config.underBoundaryBlock);
                                writes++;
                            }
                            // a label letter takes the wall's place where one belongs
                            String letter = labelLetterAt(x, z);
                            int letterId = (letter != null) ? blockId(letter) : -1;
                            // Only a positive id counts as a letter block. Otherwise the plain
                            // wall is restored, and a claimed wall is accepted as it stands.
                            if (letterId > 0) {
                                if (frameB != letterId) {
                                    setBlockWithRotation(world, x, floorY + 1, z, letterId, letter, 0);
                                    writes++;
                                }
                            } else if (frameB != wallId && frameB != claimedWallId) {
                                W7.setBlock(world, x, floorY + 1, z, config.wallBlock);
                                writes++;
                            }
                        } else {
                            if (bedB != roadId) {
                                W7.setBlock(world, x, floorY, z, config.roadBlock);
                                writes++;
                            }
                            if (frameB == wallId || frameB == claimedWallId
                                    || upperStyleIds.contains(frameB)
                                    || letterIds().contains(frameB)) {
                                W7.setBlock(world, x, floorY + 1, z, "Empty");
                                writes++;
                            }
                        }
                        // underground: wall columns get the under-boundary block, all others the filler
                        if (above == wallId) {
                            // Runs from y = 1 to floorY - 1, which leaves bedrock and the floor
                            // row handled above untouched. Only filler or lower-style blocks are
                            // swapped, so other underground blocks survive.
                            for (int zz = 1; zz < floorY; zz++) {
                                int b = W7.getBlock(world, x, zz, z);
                                if (b != underId && (b == fillId || lowerStyleIds.contains(b))) {
                                    W7.setBlock(world, x, zz, z, config.underBoundaryBlock);
                                    writes++;
                                }
                            }
                            // Merge never falls through to the full-height rewrite below.
                            continue;
                        }
                        // Non-wall columns turn boundary and lower-style blocks back into filler
                        // and keep everything else.
                        for (int zz = 1; zz < floorY; zz++) {
                            int b = W7.getBlock(world, x, zz, z);
                            if (b == underId || lowerStyleIds.contains(b)) {
                                W7.setBlock(world, x, zz, z, config.fillingBlock);
                                writes++;
                            }
                        }
                        continue;
                    }
                    // Every other mode rewrites the whole column from 0 to 319. Branch order
                    // matters here: a wall column takes the under-boundary block up to and
                    // including floorY, ahead of the surface block. Example: with floorY 64 that
                    // gives bedrock at 0, boundary from 1 to 64, wall or letter at 65, Empty
                    // above.
                    for (int y = 0; y <= 319; y++) {
                        int want;
                        String name;
                        if (y == 0) { want = bedId; name = config.bedrockBlock; }
                        else if (y <= floorY && above == wallId) { want = underId; name = config.underBoundaryBlock; }
                        else if (y < floorY) { want = fillId; name = config.fillingBlock; }
                        else if (y == floorY) { want = top; name = topName; }
                        else if (y == floorY + 1) {
                            want = above; name = aboveName;
                            // a label letter takes the wall's place where one belongs
                            if (above == wallId) {
                                String letter = labelLetterAt(x, z);
                                int letterId = (letter != null) ? blockId(letter) : -1;
                                if (letterId > 0) { want = letterId; name = letter; }
                            }
                        }
                        else { want = emptyId; name = "Empty"; }

                        // template blocks above the road surface, with their rotation
                        int slotRot = 0;
                        if (y == floorY) {
                            slotRot = rotIdx;
                        } else if (tx >= 0 && y > floorY && y <= floorY + active.maxH) {
                            int tmplId = active.id(tx, tz, y - floorY);
                            if (tmplId > 0) {
                                want = tmplId;
                                name = active.name(tx, tz, y - floorY);
                                slotRot = active.rot(tx, tz, y - floorY);
                            }
                        }

                        // A block is written only when it differs, so re-running a reset on
                        // finished columns writes nothing.
                        if (W7.getBlock(world, x, y, z) != want) {
                            // empty a container before its block is replaced
                            emptyContainerAt(world, x, y, z);
                            if (slotRot != 0) setBlockWithRotation(world, x, y, z, want, name, slotRot);
                            else W7.setBlock(world, x, y, z, name);
                            writes++;
                        }
                        // Fluid is checked even when the block is already Empty, since it can sit
                        // in an Empty cell. The check is limited to floorY and above.
                        if (want == emptyId && y >= floorY && clearEngineFluidAt(world, x, y, z)) {
                            writes++;
                        }
                    }
                } catch (Exception ignored) {
                }
            }
            HytaleServer.SCHEDULED_EXECUTOR.schedule(step[0], 25L, TimeUnit.MILLISECONDS);
        });
        HytaleServer.SCHEDULED_EXECUTOR.schedule(startScan, 50L, TimeUnit.MILLISECONDS);
    }

    // Whether a reset of the given mode writes the column at x/z.
    static boolean resetTouchesColumn(@Nonnull BlockMode mode, int x, int z,
            @Nonnull Set<Long> members, int plotSize, int roadWidth) {
        int period = plotSize + roadWidth;
        int px = Math.floorDiv(x, period);
        int pz = Math.floorDiv(z, period);
        int lx = Math.floorMod(x, period);
        int lz = Math.floorMod(z, period);
        ColAction action = columnAction(x, z, members, plotSize, roadWidth);
        boolean plotInterior = action == ColAction.LEAVE
                && lx < plotSize && lz < plotSize
                && members.contains(cell(px, pz));
        return switch (mode) {
            case MERGE -> action != ColAction.LEAVE;
            case UNMERGE -> action != ColAction.LEAVE;
            case DELETE -> action != ColAction.LEAVE || plotInterior;
            // Clear touches only member plot interiors and opened columns, never frames or roads.
            case CLEAR -> plotInterior || action == ColAction.OPEN;
        };
    }

    // Removes the loose prop entities inside the bounding box whose column the reset touches.
    // Players, NPCs and mounts that currently carry passengers are spared. Returns how many were removed.
    private int removePropsInUnion(@Nonnull World world, @Nonnull int[] bbox,
            @Nonnull Set<Long> members, @Nonnull BlockMode mode) {
        int minX = bbox[0], minZ = bbox[1], maxX = bbox[2], maxZ = bbox[3];
        int plotSize = config.plotSize;
        int roadWidth = config.roadWidth;

        Store<EntityStore> es = world.getEntityStore().getStore();
        List<Ref<EntityStore>> doomed = new ArrayList<>();
        // Only entities with both a prefab-copyable and a transform component are candidates.
        es.forEachChunk(
            (Query<EntityStore>) Archetype.of(PrefabCopyableComponent.getComponentType(),
                    TransformComponent.getComponentType()),
            (ArchetypeChunk<EntityStore> chunk, CommandBuffer<EntityStore> buf) -> {
                Archetype<EntityStore> at = chunk.getArchetype();
                // Archetypes with a player or NPC are skipped as a whole.
                if (at.contains(Player.getComponentType()) || at.contains(NPCEntity.getComponentType())) { return; }
                boolean hasMount = at.contains(MountedByComponent.getComponentType());
                for (int i = 0; i < chunk.size(); i++) {
                    if (hasMount) {
                        MountedByComponent mounted = chunk.getComponent(i, MountedByComponent.getComponentType());
                        // spare only currently occupied mounts
                        if (mounted != null && mounted.getPassengers() != null
                                && !mounted.getPassengers().isEmpty()) { continue; }
                    }
                    TransformComponent t = chunk.getComponent(i, TransformComponent.getComponentType());
                    if (t == null) { continue; }
                    Vector3d p = t.getPosition();
                    // The position is floored to its block column. The box bounds are inclusive.
                    int bx = (int) Math.floor(p.x());
                    int bz = (int) Math.floor(p.z());
                    if (bx < minX || bx > maxX || bz < minZ || bz > maxZ) continue;
                    if (!resetTouchesColumn(mode, bx, bz, members, plotSize, roadWidth)) continue;
                    Ref<EntityStore> ref = chunk.getReferenceTo(i);
                    // Refs are gathered first and removed after the iteration, so the store is not
                    // changed while forEachChunk walks it.
                    if (ref != null && ref.isValid()) doomed.add(ref);
                }
            });
        int removed = 0;
        for (Ref<EntityStore> ref : doomed) {
            // A ref can turn invalid between the collection and this point. Only removals that
            // succeed are counted.
            if (!ref.isValid()) continue;
            try { es.removeEntity(ref, RemoveReason.REMOVE); removed++; } catch (Exception ignored) {}
        }
        return removed;
    }

    // Target {surface block id, block id above it} for a column, or null when the reset leaves it alone.
    private int[] columnProfile(@Nonnull BlockMode mode, int x, int z,
            @Nonnull Set<Long> members, int floorId, int roadId, int wallId, int emptyId) {
        int plotSize = config.plotSize;
        int roadWidth = config.roadWidth;
        int period = plotSize + roadWidth;
        // This applies the same rule as the prop removal, so blocks and props agree on which
        // columns a reset touches.
        if (!resetTouchesColumn(mode, x, z, members, plotSize, roadWidth)) return null;
        int px = Math.floorDiv(x, period);
        int pz = Math.floorDiv(z, period);
        int lx = Math.floorMod(x, period);
        int lz = Math.floorMod(z, period);
        ColAction action = mergedColumnAction(x, z, members);
        boolean plotInterior = action == ColAction.LEAVE
                && lx < plotSize && lz < plotSize
                && members.contains(cell(px, pz));
        PlotMath.Column col = PlotMath.classify(x, z, plotSize, roadWidth);
        // Unmerge and delete restore the standard grid layout of road, wall and floor. Merge uses
        // only the merged action.
        int top = col == PlotMath.Column.ROAD ? roadId : floorId;
        int above = col == PlotMath.Column.WALL ? wallId : emptyId;
        return switch (mode) {
            case MERGE -> {
                if (action == ColAction.OPEN) yield new int[] { floorId, emptyId };
                if (action == ColAction.FRAME) yield new int[] { floorId, wallId };
                if (action == ColAction.ROAD) yield new int[] { roadId, emptyId };
                yield null;
            }
            case UNMERGE -> action == ColAction.LEAVE ? null : new int[] { top, above };
            case DELETE -> action == ColAction.LEAVE && !plotInterior ? null : new int[] { top, above };
            case CLEAR -> plotInterior || action == ColAction.OPEN
                    ? new int[] { floorId, emptyId }
                    : null;
        };
    }

    /**
     * Redraws without an open-before list, so no column is spared as previously open.
     */
    private void redrawMergedGroup(@Nonnull List<PlotData> group) {
        redrawMergedGroup(group, null);
    }

    private void redrawMergedGroup(@Nonnull List<PlotData> group,
            @Nullable List<Set<Long>> openBefore) {
        World world = Universe.get().getWorld(config.worldKey);
        // Without the world or members nothing happens, and no snapshot is marked either.
        if (world == null || group.isEmpty()) { return; }
        if (snapshots != null) {
            snapshots.markChanged(group);
        }
        applyUnion(world, groupBBox(group), membersOf(group), BlockMode.MERGE, null, openBefore);
        // applyUnion only schedules its steps, so this repaint is called before any column is
        // written.
        applyStyleRepaint(world, group);
    }

    public void unmergeGroup(@Nonnull PlotData plot) {
        World world = Universe.get().getWorld(config.worldKey);
        if (world == null) { return; }
        List<PlotData> group = store.mergeGroup(plot);
        Set<Long> cells = membersOf(group);
        int[] bbox = groupBBox(group);
        // The copy is taken before the settings are reset, so the snapshot keeps the pre-unmerge
        // state.
        List<PlotData> oldPlots = PlotSnapshot.copyPlots(group);
        // drop the merge and reset the settings of every member
        for (PlotData p : group) {
            p.mergeGroup = null;

            p.weather = "";
            p.weatherIndex = 0;
            p.timeHour = -1;
            p.pubDropItems = false;
            p.pubDamageEntities = false;
            p.pubInteract = false;
            p.pubBreak = false;
            p.pubBuild = false;
            p.wallStyle = "";
            p.underStyle = "";
        }
        // The settings are saved before any block changes. With before-reset snapshots enabled,
        // the block job is handed to capture instead of being run here.
        store.save();
        if (snapshots != null) { snapshots.markChanged(group); }
        Runnable job = () -> {
            applyUnion(world, bbox, cells, BlockMode.UNMERGE);
            // repaint each freed plot on its own
            for (PlotData p : group) {
                applyStyleRepaint(world, Collections.singletonList(p));
            }
        };
        if (snapshots != null && snapshots.beforeResetEnabled()) {
            snapshots.capture(world, oldPlots, bbox, cells, "unmerge", job);
        } else {
            job.run();
        }
    }

    public int deletePlot(@Nonnull PlotData plot) {
        List<PlotData> group = store.mergeGroup(plot);
        Set<Long> cells = membersOf(group);
        int[] bbox = groupBBox(group);
        // The plots leave the store and n is returned even when the world is not available. In
        // that case no blocks are reset.
        int n = group.size();
        List<PlotData> oldPlots = PlotSnapshot.copyPlots(group);
        for (PlotData p : group) { store.remove(p.px, p.pz); }
        store.save();
        World world = Universe.get().getWorld(config.worldKey);
        if (world != null) {
            Runnable job = () -> applyUnion(world, bbox, cells, BlockMode.DELETE);
            if (snapshots != null && snapshots.beforeResetEnabled()) {
                snapshots.capture(world, oldPlots, bbox, cells, "delete", job);
            } else {
                job.run();
            }
        }
        return n;
    }

    /**
     * Clears blocks and props only. The plot records stay in the store unchanged.
     */
    public void clearPlotOrGroup(@Nonnull PlotData plot) {
        World world = Universe.get().getWorld(config.worldKey);
        if (world == null) { return; }
        List<PlotData> group = store.mergeGroup(plot);
        int[] bbox = groupBBox(group);
        Set<Long> cells = membersOf(group);
        if (snapshots != null) { snapshots.markChanged(group); }
        Runnable job = () -> applyUnion(world, bbox, cells, BlockMode.CLEAR);
        if (snapshots != null && snapshots.beforeResetEnabled()) {
            snapshots.capture(world, PlotSnapshot.copyPlots(group), bbox, cells, "clear", job);
        } else {
            job.run();
        }
    }

    public int[] findNextFreePlot() {
        if (!store.isClaimed(0, 0)) { return new int[] { 0, 0 }; }
        // walk a square spiral outward from the origin
        int x = 0, z = 0, dx = 0, dz = -1;
        // 200 × 200 steps cover the square from -99 to 100 on both axes. Outside it, null means
        // every plot there is claimed.
        int maxSteps = 200 * 200;
        for (int i = 0; i < maxSteps; i++) {
            if (-200 / 2 < x && x <= 200 / 2
                    && -200 / 2 < z && z <= 200 / 2
                    && !store.isClaimed(x, z)) {
                return new int[] { x, z };
            }

            // Turns left at the spiral corners. Starting from (0,0) the visits go (1,0), (1,1),
            // (0,1), (-1,1), (-1,0), (-1,-1), (0,-1), (1,-1), (2,-1).
            if (x == z || (x < 0 && x == -z) || (x > 0 && x == 1 - z)) {
                int t = dx; dx = -dz; dz = t;
            }
            x += dx; z += dz;
        }
        return null;
    }

    public int ownedCount(@Nonnull UUID owner) {
        return store.ownedBy(owner.toString()).size();
    }

    // OPs are never capped; a negative cap means unlimited.
    public boolean atPlotCap(@Nonnull UUID owner) {
        if (isOp(owner)) { return false; }
        int cap = plotCapFor(owner);
        if (cap < 0) { return false; }
        // A cap of 0 blocks every claim, because 0 >= 0.
        return ownedCount(owner) >= cap;
    }

    // the effective cap for a player under the configured limit mode
    public int plotCapFor(@Nonnull UUID owner) {
        return resolvePlotCap(config.plotLimitMode, config.maxPlotsPerPlayer,
                node -> hasNode(owner, node));
    }

    // Outside "rank" mode the flat value applies. In "rank" mode fenmenex.plots.max.unlimited gives -1,
    // else the highest held fenmenex.plots.max.N (1..200) wins; without any such node the flat value applies.
    static int resolvePlotCap(String mode, int flatFloor, @Nonnull Predicate<String> has) {
        if (!"rank".equals(PlotConfig.normalizePlotLimitMode(mode))) { return flatFloor; }
        if (has.test("fenmenex.plots.max.unlimited")) { return -1; }
        // The highest node is tested first, so holding max.3 and max.10 gives 10. Nodes above 200
        // are ignored.
        for (int n = 200; n >= 1; n--) {
            if (has.test("fenmenex.plots.max." + n)) { return n; }
        }
        return flatFloor;
    }

    private boolean hasNode(@Nonnull UUID owner, @Nonnull String node) {
        // A failing lookup counts as not held. In rank mode that falls back to the flat value.
        try {
            return PermissionsModule.get().hasPermission(owner, node);
        } catch (Exception e) { return false; }
    }
}
