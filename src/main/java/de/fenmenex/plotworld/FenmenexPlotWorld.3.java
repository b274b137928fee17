package de.fenmenex.plotworld;
import com.hypixel.hytale.protocol.packets.world.ClearEditorTimeOverride;
import com.hypixel.hytale.protocol.packets.world.UpdateEditorTimeOverride;
import com.hypixel.hytale.protocol.packets.world.UpdateTime;
import com.hypixel.hytale.protocol.packets.world.UpdateWeather;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.io.adapter.PacketAdapters;
import com.hypixel.hytale.server.core.io.adapter.PacketFilter;
import com.hypixel.hytale.server.core.io.handlers.game.GamePacketHandler;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.FluidSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public class FenmenexPlotWorld extends JavaPlugin {

    private PlotStore store;
    private ScheduledExecutorService scheduler;
    private final Map<UUID, Integer> playerPlotWeather = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> playerPlotTime = new ConcurrentHashMap<>();
    /** Identity hashes of our own packets that the environment filter lets through once. */
    private final Set<Integer> bypassPackets = ConcurrentHashMap.newKeySet();
    /** Round-robin position of the structure scan over the sorted chunk list. */
    private int structScanCursor = 0;
    /** Per chunk key: the section change counters seen at the last render. */
    private final HashMap<Long, int[]> structSectionCtr = new HashMap<>();

    enum ColAction {
        OPEN,
        FRAME,
        ROAD,
        LEAVE
    }

    /**
     * Renders the plot grid's roads, walls, floors and ground layers into loaded chunks, leaving
     * plot columns alone. Work per pass is capped by a chunk budget and a wall-clock deadline, and
     * chunks whose section counters have not moved since their last render are skipped.
     */
    private void scanStructure(@Nonnull World world) {
        int plotSize = config.plotSize, roadWidth = config.roadWidth, floorH = config.floorHeight;
        int bedrockId = blockId(config.bedrockBlock), fillingId = blockId(config.fillingBlock),
                floorId = blockId(config.floorBlock), wallId = blockId(config.wallBlock),
                wallClaimedId = blockId(config.wallBlockClaimed), roadId = blockId(config.roadBlock),
                emptyId = blockId("Empty"), unboId = blockId(config.underBoundaryBlock);
        Set<Integer> boundaryIds = styleIds(true), groundIds = styleIds(false);
        PlotRoadTemplate.Resolved tmpl = activeTemplate;
        // The height limit is always at least floorH + 1, even with no template or a template
        // height of zero.
        int maxH = floorH + Math.max(tmpl != null ? tmpl.maxH : 1, Math.max(1, config.templateMaxHeight));
        int stride = plotSize + roadWidth;
        // Highest section index the scan touches. Example: floorH 64 and maxH 72 give floorDiv(72,
        // 32) = 2, so sections 0 to 2 are checked.
        int topSec = Math.floorDiv(Math.max(floorH + 1, maxH), 32);
        ChunkStore chunkStore = world.getChunkStore();

        // Any merge group at all? If not, skip all the neighbour checks.
        boolean couldMerge = false;
        // Checked once per pass, so the per-chunk neighbour search runs only while some plot has a
        // non-blank merge group.
        for (PlotData pd : store.all()) {
            if (pd.mergeGroup != null && !pd.mergeGroup.isBlank()) { couldMerge = true; break; }
        }
        final boolean couldMergeF = couldMerge;

        // Live chunks in a stable order. The scan is capped per pass and spreads
        // over passes via the round-robin cursor.
        ArrayList<long[]> chunks = new ArrayList<>();
        chunkStore.getStore().forEachChunk(WorldChunk.getComponentType(), (ref, buf) -> {
            for (int i = 0; i < ref.size(); i++) {
                WorldChunk wc = ref.getComponent(i, WorldChunk.getComponentType());
                if (wc != null) chunks.add(new long[]{wc.getX(), wc.getZ()});
            }
        });
        if (chunks.isEmpty()) return;
        // Sorting by x, then z, gives the cursor the same meaning across passes as long as the set
        // of loaded chunks stays the same.
        chunks.sort((a, b) -> a[0] != b[0] ? Long.compare(a[0], b[0]) : Long.compare(a[1], b[1]));
        int n = chunks.size();
        // The chunk count can shrink between passes, so the stored cursor is reduced modulo the
        // current count.
        int start = structScanCursor % n;
        // At least 16 chunks per pass but never more than n, so no chunk is visited twice in one
        // pass.
        int budget = Math.min(n, Math.max(16, config.structScanChunksPerPass));
        BlockSection[] secs = new BlockSection[topSec + 1];
        boolean[] secChanged = new boolean[topSec + 1];
        int done = 0;
        // The deadline is only checked after a chunk has been fully rendered, so a pass can run
        // past 4 ms by one chunk.
        long deadline = System.nanoTime() + 4_000_000;   // hard ~4 ms wall-clock cap per pass
        boolean overran = false;
        for (; done < budget && !overran; done++) {
            long[] cc = chunks.get((start + done) % n);
            int cx = (int) cc[0], cz = (int) cc[1];
            int bX = cx * 32, bZ = cz * 32;
            // cz is masked to its low 32 bits so a negative cz does not sign-extend over cx.
            // Example: cx 1 and cz -1 give 0x00000001FFFFFFFF.
            long ck = ((long) cx << 32) ^ (cz & 0xffffffffL);
            Arrays.fill(secs, null);
            Arrays.fill(secChanged, false);
            // ONE getComponent per section per chunk: the resolved section is reused
            // for both the changed-check and the per-block writes below.
            int[] ctr = structSectionCtr.get(ck);
            boolean anyChanged = false;
            for (int py = 0; py <= topSec; py++) {
                BlockSection s = blockSectionAtBlock(world, bX, py * 32, bZ);
                secs[py] = s;
                if (s != null) {
                    // Counters are kept as 16-bit values (0 to 65535), so the -1 stored for a
                    // missing section never matches a live one.
                    int ch = s.getGlobalChangeCounter() & 0xffff;
                    // A chunk with no stored counters, or fewer entries than topSec + 1, counts as
                    // changed in that section.
                    if (ctr == null || ctr.length <= py || ctr[py] != ch) { secChanged[py] = true; anyChanged = true; }
                }
            }
            // No counter changed in any section -> no block in this chunk changed:
            // nothing to render, nothing to do.
            if (!anyChanged) continue;
            // Per-chunk merge flag: does any plot near this chunk belong to a merge
            // group? If not, the per-column neighbour searches below are skipped.
            boolean chunkMerges = false;
            if (couldMergeF) {
                // Plot indices of the chunk's first and last column. The search widens by one plot
                // on every side so merged neighbours touching the chunk are found.
                int cpX0 = PlotMath.plotX(bX, plotSize, roadWidth), cpX1 = PlotMath.plotX(bX + 31, plotSize, roadWidth);
                int cpZ0 = PlotMath.plotZ(bZ, plotSize, roadWidth), cpZ1 = PlotMath.plotZ(bZ + 31, plotSize, roadWidth);
                scan:
                for (int px = cpX0 - 1; px <= cpX1 + 1; px++)
                    for (int pz = cpZ0 - 1; pz <= cpZ1 + 1; pz++) {
                        PlotData q = store.get(px, pz);
                        if (q != null && q.mergeGroup != null && !q.mergeGroup.isBlank()) { chunkMerges = true; break scan; }
                    }
            }
            for (int lx = 0; lx < 32; lx++) {
                int x = bX + lx;
                for (int lz = 0; lz < 32; lz++) {
                    int z = bZ + lz;
                    ColAction effA = null;
                    if (chunkMerges) {
                        effA = effectiveAction(x, z);
                        if (effA == ColAction.OPEN) continue;  // inside merged area: no ground at all
                    }
                    int gId; int boundaryId; boolean isRoadCol; String gName;
                    if (effA == ColAction.FRAME) { gId = floorId; gName = config.floorBlock; boundaryId = wallId; isRoadCol = false; }
                    else if (effA == ColAction.ROAD) { gId = roadId; gName = config.roadBlock; boundaryId = emptyId; isRoadCol = true; }
                    else {
                        PlotMath.Column col = PlotMath.classify(x, z, plotSize, roadWidth);
                        // Columns classified as PLOT are never written here.
                        if (col == PlotMath.Column.PLOT) continue;  // protected: player data owns this column
                        isRoadCol = (col == PlotMath.Column.ROAD);
                        gId = isRoadCol ? roadId : floorId; gName = isRoadCol ? config.roadBlock : config.floorBlock;
                        boundaryId = (col == PlotMath.Column.WALL) ? wallId : emptyId;
                    }
                    // Road cells take the template's level-0 block and rotation where it has one.
                    int t0px = 0, t0pz = 0, t0rot = 0;
                    if (isRoadCol && tmpl != null) {
                        t0px = PlotMath.mod(x, stride); t0pz = PlotMath.mod(z, stride);
                        int t0id = tmpl.id(t0px, t0pz, 0);
                        if (t0id > 0) { gId = t0id; gName = tmpl.name(t0px, t0pz, 0); t0rot = tmpl.rot(t0px, t0pz, 0); }
                    }
                    // Wall columns get one extra layer (floorH + 1) for the wall cell. Road and
                    // floor columns stop at floorH.
                    int frameTop = (boundaryId == emptyId) ? floorH : floorH + 1;
                    int wallMode = 0;            // 0 = no walls, 1 = plain wall, 2 = style wall, 3 = merge frame
                    String styleWall = null;
                    int[] styleWallIds = null;
                    String undName = config.fillingBlock; int undId = fillingId;
                    if (boundaryId == wallId) {
                        undName = config.underBoundaryBlock; undId = unboId;
                        if (effA == ColAction.FRAME) {
                            wallMode = 3;
                        } else {
                            wallMode = 1;
                            PlotData pdw = store.get(PlotMath.plotX(x, plotSize, roadWidth), PlotMath.plotZ(z, plotSize, roadWidth));
                            if (pdw != null) {
                                if (pdw.wallStyle != null && !pdw.wallStyle.isBlank() && blockId(pdw.wallStyle) > 0) {
                                    wallMode = 2; styleWall = pdw.wallStyle;
                                    styleWallIds = styleAcceptIds(pdw.wallStyle);
                                }
                                if (pdw.underStyle != null && !pdw.underStyle.isBlank()) {
                                    int uid = blockId(pdw.underStyle);
                                    if (uid > 0) { undName = pdw.underStyle; undId = uid; }
                                }
                            }
                        }
                    }
                    for (int y = 0; y <= frameTop; y++) {
                        int sy = Math.floorDiv(y, 32);
                        // Only sections whose counter moved are compared. Elsewhere, live is
                        // assumed to equal desired.
                        if (!secChanged[sy]) continue;   // unchanged section: all desired == live
                        BlockSection s = secs[sy];
                        if (s == null) continue;
                        int live;
                        // If a cell cannot be read, it is skipped rather than overwritten.
                        try { live = s.get(x, y, z); } catch (Throwable tt) { continue; }
                        int desired; String gn;
                        // Layering: bedrock at y 0, filling or under-boundary below the floor, and
                        // ground at floorH. Wall columns use the under-boundary block at floorH
                        // too.
                        if (y == 0) { desired = bedrockId; gn = config.bedrockBlock; }
                        else if (y < floorH) { desired = undId; gn = undName; }
                        else if (y == floorH) { if (boundaryId == wallId) { desired = undId; gn = undName; } else { desired = gId; gn = gName; } }
                        else { desired = wallId; gn = config.wallBlock; }  // y == floorH+1
                        if (y == floorH + 1) {
                            // Plot name letter replaces the wall cell when set.
                            // Apply FIRST: a matching live letter must never be overwritten by the wall.
                            String letter = labelLetterAt(x, z);
                            if (letter != null) {
                                int lid = blockId(letter);
                                if (lid > 0) {
                                    if (live != lid) setBlockWithRotation(world, x, y, z, lid, letter, 0);
                                    continue;
                                }
                            }
                            boolean ok;
                            if (wallMode == 2) {
                                // A connectable style wall also needs the yaw from wallYawFor. Any
                                // other style accepts every id in styleAcceptIds.
                                if (live == blockId(styleWall) && styleIsConnectable(styleWall)) {
                                    ok = (blockRotation(world, x, y, z) == wallYawFor(x, z));
                                } else {
                                    ok = idIn(live, styleWallIds);
                                }
                            } else if (wallMode == 3) {
                                // A merge frame accepts any boundary style block besides the plain
                                // and claimed wall.
                                ok = (live == wallId) || (live == wallClaimedId) || boundaryIds.contains(live);
                            } else {
                                ok = (live == wallId) || (live == wallClaimedId);
                            }
                            if (!ok) {
                                String wName = (wallMode == 2) ? styleWall : config.wallBlock;
                                int wId = (wallMode == 2) ? blockId(styleWall) : wallId;
                                try { setStyleBlock(world, x, y, z, wName, wId); } catch (Exception ignore) {}
                            }
                        } else if (y <= floorH && y > 0 && wallMode == 3 && (live == unboId || groundIds.contains(live))) {
                            // Merge frame column: an under-boundary or style ground block already here stays.
                        } else if (live != desired) {
                            try {
                                // Rotation is written only when the template gives a non-zero yaw.
                                // Otherwise a plain set by name is enough.
                                if (y == floorH && t0rot != 0) setBlockWithRotation(world, x, y, z, desired, gn, t0rot);
                                else W7.setBlock(world, x, y, z, gn);
                            } catch (Exception ignore) {}
                        } else if (y == floorH && t0rot != 0 && blockRotation(world, x, y, z) != t0rot) {
                            // Right block, wrong yaw: only the YAW is corrected - no cell reset needed.
                            setBlockWithRotation(world, x, y, z, desired, gn, t0rot);
                        }
                    }
                    if (isRoadCol) {
                        // Road columns are maintained up to maxH. Template levels above tmpl.maxH
                        // count as empty.
                        for (int y = floorH + 1; y <= maxH; y++) {
                            int sy = Math.floorDiv(y, 32);
                            if (!secChanged[sy]) continue;
                            BlockSection s = secs[sy];
                            if (s == null) continue;
                            int live;
                            try { live = s.get(x, y, z); } catch (Throwable tt) { continue; }
                            int lev = y - floorH;
                            // -1 means no template block at this level, so the cell is cleared
                            // unless it is a filler cell.
                            int want = (tmpl != null && lev <= tmpl.maxH) ? tmpl.id(t0px, t0pz, lev) : -1;
                            if (want > 0) {
                                if (live != want) {
                                    // Template pieces are not placed into filler cells or next to water.
                                    if (!isFillerCell(world, x, y, z) && !isWetAround(world, x, y, z))
                                        setBlockWithRotation(world, x, y, z, want, tmpl.name(t0px, t0pz, lev), tmpl.rot(t0px, t0pz, lev));
                                } else {
                                    // Right block, wrong yaw: correct ONLY the orientation.
                                    int wantRot = tmpl.rot(t0px, t0pz, lev);
                                    if (wantRot != 0 && blockRotation(world, x, y, z) != wantRot)
                                        setBlockWithRotation(world, x, y, z, want, tmpl.name(t0px, t0pz, lev), wantRot);
                                }
                            } else if (live != emptyId && !isFillerCell(world, x, y, z)) {
                                // Above the road only template blocks and filler cells stay; anything else is cleared.
                                try { W7.setBlock(world, x, y, z, "Empty"); } catch (Exception ignore) {}
                            }
                        }
                    }
                }
            }
            // Chunk rendered: remember the section change counters.
            int[] ctrNew = (ctr != null && ctr.length == topSec + 1) ? ctr : new int[topSec + 1];
            // Counters are re-read after this chunk's own writes, so those writes do not trigger
            // another render next pass. Missing sections store -1.
            for (int py = 0; py <= topSec; py++) ctrNew[py] = secs[py] != null ? (secs[py].getGlobalChangeCounter() & 0xffff) : -1;
            structSectionCtr.put(ck, ctrNew);
            if (System.nanoTime() >= deadline) overran = true;
        }
        // The cursor advances past every visited chunk, including skipped ones and the chunk that
        // hit the deadline.
        structScanCursor = (start + done) % n;
        // Bounds memory. After a clear, every chunk has no stored counters and is fully rendered
        // again when next visited.
        if (structSectionCtr.size() > 200000) structSectionCtr.clear();
    }

    /** Block names that resolve to fluid ids. */
    private static final String[] FLUID_BLOCK_NAMES;

    private int[] fluidBlockIdsCache;

    /** All block ids that count as fluid (cached; empty if none of the names resolve). */
    private int[] fluidBlockIds() {
        if (fluidBlockIdsCache == null) {
            List<Integer> ids = new ArrayList<>();
            for (String n : FLUID_BLOCK_NAMES) {
                int id = blockId(n);
                // Integer.MIN_VALUE is blockId's result for a name that does not resolve, so such
                // names are left out.
                if (id != Integer.MIN_VALUE) ids.add(id);
            }
            int[] resolved = new int[ids.size()];
            for (int i = 0; i < resolved.length; i++) resolved[i] = ids.get(i);
            fluidBlockIdsCache = resolved;
            log("Resolved fluid block ids " + ids + " from " + Arrays.toString(FLUID_BLOCK_NAMES));
        }
        return fluidBlockIdsCache;
    }

    boolean isFluidBlock(int blockId) {
        // An unresolved id never counts as fluid.
        if (blockId == Integer.MIN_VALUE) return false;
        for (int f : fluidBlockIds()) if (f == blockId) return true;
        return false;
    }

    /* --- engine-level liquid layer --- */

    /**
     * The engine FluidSection of the chunk section containing the block, resolved like
     * BlockSection; null if the section is not available.
     */
    FluidSection fluidSectionAtBlock(@Nonnull World world, int x, int y, int z) {
        try {
            var ref = world.getChunkStore().getChunkSectionReferenceAtBlock(x, y, z);
            if (ref == null || !ref.isValid()) return null;
            return ref.getStore().getComponent(ref, FluidSection.getComponentType());
        } catch (Throwable t) { return null; }
    }

    /** Engine fluid id at the block, -1 on error (API: FluidSection.getFluidId). */
    int engineFluidIdAt(@Nonnull World world, int x, int y, int z) {
        FluidSection fs = fluidSectionAtBlock(world, x, y, z);
        // -1 keeps "no section or read error" apart from fluid id 0.
        if (fs == null) return -1;
        try { return fs.getFluidId(x, y, z); } catch (Throwable t) { return -1; }
    }

    /**
     * Clears the engine fluid cell (fluidId 0, level 0). Returns
     * whether anything was cleared.
     */
    boolean clearEngineFluidAt(@Nonnull World world, int x, int y, int z) {
        FluidSection fs = fluidSectionAtBlock(world, x, y, z);
        if (fs == null) return false;
        try {
            // An already empty cell is not written, and the result reports false.
            if (fs.getFluidId(x, y, z) == 0) return false;
            fs.setFluid(x, y, z, 0, (byte) 0);
            return true;
        } catch (Throwable t) { return false; }
    }

    /** Block read with the block sections cached per section key in the given map. */
    int blockCached(@Nonnull World world, int x, int y, int z, @Nonnull HashMap<Long, BlockSection> cache) {
        // Section key built from the section indices of x, z and y (each floorDiv by 32). All
        // blocks of one 32-block section share a key.
        long sk = ((long) (Math.floorDiv(x, 32) & 0x3FFFFF) << 44) | ((long) (Math.floorDiv(z, 32) & 0x3FFFFF) << 22) | (Math.floorDiv(y, 32) & 0x3FFFFF);
        // A null section is cached too. containsKey separates a cached null from an absent key, so
        // a missing section is not looked up again.
        BlockSection s = cache.containsKey(sk) ? cache.get(sk) : blockSectionAtBlock(world, x, y, z);
        if (!cache.containsKey(sk)) cache.put(sk, s);
        if (s != null) { try { return s.get(x, y, z); } catch (Throwable ig) {} }
        // Reached when the section is missing or its read throws.
        return W7.getBlock(world, x, y, z);
    }

    /** Fluid clear with the fluid sections cached per section key in the given map. */
    boolean clearFluidCached(@Nonnull World world, int x, int y, int z, @Nonnull HashMap<Long, FluidSection> cache) {
        long sk = ((long) (Math.floorDiv(x, 32) & 0x3FFFFF) << 44) | ((long) (Math.floorDiv(z, 32) & 0x3FFFFF) << 22) | (Math.floorDiv(y, 32) & 0x3FFFFF);
        FluidSection fs = cache.containsKey(sk) ? cache.get(sk) : fluidSectionAtBlock(world, x, y, z);
        // A null fluid section is cached like in blockCached, so it is resolved only once per key.
        if (!cache.containsKey(sk)) cache.put(sk, fs);
        if (fs == null) return false;
        try {
            if (fs.getFluidId(x, y, z) == 0) return false;
            fs.setFluid(x, y, z, 0, (byte) 0);
            return true;
        } catch (Throwable t) { return false; }
    }

    private volatile PlotRoadTemplate.Resolved activeTemplate;

    /* --- environment (weather/time) control --- */

    private void setupEnvironmentControl() {
        // Weather packets are matched for players with a plot weather entry, and time and editor
        // time override packets for players with a plot time entry. Everything else returns false.
        envPacketFilter = (handler, packet) -> {
            if (!(handler instanceof GamePacketHandler gph)) return false;
            // Each stored identity hash lets exactly one packet pass. It is removed on first
            // match.
            if (bypassPackets.remove(System.identityHashCode(packet))) return false; // our own packet
            PlayerRef pr = gph.getPlayerRef();
            if (pr == null) return false;
            UUID u = pr.getUuid();
            if (packet instanceof UpdateWeather) return playerPlotWeather.containsKey(u);
            if (packet instanceof UpdateTime || packet instanceof UpdateEditorTimeOverride
                    || packet instanceof ClearEditorTimeOverride) return playerPlotTime.containsKey(u);
            return false;
        };
        PacketAdapters.registerOutbound(envPacketFilter);
        // Exceptions are swallowed because a run that throws would stop scheduleAtFixedRate from
        // running again. First run after 1 ms, then every 500 ms.
        envScannerTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            try { scanEnvironment(); } catch (Exception ignore) {}
        }, 1, 500, TimeUnit.MILLISECONDS);
    }

    private ScheduledFuture<?> envScannerTask;

    private PacketFilter envPacketFilter;

    @Override
    protected void start() {
        System.out.println("[FenmenexPlotWorld] action guard: Projectile=" + PlotActionGuard.decodedProjectile2.get()
                + " LaunchProjectile=" + PlotActionGuard.decodedProjectile.get()
                + " SpawnNPC=" + PlotActionGuard.decodedSpawn.get()
                + " interactions decoded into plot-aware subclasses"
                + ((PlotActionGuard.decodedSpawn.get() != 0 && PlotActionGuard.decodedProjectile.get() != 0
                && PlotActionGuard.decodedProjectile2.get() != 0) ? ""
                : " - WARNING: 0 = another plugin re-registered after us, guard inactive!"));
        // The daemon thread does not keep the JVM alive at shutdown.
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "PlotWorld-Startup");
            t.setDaemon(true);
            return t;
        });
        scheduler.scheduleAtFixedRate(() -> {
            // Catching here keeps the fixed-rate schedule alive after a failed tick.
            try { tickStartup(); } catch (Exception e) { e.printStackTrace(); }
        }, 3, 3, TimeUnit.SECONDS);
    }

    private PlotConfig config = new PlotConfig();

}
