package de.fenmenex.plotworld;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Fenmenex Plot World - a grid of plots separated by roads and walls, with claims, trust lists
 * and merging of adjacent plots of the same owner.
 */
public class FenmenexPlotWorld extends JavaPlugin {

    // ================= Config =================
    /**
     * Plugin configuration (world key, plot size, road width, floor height, ...).
     */
    private PlotConfig config = new PlotConfig();

    // ================= Runtime state =================
    /**
     * Claim and merge store.
     */
    private PlotStore store;

    /**
     * Keeps the plot world's spawn chunk pinned so the world stays loaded. */
    private final AtomicBoolean spawnPinned = new AtomicBoolean(false);
    /**
     * Written on the world thread in pinSpawnChunk. volatile so other threads see the latest
     * pinned chunk.
     */
    private volatile WorldChunk pinnedSpawnChunk;

    /**
     * Kinds of action controlled by a plot's public permissions.
     */
    public enum PlotAction {BUILD, BREAK, INTERACT}

    /**
     * Outcome of classifying a column against a merged group.
     */
    enum ColAction {OPEN, FRAME, ROAD, LEAVE}

    /**
     * How a block write over a merged group is applied.
     */
    enum BlockMode {MERGE, UNMERGE, DELETE, CLEAR}

    public boolean mayDo(@Nonnull final String world, final int x, final int z, @Nonnull final UUID uuid,
                         @Nonnull final PlotAction action) {
        if (canBuildAt(world, x, z, uuid)) return true;  // owner, trusted or op - always allowed
        if (!world.equals(config.worldKey)) return true;
        // On a plot column the claimed plot decides; elsewhere only the open gap of a merged group
        // counts, using that group's public permissions.
        PlotData plot;
        // A plot column needs a claimed plot. A road or wall column needs an enclosing merged
        // group whose open gap contains it.
        if (PlotMath.classify(x, z, config.plotSize, config.roadWidth) == PlotMath.Column.PLOT) {
            plot = claimedPlotAt(world, x, z);
        } else {
            plot = environmentPlotAt(world, x, z);
            // outside the merged gap the column is plain road/wall
            if (plot == null || !isInsideMergedGap(x, z, plot)) plot = null;
        }
        // Unclaimed or plain infrastructure columns deny every public action.
        if (plot == null) return false;
        return switch (action) {
            case BUILD -> plot.pubBuild;
            case BREAK -> plot.pubBreak;
            case INTERACT -> plot.pubInteract;
        };
    }

    /**
     * The plot whose settings apply at the column: the plot itself on a plot column, otherwise the
     * merged group whose open gap contains the column, or null.
     */
    @Nullable
    public PlotData actionPlotAt(@Nonnull final String world, final int x, final int z) {
        PlotData plot = environmentPlotAt(world, x, z);
        if (plot == null) return null;
        // On a plot column the plot applies whether or not it is merged.
        if (PlotMath.classify(x, z, config.plotSize, config.roadWidth) == PlotMath.Column.PLOT) return plot;
        return isInsideMergedGap(x, z, plot) ? plot : null;
    }

    /**
     * True for road/wall columns that are not part of a merged group's open gap.
     */
    public boolean isInfrastructureColumn(@Nonnull final String world, final int x, final int z) {
        // Plot columns are never infrastructure, even when unclaimed.
        if (PlotMath.classify(x, z, config.plotSize, config.roadWidth) == PlotMath.Column.PLOT) return false;
        PlotData plot = environmentPlotAt(world, x, z);
        return plot == null || !isInsideMergedGap(x, z, plot);
    }

    public boolean mayDropItems(@Nonnull final String world, final int x, final int z, @Nonnull final UUID uuid) {
        if (isOp(uuid)) return true;
        if (!world.equals(config.worldKey)) return true;
        PlotData plot = environmentPlotAt(world, x, z);
        // Unlike mayDo, a column with no plot permits dropping items.
        if (plot == null) return true;
        String us = uuid.toString();
        if (!plot.isOwner(us) && !plot.isTrusted(us)) return plot.pubDropItems;
        return true;
    }

    public boolean mayActOnPlot(@Nonnull final String world, final int x, final int z, @Nonnull final UUID uuid) {
        if (isOp(uuid)) return true;
        if (!world.equals(config.worldKey)) return true;
        PlotData plot = environmentPlotAt(world, x, z);
        // A column with no plot is open to every player.
        if (plot == null) return true;
        String us = uuid.toString();
        return plot.isOwner(us) || plot.isTrusted(us);
    }

    public boolean mayDamageEntities(@Nonnull final String world, final int x, final int z,
                                     @Nonnull final UUID uuid) {
        if (isOp(uuid)) return true;
        if (!world.equals(config.worldKey)) return true;
        PlotData plot = environmentPlotAt(world, x, z);
        // A column with no plot permits damaging entities.
        if (plot == null) return true;
        String us = uuid.toString();
        if (!plot.isOwner(us) && !plot.isTrusted(us)) return plot.pubDamageEntities;
        return true;
    }

    public boolean canBuildAt(@Nonnull final String world, final int x, final int z, @Nonnull final UUID uuid) {
        if (!world.equals(config.worldKey)) return true;         // other worlds untouched
        // Plot interiors: ops, the owner and trusted players may build.
        PlotMath.Column col = PlotMath.classify(x, z, config.plotSize, config.roadWidth);
        // Road and wall are handled before the op check. canBuildOnInfra applies the op rule
        // itself, but only inside an open gap.
        if (col == PlotMath.Column.ROAD || col == PlotMath.Column.WALL) {
            // infrastructure is only writable inside a merged group's open gap
            return canBuildOnInfra(world, x, z, uuid);
        }
        if (isOp(uuid)) return true;
        int px = PlotMath.plotX(x, config.plotSize, config.roadWidth);
        int pz = PlotMath.plotZ(z, config.plotSize, config.roadWidth);
        PlotData p = store.get(px, pz);
        // An unclaimed plot is closed to everyone except ops, who already returned above.
        if (p == null) return false;
        String us = uuid.toString();
        return p.isOwner(us) || p.isTrusted(us);
    }

    /**
     * Road and wall columns may only be built on where they lie in the open gap of a merged group,
     * and only by an op or by the owner or a trusted player of that group.
     */
    public boolean canBuildOnInfra(@Nonnull final String world, final int x, final int z, @Nonnull final UUID uuid) {
        if (!world.equals(config.worldKey)) return true;
        int px = PlotMath.plotX(x, config.plotSize, config.roadWidth);
        int pz = PlotMath.plotZ(z, config.plotSize, config.roadWidth);
        String us = uuid.toString();
        boolean op = isOp(uuid);
        // check the column's own cell and its 4 neighbours for a merged group enclosing the column
        int[][] around = {{px, pz}, {px + 1, pz}, {px - 1, pz}, {px, pz + 1}, {px, pz - 1}};
        for (int[] c : around) {
            PlotData p = store.get(c[0], c[1]);
            // Plots that are not merged never open infrastructure.
            if (p == null || p.mergeGroup == null || p.mergeGroup.isBlank()) continue;
            if (!isInsideMergedGap(x, z, p)) continue;      // not OPEN for this group
            if (op || p.isOwner(us) || p.isTrusted(us)) return true;
        }
        return false;
    }

    // ================= Generic plot data =================
    @Nullable
    public Vector3d playerPos(@Nonnull final Store<EntityStore> store, @Nonnull final Ref<EntityStore> ref) {
        // Any failure reading the transform is reported as null.
        try {
            TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
            return tc != null ? tc.getTransform().getPosition() : null;
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Current plot coordinates of the player, or null when the world is other or they're on the road.
     */
    @Nullable
    public int[] currentPlotCoords(@Nonnull final World world, @Nonnull final Store<EntityStore> store,
                                   @Nonnull final Ref<EntityStore> ref) {
        if (!world.getName().equals(config.worldKey)) return null;
        Vector3d pos = playerPos(store, ref);
        if (pos == null) return null;
        // Math.floor rather than a cast, so negative positions map to the right block. -0.5
        // becomes -1, where a cast would give 0.
        int x = (int) Math.floor(pos.x());
        int z = (int) Math.floor(pos.z());
        PlotData plot = environmentPlotAt(config.worldKey, x, z);
        // a plot found at the position takes precedence
        if (plot != null) return new int[]{plot.px, plot.pz};
        // Wall columns still report the plot they border. Only road columns report none.
        if (PlotMath.classify(x, z, config.plotSize, config.roadWidth) == PlotMath.Column.ROAD) return null;
        return new int[]{PlotMath.plotX(x, config.plotSize, config.roadWidth),
                PlotMath.plotZ(z, config.plotSize, config.roadWidth)};
    }

    /**
     * Teleports onto a plot: to its stored spawn when the plot has one, otherwise to the
     * centre of the plot, two blocks above the floor.
     */
    public void teleportToPlot(@Nonnull final Store<EntityStore> store, @Nonnull final Ref<EntityStore> ref,
                               @Nonnull final World entryWorld, final int px, final int pz) {
        PlotData plot = this.store.get(px, pz);
        Transform tf;
        int chunkX;
        int chunkZ;
        if (plot != null && plot.hasSpawn) {
            // the plot's stored spawn
            tf = new Transform(plot.spawnX, plot.spawnY, plot.spawnZ,
                    plot.spawnPitch, plot.spawnYaw, 0f);
            // These hold block coordinates, not chunk coordinates. They are turned into a chunk
            // index by indexChunkFromBlock later.
            chunkX = (int) Math.floor(plot.spawnX);
            chunkZ = (int) Math.floor(plot.spawnZ);
        } else {
            // plot centre
            int wx = PlotMath.plotCenterX(px, config.plotSize, config.roadWidth);
            int wz = PlotMath.plotCenterZ(pz, config.plotSize, config.roadWidth);
            // Adding 0.5 puts the player in the middle of the centre block, two blocks above the
            // floor.
            tf = new Transform(wx + 0.5, config.floorHeight + 2, wz + 0.5);
            chunkX = wx;
            chunkZ = wz;
        }
        teleportPlayerInto(store, ref, entryWorld, tf, chunkX, chunkZ);
    }

    /**
     * Teleports the player into the plot world, loading the world on demand and pinning its spawn chunk.
     */
    private void teleportPlayerInto(@Nonnull final Store<EntityStore> store, @Nonnull final Ref<EntityStore> ref,
                                    @Nonnull final World entryWorld, @Nonnull final Transform target,
                                    final int targetX, final int targetZ) {
        World world = Universe.get().getWorld(config.worldKey);
        if (world != null) {
            // The generator is installed on an already loaded world as well, not only on fresh
            // loads.
            installGenerator(world);
            // load the target chunk before teleporting
            chunkLoadThenTeleport(store, ref, entryWorld, world, target, targetX, targetZ);
            return;
        }
        // World not loaded: make sure it exists on disk, load it, install the generator,
        // pin its spawn chunk and teleport.
        ensureWorldOnDisk();
        // Cleared before the load so pinSpawnChunk runs again for the new world instance.
        spawnPinned.set(false);   // the newly loaded world needs its own pin
        try {
            Universe.get().loadWorld(config.worldKey).whenComplete((w, e) -> {
                if (e == null && w != null) {
                    installGenerator(w);
                    // The pin is requested before the teleport, so the world has a keep-loaded
                    // chunk before the player arrives.
                    pinSpawnChunk(w);          // keep it loaded
                    chunkLoadThenTeleport(store, ref, entryWorld, w, target, targetX, targetZ);
                } else {
                    log("on-demand loadWorld failed: " + (e != null ? e.getMessage() : "null world"));
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads the chunk of the target spot asynchronously and teleports on the entry world's thread
     * once the load completes, whatever its result.
     */
    private void chunkLoadThenTeleport(@Nonnull final Store<EntityStore> store, @Nonnull final Ref<EntityStore> ref,
                                       @Nonnull final World entryWorld, @Nonnull final World world,
                                       @Nonnull final Transform target, final int targetX, final int targetZ) {
        // The player's store belongs to the entry world, so the Teleport component is added on
        // that world's thread.
        Runnable teleport = () -> entryWorld.execute(() -> {
            try {
                store.addComponent(ref, Teleport.getComponentType(), Teleport.createForPlayer(world, target));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        try {
            // whenComplete runs the teleport on both success and failure of the chunk load.
            W7.getChunkAsync(world, ChunkUtil.indexChunkFromBlock(targetX, targetZ))
                    .whenComplete((ch, e) -> teleport.run());
        } catch (Exception e) {
            // Covers a synchronous throw from the chunk request itself.
            teleport.run();    // a failed chunk load never blocks the teleport
        }
    }

    /**
     * Pins the chunk at the centre of plot (0, 0) so the plot world stays loaded. Runs once until
     * the pin flag is reset; a failed attempt resets it so a later call can retry.
     */
    private void pinSpawnChunk(@Nonnull final World world) {
        ChunkStore cs = world.getChunkStore();
        // Checked before the compareAndSet, so an unavailable store leaves the flag clear for a
        // later call.
        if (cs == null || cs.getStore() == null) return;
        // Only one caller gets past this until the flag is reset, so the chunk is pinned once.
        if (!spawnPinned.compareAndSet(false, true)) return;
        try {
            int cx = PlotMath.plotCenterX(0, config.plotSize, config.roadWidth);
            int cz = PlotMath.plotCenterZ(0, config.plotSize, config.roadWidth);
            long idx = ChunkUtil.indexChunkFromBlock(cx, cz);
            W7.getChunkAsync(world, idx).whenComplete((ch, e) -> world.execute(() -> {
                try {
                    // Looked up from the chunk store on the world thread after the load, rather
                    // than using the async result.
                    WorldChunk wc = world.getChunkStore().getChunkComponent(idx, WorldChunk.getComponentType());
                    if (wc != null) {
                        wc.addKeepLoaded();     // pin => unloader leaves it alone
                        wc.resetKeepAlive();
                        pinnedSpawnChunk = wc;
                        log("Pinned plot-world spawn chunk - world stays loaded.");
                    } else {
                        // The flag is cleared so the next world load tries the pin again.
                        spawnPinned.set(false);   // chunk not resolvable => retry on the next load
                    }
                } catch (Exception pe) {
                    pe.printStackTrace();
                    spawnPinned.set(false);
                }
            }));
        } catch (Exception e) {
            e.printStackTrace();
            // A synchronous failure also clears the flag to allow a retry.
            spawnPinned.set(false);
        }
    }

    /**
     * Saves the player's current position and rotation as this plot's spawn.
     */
    public void setPlotSpawn(@Nonnull final PlotData plot, @Nonnull final Store<EntityStore> store,
                             @Nonnull final Ref<EntityStore> ref) {
        try {
            TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
            if (tc == null) return;
            final Transform tf = tc.getTransform();
            Vector3d p = tf.getPosition();
            plot.spawnX = p.x();
            plot.spawnY = p.y();
            plot.spawnZ = p.z();
            // When reading the rotation throws, the spawn keeps its position with zero pitch and
            // yaw.
            try {   // rotation is optional; fall back to zero
                final Rotation3f rotation = tf.getRotation();
                plot.spawnPitch = rotation.pitch();
                plot.spawnYaw = rotation.yaw();
            } catch (Exception ex) {
                plot.spawnPitch = 0f;
                plot.spawnYaw = 0f;
            }
            plot.hasSpawn = true;
            // Persisted at once. A thrown exception skips the save, though fields set before the
            // throw stay changed in memory.
            this.store.save();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ================= Group merge =================

    /**
     * Block bounds {minX, minZ, maxX, maxZ} covering all plots of a merge group.
     */
    int[] groupBBox(@Nonnull final List<PlotData> members) {
        // Reduces the members to the min and max cell, then converts those to block bounds. With
        // an empty list the extremes stay at Integer.MAX_VALUE and Integer.MIN_VALUE.
        int px0 = Integer.MAX_VALUE, pz0 = Integer.MAX_VALUE, px1 = Integer.MIN_VALUE, pz1 = Integer.MIN_VALUE;
        for (PlotData m : members) {
            px0 = Math.min(px0, m.px);
            px1 = Math.max(px1, m.px);
            pz0 = Math.min(pz0, m.pz);
            pz1 = Math.max(pz1, m.pz);
        }
        return new int[]{PlotMath.plotMinX(px0, config.plotSize, config.roadWidth),
                PlotMath.plotMinZ(pz0, config.plotSize, config.roadWidth),
                PlotMath.plotMaxX(px1, config.plotSize, config.roadWidth),
                PlotMath.plotMaxZ(pz1, config.plotSize, config.roadWidth)};
    }

    /**
     * Packed plot cell (x,z) - key type for membership tests.
     */
    static long cell(final int px, final int pz) {
        // px fills the high 32 bits and pz the low 32. The mask stops a negative pz from
        // sign-extending over px. Example: cell(1, -1) = 0x00000001FFFFFFFF, and without the mask
        // the XOR would flip every px bit.
        return ((long) px << 32) ^ (pz & 0xFFFFFFFFL);
    }

    /**
     * Member cells of a group as a lookup set.
     */
    Set<Long> membersOf(@Nonnull final List<PlotData> group) {
        final Set<Long> m = new HashSet<>();
        for (PlotData p : group) m.add(cell(p.px, p.pz));
        return m;
    }

    /**
     * The column's status within a merged group, using the configured plot size and road width.
     */
    private ColAction mergedColumnAction(final int x, final int z, @Nonnull final Set<Long> group) {
        return columnAction(x, z, group, config.plotSize, config.roadWidth);
    }

    /**
     * Column classification within a merged group: plot edges open toward member neighbours and
     * frame toward the rest, roads between two members open, a road crossing opens when all four
     * surrounding cells are members and stays road with three.
     * static -> no world/config state.
     */
    static ColAction columnAction(final int x, final int z, @Nonnull final Set<Long> group,
                                  final int plotSize, final int roadWidth) {
        // Coordinates are split by the grid period, plot plus road. floorDiv and floorMod keep
        // negative coordinates in the right cell. Example: plotSize 32 and roadWidth 7 give period
        // 39, and x = -1 gives px = -1 and rx = 38, which is road because rx >= 32.
        final int ps = plotSize, period = ps + roadWidth;
        final int px = Math.floorDiv(x, period), pz = Math.floorDiv(z, period);
        final int rx = Math.floorMod(x, period), rz = Math.floorMod(z, period);
        final boolean inX = rx < ps, inZ = rz < ps;
        if (inX && inZ) {                                      // in the plot square
            if (!group.contains(cell(px, pz))) return ColAction.LEAVE;
            final boolean onWestEdge = rx == 0, onEastEdge = rx == ps - 1,
                    onNorthEdge = rz == 0, onSouthEdge = rz == ps - 1;
            if (!onWestEdge && !onEastEdge && !onNorthEdge && !onSouthEdge) return ColAction.LEAVE;
            // A corner opens only when the side neighbour, the front neighbour and the diagonal
            // cell are all members. Otherwise a wall post would be left missing at the corner.
            if ((onWestEdge || onEastEdge) && (onNorthEdge || onSouthEdge)) {   // corner -> needs all three neighbours
                final int nx = onWestEdge ? px - 1 : px + 1, nz = onNorthEdge ? pz - 1 : pz + 1;
                final boolean a = group.contains(cell(nx, pz)), b = group.contains(cell(px, nz)),
                        c = group.contains(cell(nx, nz));
                return (a && b && c) ? ColAction.OPEN : ColAction.FRAME;
            }
            if (onWestEdge || onEastEdge) {                         // X edge: wall only toward non-members
                final int nx = onWestEdge ? px - 1 : px + 1;
                return group.contains(cell(nx, pz)) ? ColAction.OPEN : ColAction.FRAME;
            }
            final int nz = onNorthEdge ? pz - 1 : pz + 1;           // Z edge
            return group.contains(cell(px, nz)) ? ColAction.OPEN : ColAction.FRAME;
        }
        // Here rx >= ps but rz < ps, so the column is the road strip between cell px and cell px +
        // 1.
        if (inZ) {                                                 // road between two plots along X
            if (!group.contains(cell(px, pz)) || !group.contains(cell(px + 1, pz)))
                return ColAction.LEAVE;
            // at a plot edge the road opens only when the neighbouring row is merged as well
            if (rz == 0 || rz == ps - 1) {
                final int nz = (rz == 0) ? pz - 1 : pz + 1;
                return (group.contains(cell(px, nz)) && group.contains(cell(px + 1, nz)))
                        ? ColAction.OPEN : ColAction.FRAME;
            }
            return ColAction.OPEN;
        }
        if (inX) {                                                 // road between two plots along Z
            if (!group.contains(cell(px, pz)) || !group.contains(cell(px, pz + 1)))
                return ColAction.LEAVE;
            if (rx == 0 || rx == ps - 1) {
                final int nx = (rx == 0) ? px - 1 : px + 1;
                return (group.contains(cell(nx, pz)) && group.contains(cell(nx, pz + 1)))
                        ? ColAction.OPEN : ColAction.FRAME;
            }
            return ColAction.OPEN;
        }
        // road crossing: open with 4 member cells around, road with 3
        final int adj = (group.contains(cell(px, pz)) ? 1 : 0) + (group.contains(cell(px + 1, pz)) ? 1 : 0)
                + (group.contains(cell(px, pz + 1)) ? 1 : 0) + (group.contains(cell(px + 1, pz + 1)) ? 1 : 0);
        // With all four cells merged the crossing opens. With three it gets road back, and with
        // fewer than three it is left alone.
        return adj == 4 ? ColAction.OPEN : adj == 3 ? ColAction.ROAD : ColAction.LEAVE;
    }

    /**
     * True when the column lies inside the OPEN interior of its plot's merged group.
     */
    public boolean isInsideMergedGap(final int x, final int z, @Nonnull final PlotData plot) {
        if (plot.mergeGroup == null || plot.mergeGroup.isBlank()) return false;
        final List<PlotData> group = store.mergeGroup(plot);
        // A group with one member has no gap, so nothing is ever open for it.
        if (group.size() < 2) return false;
        return mergedColumnAction(x, z, membersOf(group)) == ColAction.OPEN;
    }

   // ================= Groups =================

    /**
     * Merges the plot at (px, pz) with every plot of the same owner connected to it through side
     * adjacency (also indirectly) into one merge group, resets the per-plot settings of the group
     * and redraws it.
     *
     * @return number of connected plots besides the start plot, or 0 when nothing was merged
     */
    public int mergeAdjacent(final int px, final int pz, @Nonnull final String ownerUuid) {
        final PlotData start = store.get(px, pz);
        if (start == null) return 0;

        // breadth-first search over side-adjacent plots of the same owner
        final List<PlotData> component = new ArrayList<>();
        final Set<Long> seen = new HashSet<>();
        final ArrayDeque<PlotData> queue = new ArrayDeque<>();
        queue.add(start);
        // Marked before the loop. seen.add is false for plots already queued, so each plot enters
        // the queue once.
        seen.add(start.key());
        final int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        while (!queue.isEmpty()) {
            final PlotData cur = queue.poll();
            component.add(cur);
            for (final int[] d : dirs) {
                final PlotData nb = store.get(cur.px + d[0], cur.pz + d[1]);
                if (nb != null && ownerUuid.equals(nb.ownerUuid) && seen.add(nb.key())) {
                    queue.add(nb);
                }
            }
        }
        // A lone plot is left untouched, including its settings.
        if (component.size() < 2) return 0;   // no adjacent same-owner plot -> nothing to merge

        // remember the members of every group touched by the component, so the redraw can reset
        // columns that were open before
        final Map<String, Set<Long>> prevGroups = new LinkedHashMap<>();
        for (PlotData c : component) {
            if (c.mergeGroup == null || c.mergeGroup.isBlank() || prevGroups.containsKey(c.mergeGroup)) continue;
            prevGroups.put(c.mergeGroup, membersOf(store.mergeGroup(c)));
        }

        // reuse the first existing group id of the component, otherwise create a new one
        String groupId = null;
        // The component is in breadth-first order with start first, so start's own group id wins
        // when it has one.
        for (PlotData c : component) {
            if (c.mergeGroup != null && !c.mergeGroup.isBlank()) {
                groupId = c.mergeGroup;
                break;
            }
        }
        if (groupId == null) groupId = PlotStore.newGroupId();
        final String finalGroupId = groupId;
        // Relabelling a plot carries its whole former group along. Plots of that group outside the
        // component join as well, which is why the group is fetched again below.
        for (PlotData c : component) relabelGroup(c, finalGroupId);

        final List<PlotData> group = store.mergeGroup(start);
        syncGroupLists(group);
        // a merged group drops the per-plot settings: weather, time, public permissions and styles
        for (PlotData g : group) {
            g.weather = "";
            g.weatherIndex = 0;
            g.timeHour = -1;
            g.pubDropItems = false;
            g.pubDamageEntities = false;
            g.pubInteract = false;
            g.pubBreak = false;
            g.pubBuild = false;
            g.wallStyle = "";
            g.underStyle = "";
        }
        store.save();
        // null tells the redraw there were no former groups to reset.
        redrawMergedGroup(store.mergeGroup(start), prevGroups.isEmpty() ? null : new ArrayList<>(prevGroups.values()));
        // Counts only the connected component. Plots that joined through a former group are not
        // counted.
        return component.size() - 1;   // component minus start
    }

    /**
     * Moves the member to the new group id; when it had another group, all plots of that group follow.
     */
    private void relabelGroup(@Nonnull final PlotData member, @Nonnull final String newId) {
        final String oldId = member.mergeGroup;
        if (oldId == null || oldId.isBlank() || oldId.equals(newId)) {
            member.mergeGroup = newId;
            return;
        }
        // Scans every stored plot, so the cost grows with the total number of plots.
        for (PlotData p : store.all()) {
            if (oldId.equals(p.mergeGroup)) p.mergeGroup = newId;
        }
        member.mergeGroup = newId;
    }


    // ================= Blocks =================
    /**
     * Asset index of the named block type, or Integer.MIN_VALUE when the lookup fails.
     */
    int blockId(final String name) {
        try {
            return BlockType.getAssetMap().getIndex(name);
        } catch (Exception e) {
            // Callers must check for Integer.MIN_VALUE before using the id.
            return Integer.MIN_VALUE;
        }
    }

    // ================= Merge compute & redraw =================

    private void applyUnion(@Nonnull final World world, @Nonnull final int[] bbox, @Nonnull final Set<Long> members,
                            @Nonnull final BlockMode mode) {
        applyUnion(world, bbox, members, mode, null, null);
    }

    private void applyUnion(@Nonnull final World world, @Nonnull final int[] bbox, @Nonnull final Set<Long> members,
                            @Nonnull final BlockMode mode, @Nullable final Runnable onDone) {
        applyUnion(world, bbox, members, mode, onDone, null);
    }

    /**
     * True when the column was OPEN in any of the given former groups.
     */
    static boolean wasOpenBefore(final int x, final int z, @Nullable final List<Set<Long>> prevGroups,
                                 final int plotSize, final int roadWidth) {
        // No former groups means no column was open before.
        if (prevGroups == null) return false;
        for (Set<Long> prev : prevGroups) {
            if (columnAction(x, z, prev, plotSize, roadWidth) == ColAction.OPEN) return true;
        }
        return false;
    }
}
