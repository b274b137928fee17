/*
 * Captures the blocks, rotations, fluids and block entities of a plot or merged plot group into a
 * copy file, and writes such a copy back into the world. Capture and restore both request and pin
 * every chunk in the group's bounding box first. They then walk the columns in small batches on
 * the world thread, rescheduling themselves every STEP_MS through the server scheduler so that no
 * single tick does all the work. File writes and reads run on one daemon I/O thread, which also
 * maintains per-folder indexes used to list, deduplicate and prune copies. Timers started by start
 * save the plot store when change marks are pending and run a sequential sweep that captures each
 * group edited since its last copy.
 */
package de.fenmenex.plotworld;

import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockComponentChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.FluidSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;

/**
 * Holds the copy directory, the single-thread writer and the in-memory indexes keyed by folder
 * name. Index reads and writes are wrapped in synchronized(indexes) because both the I/O thread
 * and callers on other threads use the map.
 */
final class PlotSnapshotService {

    /**
     * Each column is TOP_Y + 1 = 320 cells, so one capture batch reads up to 64 * 320 = 20480
     * cells.
     */
    static final int CAPTURE_COLS_PER_TICK = 64;
    /**
     * A restore batch stops at whichever limit is reached first, 64 columns or
     * RESTORE_WRITES_PER_TICK counted writes. The write budget is only checked between columns, so
     * one column can push a batch past 2000.
     */
    static final int RESTORE_COLS_PER_TICK = 64;
    /** Cells written per tick, means actual changes. */
    static final int RESTORE_WRITES_PER_TICK = 2000;
    /**
     * Inclusive top y. The per-column arrays are sized TOP_Y + 1.
     */
    static final int TOP_Y = 319;
    /**
     * Delay between two batches of a capture or restore, so other world work runs in between.
     */
    static final long STEP_MS = 25L;

    /**
     * Only the check interval. The real spacing comes from intervalHours, so a due sweep can start
     * up to ten minutes late.
     */
    static final long SWEEP_CHECK_SECONDS = 600L;
    static final long STORE_SAVE_SECONDS = 60L;

    private final FenmenexPlotWorld plugin;
    private final Path dir;
    /**
     * A single thread runs persist and load jobs in submission order, so two writes to the same
     * folder never overlap. Being a daemon, it does not keep the JVM alive.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "FenmenexPlotWorld-snapshots");
        t.setDaemon(true);
        return t;
    });

    /**
     * Folder name to that folder's index. loadIndexes fills it at start with non-empty folders,
     * and persist adds others on first use.
     */
    private final Map<String, PlotSnapshot.Index> indexes = new HashMap<>();
    /**
     * Set by markChanged and touchSnapshotAt. It is consumed with getAndSet(false) before saving,
     * so a mark that arrives during a save stays set for the next run.
     */
    private final AtomicBoolean storeDirty = new AtomicBoolean(false);
    /**
     * True while a sweep chain runs. It is cleared only when the chain ends or finds no world,
     * never by a single capture.
     */
    private final AtomicBoolean sweepBusy = new AtomicBoolean(false);
    /**
     * Starts at construction time, so the first sweep comes no earlier than intervalHours after
     * startup.
     */
    private volatile long lastSweep = System.currentTimeMillis();
    private ScheduledFuture<?> sweepTask;
    private ScheduledFuture<?> saveTask;
    /**
     * Names of unknown palette blocks already logged by restoreJob, so each name is logged once
     * per service instance.
     */
    private final Set<String> unknownBlocksLogged = new HashSet<>();

    PlotSnapshotService(@Nonnull FenmenexPlotWorld plugin, @Nonnull Path dir) {
        this.plugin = plugin;
        this.dir = dir;
    }

    //lifecycle

    void start() {
        // A failure is ignored here. Listing the directory in loadIndexes then fails silently too,
        // and the index map stays empty.
        try { Files.createDirectories(dir); } catch (Exception ignored) {}
        loadIndexes();
        // The first save happens after 60 s and then every 60 s, but only when something marked
        // the store dirty since the last save.
        saveTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            try { if (storeDirty.getAndSet(false)) plugin.store().save(); } catch (Exception ignored) {}
        }, STORE_SAVE_SECONDS, STORE_SAVE_SECONDS, TimeUnit.SECONDS);
        // Exceptions are caught inside the task because a periodic task that throws is not run
        // again by a ScheduledExecutorService.
        sweepTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            try { sweepIfDue(); } catch (Exception e) { e.printStackTrace(); }
        }, SWEEP_CHECK_SECONDS, SWEEP_CHECK_SECONDS, TimeUnit.SECONDS);
    }

    void shutdown() {
        // cancel(false) lets a run already in progress finish. The fields are cleared so a second
        // shutdown does nothing here.
        if (sweepTask != null) { sweepTask.cancel(false); sweepTask = null; }
        if (saveTask != null) { saveTask.cancel(false); saveTask = null; }
        // Final flush of change marks that the periodic save has not picked up yet.
        try { if (storeDirty.getAndSet(false)) plugin.store().save(); } catch (Exception ignored) {}
        // Already queued persist and load jobs still run. The wait gives up after 5 seconds, and
        // shutdown returns whether or not they finished.
        io.shutdown();
        try { io.awaitTermination(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
    }

    //config

    boolean beforeResetEnabled() {
        // A null or false setting both disable copies before reset.
        return Boolean.TRUE.equals(plugin.config().snapshotBeforeReset);
    }
    int keepPeriodic() {
        Integer k = plugin.config().snapshotKeep;
        // A null setting gives 12. Smaller values are raised to 1, e.g. 0 or -3 becomes 1, so
        // prune always gets a keep count of at least one.
        return k == null ? 12 : Math.max(1, k);
    }
    /** 0 = disable periodic backups. */
    int intervalHours() {
        Integer h = plugin.config().snapshotIntervalHours;
        // A null setting gives 6 hours. Negative values clamp to 0, which sweepIfDue treats as
        // disabled.
        return h == null ? 6 : Math.max(0, h);
    }

    //change tracking feeds the periodic sweep via changedAt

    void markChanged(@Nullable PlotData p) {
        if (p == null) return;
        // A changedAt later than the plot's snapshotAt is what makes sweepIfDue count the plot's
        // group as dirty.
        p.changedAt = System.currentTimeMillis();
        storeDirty.set(true);
    }

    void markChanged(@Nonnull List<PlotData> ps) {
        // An empty list changes nothing. Null elements are skipped by the single-plot overload.
        for (PlotData p : ps) markChanged(p);
    }

    //index

    private void loadIndexes() {
        // The map is cleared first so that folders which vanished since an earlier load do not
        // linger.
        synchronized (indexes) {
            indexes.clear();
            try (var stream = Files.list(dir)) {
                // Each subdirectory is one folder of copies with its own index.json. Plain files
                // in the directory are ignored.
                stream.filter(Files::isDirectory).forEach(d -> {
                    PlotSnapshot.Index ix = PlotSnapshot.Index.read(d.resolve("index.json"));
                    // Folders whose index has no entries are not registered here. persist reads
                    // them lazily if a copy is later written there.
                    if (!ix.entries.isEmpty()) indexes.put(d.getFileName().toString(), ix);
                });
            } catch (Exception ignored) {}
        }
    }

    /** All recorded copies covering this plot, newest first. */
    List<Object[]> copiesCovering(int px, int pz) {
        // Each element is a pair {folder name, Index.Entry}, because the file path needs both (see
        // fileOf).
        List<Object[]> out = new ArrayList<>();
        synchronized (indexes) {
            for (var e : indexes.entrySet())
                for (PlotSnapshot.Index.Entry en : e.getValue().entries)
                    if (en.covers(px, pz)) out.add(new Object[]{e.getKey(), en});
        }
        // The comparator compares b with a, which gives descending time. For example, entries at
        // 100 and 200 come out 200 first.
        out.sort((a, b) -> Long.compare(((PlotSnapshot.Index.Entry) b[1]).time, ((PlotSnapshot.Index.Entry) a[1]).time));
        return out;
    }

    Path fileOf(String folder, PlotSnapshot.Index.Entry en) {
        // Callers pass the folder and entry from copiesCovering to get the copy's file path.
        return dir.resolve(folder).resolve(en.file);
    }

    // chunks must be pinned (keepLoaded) for the whole multi-tick run, otherwise they are unloaded mid way

    private void loadAndPin(@Nonnull World world, @Nonnull int[] bbox,
                            @Nonnull Consumer<List<WorldChunk>> then) {
        final List<Long> keys = new ArrayList<>();
        final List<CompletableFuture<?>> futures = new ArrayList<>();
        try {
            // bbox is {minX, minZ, maxX, maxZ}. floorDiv rounds toward negative infinity, so x =
            // -1 gives chunk -1, x = 31 gives 0 and x = 32 gives 1.
            int cxMin = Math.floorDiv(bbox[0], 32), cxMax = Math.floorDiv(bbox[2], 32);
            int czMin = Math.floorDiv(bbox[1], 32), czMax = Math.floorDiv(bbox[3], 32);
            for (int cx = cxMin; cx <= cxMax; cx++)
                for (int cz = czMin; cz <= czMax; cz++) {
                    // Keys are recorded alongside the futures. After all futures complete, each
                    // key is looked up again in the chunk store.
                    long key = ChunkUtil.indexChunk(cx, cz);
                    keys.add(key);
                    futures.add(WorldBlocks.getChunkAsync(world, key));
                }
        } catch (Exception e) {
            // continue with the chunks requested so far
        }
        // whenComplete runs even when a load failed. The error is not inspected, so the job
        // continues with whichever chunks are present. The body hops to the world thread because
        // pinning and the callback touch world state.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .whenComplete((ok, err) -> world.execute(() -> {
                    List<WorldChunk> pinned = new ArrayList<>();
                    for (long key : keys) {
                        try {
                            WorldChunk wc = world.getChunkStore().getChunkComponent(key, WorldChunk.getComponentType());
                            if (wc == null) continue; // not loaded, nothing to pin
                            // Each chunk pinned here must later get removeKeepLoaded. The capture
                            // and restore jobs do that through unpin at their finish and abort
                            // points.
                            wc.addKeepLoaded();
                            wc.resetKeepAlive();
                            pinned.add(wc);
                        } catch (Exception ignored) {}
                    }
                    // If the callback throws synchronously, the pins are released here. Failures
                    // in later batches are handled inside the jobs.
                    try { then.accept(pinned); }
                    catch (Exception e) { e.printStackTrace(); unpin(pinned); }
                }));
    }

    private static void unpin(List<WorldChunk> chunks) {
        // Each release is guarded on its own, so one failing chunk does not leave the rest pinned.
        for (WorldChunk wc : chunks) try { wc.removeKeepLoaded(); } catch (Exception ignored) {}
    }

    // capture

    /** Capture without progress feedback (periodic/automatic snapshots). */
    void capture(@Nonnull World world, @Nonnull List<PlotData> plots, @Nonnull int[] bbox,
                 @Nonnull Set<Long> memberCells, @Nonnull String reason, @Nullable Runnable onDone) {
        // Delegates with no message consumer, so only the log receives the result line.
        capture(world, plots, bbox, memberCells, reason, onDone, null);
    }

    /*plots        plot entries of the set, stored in the copy*/
    /*memberCells  cell keys of the set, defines what belongs to it*/
    /*bbox         {minX,minZ,maxX,maxZ} of the set*/
    /*onDone       called on world thread after the copy was written or failed*/
    /*onMessage    answer text/ failure message, may be null*/
    void capture(@Nonnull World world, @Nonnull List<PlotData> plots, @Nonnull int[] bbox,
                 @Nonnull Set<Long> memberCells, @Nonnull String reason,
                 @Nullable Runnable onDone, @Nullable Consumer<String> onMessage) {
        // Wraps onDone so it runs on the world thread and its exceptions are printed. The empty
        // case, start failure, batch abort and the end of persist each call it to end a capture.
        final Runnable done = () -> {
            if (onDone != null) world.execute(() -> {
                try { onDone.run(); } catch (Exception e) { e.printStackTrace(); }
            });
        };
        // With no plots there is nothing to store. onDone is still scheduled so a chained caller
        // such as the sweep moves on.
        if (plots.isEmpty()) { done.run(); return; }
        try {
            // Reading starts only in the callback, after every chunk of the bounding box has been
            // requested and whatever loaded has been pinned.
            loadAndPin(world, bbox, chunks -> captureJob(world, plots, bbox, memberCells, reason, chunks, done, onMessage));
        } catch (Exception e) {
            plugin.log("backup: could not start (" + reason + "): " + e);
            done.run();
        }
    }

    private void captureJob(World world, List<PlotData> plots, int[] bbox, Set<Long> memberCells,
                            String reason, List<WorldChunk> chunks, Runnable onDone, Consumer<String> onMessage) {
        // Grid settings from the current config are stored so that restore can reject a copy taken
        // with a different plot size or road width.
        PlotSnapshot snap = new PlotSnapshot();
        snap.time = System.currentTimeMillis();
        snap.reason = reason;
        snap.worldKey = plugin.config().worldKey;
        snap.plotSize = plugin.config().plotSize;
        snap.roadWidth = plugin.config().roadWidth;
        snap.floorHeight = plugin.config().floorHeight;
        // Cloned so later changes to the caller's array do not alter the stored bounding box.
        snap.bbox = bbox.clone();
        snap.plots = plots;
        snap.pal("Empty"); // palette id 0 is always void

        // Section and chunk lookups are memoised for this one job only.
        Caches c = new Caches(world);
        // Block entity holders are keyed by PlotSnapshot.localIndex(column index, y). The column
        // index is the column's position in snap.columns.
        Int2ObjectOpenHashMap<com.hypixel.hytale.component.Holder<ChunkStore>> blockData = new Int2ObjectOpenHashMap<>();
        IntArrayList fluid = new IntArrayList();
        // Each engine block id is named and added to the palette only once per capture.
        Map<Integer, Integer> paletteCache = new java.util.HashMap<>(); //block id to palette index

        final int emptyId = plugin.blockId("Empty");
        final int ps = snap.plotSize, rw = snap.roadWidth;
        final int minX = bbox[0], minZ = bbox[1], maxX = bbox[2], maxZ = bbox[3];
        // The cursor walks x outer and z inner. For a bbox of 0..1 by 0..1 the order is (0,0),
        // (0,1), (1,0), (1,1).
        final int[] cursor = {minX, minZ};
        final int[] skippedColumns = {0};

        // A one-element array lets the lambda refer to itself so it can reschedule the next batch.
        final Runnable[] next = new Runnable[1];
        final long t0 = System.nanoTime();
        // Each batch is posted to the world thread. Rescheduling goes through the scheduler delay
        // and then world.execute again.
        next[0] = () -> world.execute(() -> {
            try {
                int done = 0;
                // Every visited column counts toward the 64, including skipped ones, so wide road
                // areas also spread over several batches.
                while (done < CAPTURE_COLS_PER_TICK) {
                    int x = cursor[0], z = cursor[1];
                    // Once the cursor passes maxX, every column has been visited, and the finish
                    // step runs from inside this batch.
                    if (x > maxX) {
                        finishCapture(world, snap, blockData, fluid, chunks, skippedColumns[0], t0, onDone, onMessage);
                        return;
                    }
                    // The cursor advances before the column is examined, so the continue branches
                    // below still move on.
                    cursor[1]++;
                    if (cursor[1] > maxZ) { cursor[1] = minZ; cursor[0]++; }
                    done++;
                    // Only columns that a DELETE-mode reset would touch for these member cells are
                    // read. Others are never added to snap.columns, so column indexes do not match
                    // bbox positions.
                    if (!FenmenexPlotWorld.resetTouchesColumn(FenmenexPlotWorld.BlockMode.DELETE, x, z, memberCells, ps, rw))
                        continue;
                    WorldChunk chunk = c.chunk(x, z);
                    // This counts columns, and the log reports it as unloaded columns.
                    if (chunk == null) { skippedColumns[0]++; continue; }
                    readColumn(world, c, chunk, snap, blockData, fluid, paletteCache, emptyId, x, z);
                }
                // Only reached when the batch limit is hit before the end of the box.
                HytaleServer.SCHEDULED_EXECUTOR.schedule(next[0], STEP_MS, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                plugin.log("backup: capture aborted (" + snap.reason + "): " + e);
                unpin(chunks);
                onDone.run();
            }
        });
        next[0].run();
    }

    private void readColumn(World world, Caches c, WorldChunk chunk, PlotSnapshot snap,
                            Int2ObjectMap<com.hypixel.hytale.component.Holder<ChunkStore>> blockData,
                            IntArrayList fluid, Map<Integer, Integer> paletteCache, int emptyId, int x, int z) {
        // Fresh zeroed arrays per column, so any y not set below stays 0, meaning empty.
        int[] pals = new int[TOP_Y + 1];
        int[] rots = new int[TOP_Y + 1];
        // The column is appended at the end of snap.columns, so its index is the current size.
        // That index links its block entities to it.
        int localX = snap.columns.size();
        for (int y = 0; y <= TOP_Y; y++) {
            BlockSection bs = c.block(x, y, z);
            // The cached section is the fast path. Without a section, the id comes from a
            // per-block world lookup.
            int id = bs != null ? bs.get(x, y, z) : WorldBlocks.getBlock(world, x, y, z);
            if (id == emptyId || id <= 0) continue; // void outside plots, keep gap 0
            if (plugin.isFillerCell(world, x, y, z)) { pals[y] = -1; continue; } // pad of a container/bench
            Integer pi = paletteCache.get(id);
            if (pi == null) {
                String name = plugin.blockName(id);
                pi = name == null ? 0 : snap.pal(name); // unnamed blocks restore as empty
                paletteCache.put(id, pi);
            }
            pals[y] = pi;
            // Rotation and block entity are only read for named blocks. A failed rotation read is
            // stored as 0.
            if (pi != 0) {
                try { rots[y] = WorldBlocks.getRotationIndex(world, x, y, z); }
                catch (Throwable t) { rots[y] = 0; }
                try {
                    var holder = WorldBlocks.getBlockComponentHolder(world, x, y, z);
                    // A clone is stored, not the live holder, so later world edits do not change
                    // the captured data.
                    if (holder != null)
                        blockData.put(PlotSnapshot.localIndex(localX, y), holder.cloneSerializable(ChunkStore.REGISTRY.getData()));
                } catch (Throwable ignored) {}
            }
        }
        // fluids are read per 32-block section
        for (int sy = 0; sy * 32 <= TOP_Y; sy++) {
            int ySec = sy * 32;
            FluidSection f = c.fluid(x, ySec, z);
            if (f == null || f.isEmpty()) continue;
            for (int y = ySec; y < ySec + 32 && y <= TOP_Y; y++) {
                try {
                    int fid = f.getFluidId(x, y, z);
                    if (fid != 0) {
                        // Fluids are flattened into five ints per cell: x, y, z, fluid id, level.
                        // restoreJob reads them back with the same stride of 5.
                        fluid.add(x); fluid.add(y); fluid.add(z); fluid.add(fid);
                        fluid.add(f.getFluidLevel(x, y, z));
                    }
                } catch (Throwable ignored) {}
            }
        }
        // Absolute x and z are stored with the run-length encoded palette and rotation arrays for
        // the column.
        snap.columns.add(new PlotSnapshot.Column(x, z, PlotSnapshot.rle(pals, rots)));
    }

    private void finishCapture(World world, PlotSnapshot snap,
                               Int2ObjectMap<com.hypixel.hytale.component.Holder<ChunkStore>> blockData,
                               IntArrayList fluid, List<WorldChunk> chunks, int skippedColumns, long t0,
                               Runnable onDone, Consumer<String> onMessage) {
        // Unpinning happens before encoding and the file write, because all data needed from the
        // world is already in snap.
        unpin(chunks);
        snap.fluids = fluid.toIntArray();
        // block entities (containers) are stored like the engine stores them
        try {
            if (!blockData.isEmpty()) {
                BlockComponentChunk bcc = new BlockComponentChunk(blockData);
                // Holders are encoded with the engine's BlockComponentChunk codec into a JSON
                // string. restoreJob parses it back with BsonDocument.parse and the same codec.
                snap.holders = BlockComponentChunk.CODEC.encode(bcc, new ExtraInfo()).toJson();
                snap.holderCount = blockData.size();
            }
        } catch (Throwable t) {
            plugin.log("backup: block data (containers) could not be encoded, copy stores blocks only: " + t);
            snap.holders = null;
            snap.holderCount = 0;
        }
        // The elapsed time covers the whole multi-tick read, including the STEP_MS gaps between
        // batches.
        long readMs = (System.nanoTime() - t0) / 1_000_000L;
        // persist runs on the I/O thread. The result line goes to onMessage on the world thread,
        // and onDone runs after it whether persist succeeded or failed.
        io.execute(() -> {
            String result;
            try { result = persist(snap, skippedColumns, readMs); }
            catch (Exception e) {
                result = "backup: writing the copy failed (" + snap.reason + "): " + e;
                e.printStackTrace();
            }
            plugin.log(result);
            if (onMessage != null) {
                String r = result;
                world.execute(() -> onMessage.accept(r));
            }
            onDone.run();
        });
    }

    /** Writes the copy unless it equals the newest periodic copy; returns the log line. */
    private String persist(PlotSnapshot snap, int skippedColumns, long readMs) throws Exception {
        // The folder is named from the anchor coordinates that anchorOf returns for the plot list.
        int[] anchor = PlotSnapshot.anchorOf(snap.plots);
        String folder = PlotSnapshot.folderName(anchor[0], anchor[1]);
        Path d = dir.resolve(folder);
        String hash = snap.computeHash();
        String label = snap.plots.size() > 1
                ? "merge of " + snap.plots.size() + " plots at " : "plot ";
        label += "(" + anchor[0] + "," + anchor[1] + ")";

        PlotSnapshot.Index idx;
        // The index is read lazily when the folder was not registered at start, for example for a
        // plot's first copy.
        synchronized (indexes) { idx = indexes.computeIfAbsent(folder, f -> PlotSnapshot.Index.read(d.resolve("index.json"))); }

        PlotSnapshot.Index.Entry last = idx.newestPeriodic();
        // Only non-reset copies are deduplicated. When the hash equals the newest periodic entry's
        // hash, nothing is written, but the plots are still stamped so the sweep treats them as
        // clean.
        if (!PlotSnapshot.isResetReason(snap.reason)
                && last != null && hash != null && hash.equals(last.hash)) {
            touchSnapshotAt(snap); // also cover the periodic sweep
            return "backup: " + label + " unchanged since "
                    + PlotSnapshot.formatTime(last.time) + " - no new copy";
        }

        // time and reason name the file, a numeric suffix avoids collisions
        String file = PlotSnapshot.fileName(snap.time, snap.reason);
        Path target = d.resolve(file);
        // On a name collision, the first retry uses n + 1 = 2. For example, X.json.gz taken
        // becomes X-2.json.gz, then X-3.json.gz.
        for (int n = 1; Files.exists(target); n++) {
            file = PlotSnapshot.fileName(snap.time, snap.reason).replace(".json.gz", "-" + (n + 1) + ".json.gz");
            target = d.resolve(file);
        }

        // The file is written before any index change. If write throws, the index stays as it was
        // and finishCapture logs the failure.
        PlotSnapshot.write(target, snap);

        PlotSnapshot.Index.Entry e = new PlotSnapshot.Index.Entry();
        e.file = file;
        e.time = snap.time;
        e.reason = snap.reason;
        e.members = snap.members();
        e.ownerUuid = snap.ownerUuid();
        e.ownerName = snap.ownerName();
        e.hash = hash;
        e.bytes = Files.size(target);
        e.columns = snap.columns.size();
        e.holders = snap.holderCount;

        List<PlotSnapshot.Index.Entry> pruned;
        synchronized (indexes) {
            idx.entries.add(e);
            // prune returns the entries to drop, given the periodic keep count and KEEP_RESET.
            // They are removed and index.json is rewritten while the lock is held.
            pruned = PlotSnapshot.prune(idx.entries, keepPeriodic(), PlotSnapshot.KEEP_RESET);
            idx.entries.removeAll(pruned);
            idx.write(d.resolve("index.json"));
            indexes.put(folder, idx);
        }
        // Files are deleted outside the lock. A failed delete is ignored, and its entry is already
        // gone from the index.
        for (PlotSnapshot.Index.Entry old : pruned) {
            try { Files.deleteIfExists(d.resolve(old.file)); } catch (Exception ignored) {}
        }
        // Stamps the live plots only after the copy and index are on disk.
        touchSnapshotAt(snap);

        // The size is reported in whole KB by integer division, e.g. 1536 bytes shows as 1 KB.
        return "backup: " + label + " saved (" + snap.reason + ", " + snap.columns.size() + " columns, "
                + snap.holderCount + " block data entries, " + (e.bytes / 1024) + " KB, read in " + readMs + " ms"
                + (skippedColumns > 0 ? ", " + skippedColumns + " columns unloaded" : "")
                + (pruned.isEmpty() ? "" : ", " + pruned.size() + " old copies removed") + ")";
    }

    /** Covers: the related group no longer counts as *changed* -> sweep skips it until the next edit.
     *  The copy counts from the start of its capture, so an edit made while it ran still counts. */
    private void touchSnapshotAt(PlotSnapshot snap) {
        long ts = snap.time;
        for (PlotData saved : snap.plots) {
            PlotData live = plugin.store().get(saved.px, saved.pz);
            // Only plots that still exist with the same owner are stamped. A plot deleted or given
            // to someone else since the capture keeps its own state.
            if (live == null || live.ownerUuid == null || !live.ownerUuid.equals(saved.ownerUuid)) continue;
            live.snapshotAt = ts;
            storeDirty.set(true);
        }
    }

    // sweep

    private void sweepIfDue() {
        int h = intervalHours();
        // An interval of 0 means periodic copies are disabled.
        if (h <= 0) return;
        long now = System.currentTimeMillis();
        // Computed in long arithmetic. For example, 6 hours is 21,600,000 ms, and the check passes
        // only once that much time has passed since lastSweep.
        if (now - lastSweep < h * 3_600_000L) return;
        // Only the caller that flips the flag continues, so at most one sweep chain runs.
        // lastSweep moves only for that caller.
        if (!sweepBusy.compareAndSet(false, true)) return;
        lastSweep = now;
        // Without the world, the flag is released. lastSweep has already moved, so the next try
        // waits a full interval.
        if (Universe.get().getWorld(plugin.config().worldKey) == null) {
            sweepBusy.set(false);
            return;
        }

        List<List<PlotData>> changed = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        // Iterates a copy of the store's plots. seen holds every member cell of groups already
        // handled, so a merge group is examined once and not once per member.
        for (PlotData any : new ArrayList<>(plugin.store().all())) {
            if (seen.contains(FenmenexPlotWorld.cell(any.px, any.pz))) continue;
            List<PlotData> group = plugin.store().mergeGroup(any);
            boolean dirty = false;
            for (PlotData m : group) {
                seen.add(FenmenexPlotWorld.cell(m.px, m.pz));
                // A group is dirty if any member was changed after that member's own last copy.
                if (m.changedAt > m.snapshotAt) dirty = true;
            }
            if (dirty) changed.add(group);
        }
        if (changed.isEmpty()) { sweepBusy.set(false); return; }
        plugin.log("backup: periodic sweep - " + changed.size() + " plot" + (changed.size() == 1 ? "" : "s")
                + "/merges changed since their last copy");

        final Iterator<List<PlotData>> it = changed.iterator();
        // sequential chain: the next group starts one second after the previous copy finished
        final Runnable[] next = new Runnable[1];
        // Groups are captured one after another. Each capture's onDone schedules the next one a
        // second later, and the flag is released when the iterator is exhausted or the world is
        // gone.
        next[0] = () -> {
            if (!it.hasNext()) { sweepBusy.set(false); return; }
            List<PlotData> group = it.next();
            World w = Universe.get().getWorld(plugin.config().worldKey);
            if (w == null) { sweepBusy.set(false); return; }
            // copyPlots gives the snapshot its own plot objects, separate from the live store
            // entries that keep changing.
            capture(w, PlotSnapshot.copyPlots(group), plugin.groupBBox(group), plugin.membersOf(group),
                    PlotSnapshot.R_PERIODIC, () -> HytaleServer.SCHEDULED_EXECUTOR.schedule(next[0], 1, TimeUnit.SECONDS));
        };
        next[0].run();
    }

    //reading

    void load(@Nonnull World world, @Nonnull Path file, @Nonnull Consumer<PlotSnapshot> then) {
        // Reading runs on the I/O thread behind any queued writes. The callback runs on the world
        // thread and gets null when the read failed.
        io.execute(() -> {
            PlotSnapshot snap = null;
            try { snap = PlotSnapshot.read(file); }
            catch (Exception e) { plugin.log("backup: cannot read " + file + ": " + e); }
            final PlotSnapshot result = snap;
            world.execute(() -> then.accept(result));
        });
    }

    // restore

    /** Why the restore cannot be done as check string, otherwise null. */
    @Nullable
    String restore(@Nonnull World world, @Nonnull PlotSnapshot snap, boolean force,
                   @Nonnull Consumer<String> onDone) {
        // Validates first, then commits the plot entries to the store, then writes blocks over
        // several ticks. A null return only means the restore started, and onDone later receives
        // the final or abort message.
        PlotStore store = plugin.store();
        // An empty copy is rejected before anything is checked or changed.
        if (snap.plots.isEmpty() || snap.columns.isEmpty()) return "This copy is empty.";
        // Columns carry absolute coordinates, so a copy from a grid with another plot size or road
        // width is refused.
        if (snap.plotSize != plugin.config().plotSize || snap.roadWidth != plugin.config().roadWidth)
            return "This copy was taken with a different grid (plot " + snap.plotSize + "/road "
                    + snap.roadWidth + ") - cannot restore.";

        // Cells of every plot in the copy, used to decide whether a live merge group stays
        // entirely inside it.
        Set<Long> copyCells = new HashSet<>();
        for (PlotData snapped : snap.plots) copyCells.add(FenmenexPlotWorld.cell(snapped.px, snapped.pz));

        // pre checks before anything touches the live store or the world
        for (PlotData snapped : snap.plots) {
            // Each plot in the copy is checked against whatever the store holds at that cell now.
            PlotData cur = store.get(snapped.px, snapped.pz);
            if (cur == null) continue; // deleted meanwhile, a fresh plot is created below
            // Without force, a live plot with no owner or another owner blocks the restore. With
            // force, only the merge check below still applies.
            if (!force && (cur.ownerUuid == null || !cur.ownerUuid.equals(snapped.ownerUuid)))
                return "Plot (" + snapped.px + "," + snapped.pz + ") now belongs to " + cur.ownerName
                        + ". Add --force=true to overwrite it.";
            // the merge group would leave the copy, undo that merge first
            if (cur.mergeGroup != null && !cur.mergeGroup.isBlank())
                for (PlotData g : store.mergeGroup(cur))
                    if (!copyCells.contains(FenmenexPlotWorld.cell(g.px, g.pz)))
                        return "Plot (" + snapped.px + "," + snapped.pz + ") is merged with (" + g.px + "," + g.pz
                                + ") outside this copy - unmerge that first.";
        }

        // committed: register the plots in the live store and save it
        boolean merged = false;
        // If any plot in the copy was merged, the whole restored set gets one fresh group id.
        // Otherwise the group stays null.
        for (PlotData snapped : snap.plots)
            if (snapped.mergeGroup != null && !snapped.mergeGroup.isBlank()) merged = true;
        String restoredGroup = merged ? PlotStore.newGroupId() : null;
        long now = System.currentTimeMillis();
        List<PlotData> restoredPlots = new ArrayList<>();
        // Copies are stored, so snap.plots is left unchanged for the message and anchor used
        // later.
        for (PlotData p : PlotSnapshot.copyPlots(snap.plots)) {
            p.mergeGroup = restoredGroup;  // merges are rebuilt, never reused by reference
            // Stored weather selection is reset to 0, and both timestamps are set to now, so the
            // sweep does not treat the restore itself as an edit.
            p.weatherIndex = 0;
            p.changedAt = now;
            p.snapshotAt = now;            // the restored state is "the last copy" per definition
            store.put(p);
            restoredPlots.add(p);
        }
        // The store is saved synchronously, before the block writes begin.
        store.save();

        // A copy without a stored bbox falls back to the box computed from the restored plots.
        final int[] bbox = snap.bbox != null ? snap.bbox.clone() : plugin.groupBBox(restoredPlots);
        loadAndPin(world, bbox, chunks -> restoreJob(world, snap, chunks, onDone));
        return null;
    }

    private void restoreJob(World world, PlotSnapshot snap, List<WorldChunk> chunks, Consumer<String> onDone) {
        Caches c = new Caches(world);
        final int emptyId = plugin.blockId("Empty");

        // resolve palette ids once, asset lookups per cell would cost far more than the block read
        final int[] palIds = new int[snap.palette.size()];
        final BlockType[] palTypes = new BlockType[snap.palette.size()];
        for (int pi = 0; pi < palIds.length; pi++) {
            String name = snap.palette.get(pi);
            int id = pi == 0 ? emptyId : plugin.blockId(name);
            if (id <= 0 && pi != 0) {
                id = -2; // unknown block -> segment is skipped instead of setting it to empty
                if (unknownBlocksLogged.add(name))
                    plugin.log("backup: unknown block '" + name + "' in copy - those cells are skipped");
            }
            palIds[pi] = id;
            // The BlockType is needed for rotated writes and for setState. It is null when the id
            // is not positive or the lookup fails.
            try { palTypes[pi] = id > 0 ? BlockType.getAssetMap().getAsset(id) : null; }
            catch (Exception e) { palTypes[pi] = null; }
        }

        // block entities, decode failure is not fatal, blocks are restored anyway
        Int2ObjectMap<com.hypixel.hytale.component.Holder<ChunkStore>> holders = new Int2ObjectOpenHashMap<>();
        if (snap.holders != null && !snap.holders.isEmpty()) {
            try {
                // Mirrors finishCapture's encoding. takeEntityHolders gives the map keyed by
                // localIndex, and a null result keeps the empty map.
                BlockComponentChunk bcc = BlockComponentChunk.CODEC.decode(BsonDocument.parse(snap.holders), new ExtraInfo());
                Int2ObjectMap<com.hypixel.hytale.component.Holder<ChunkStore>> taken = bcc.takeEntityHolders();
                if (taken != null) holders = taken;
            } catch (Throwable t) {
                plugin.log("backup: block data (containers) could not be decoded, restoring blocks only: " + t);
            }
        }
        final Int2ObjectMap<com.hypixel.hytale.component.Holder<ChunkStore>> blockHolders = holders;

        Map<Long, int[]> fluidMap = new java.util.HashMap<>();
        // Reads groups of five ints. A trailing group shorter than five is ignored.
        for (int i = 0; i + 4 < snap.fluids.length; i += 5)
            fluidMap.put(posKey(snap.fluids[i], snap.fluids[i + 1], snap.fluids[i + 2]),
                    new int[]{snap.fluids[i + 3], snap.fluids[i + 4]});

        // Shared buffers that expand fills for each column in turn.
        final int[] pals = new int[TOP_Y + 1];
        final int[] rots = new int[TOP_Y + 1];
        final int[] colIdx = {0};
        // Only the first three counters are updated here in the cell loop.
        final int[] counts = {0, 0, 0, 0}; // written blocks, block data, fluids, skipped columns

        final Runnable[] next = new Runnable[1];
        final long t0 = System.nanoTime();
        next[0] = () -> world.execute(() -> {
            try {
                int done = 0, budget = 0;
                // A batch ends at 64 columns or once 2000 counted writes are reached, checked
                // before each column.
                while (done < RESTORE_COLS_PER_TICK && budget < RESTORE_WRITES_PER_TICK) {
                    if (colIdx[0] >= snap.columns.size()) {
                        finishRestore(world, snap, chunks, counts, t0, onDone);
                        return;
                    }
                    PlotSnapshot.Column col = snap.columns.get(colIdx[0]);
                    // The list index matches the localX that readColumn used, so holder keys line
                    // up with the right column.
                    int localX = colIdx[0]++;
                    done++;
                    int x = col.x, z = col.z;
                    // Columns in unloaded chunks are skipped entirely, blocks and fluids alike,
                    // and counted in counts[3].
                    if (c.chunk(x, z) == null) { counts[3]++; continue; }

                    PlotSnapshot.expand(col.runs, pals, rots);
                    for (int y = 0; y <= TOP_Y; y++) {
                        int p = pals[y];
                        if (p == -1) continue; // filler already covered by its primary cell
                        // Palette 0 means empty. An index outside the palette is treated like an
                        // unknown block and skipped.
                        int want = p == 0 ? emptyId : (p >= 0 && p < palIds.length ? palIds[p] : -2);
                        if (want == -2) continue; // unknown block, info logged when resolving

                        // Only cells whose id differs are rewritten. Cells with the right id but
                        // another rotation are handled by the next branch, and cells already
                        // correct cost nothing from the budget.
                        int cur = c.blockAt(x, y, z);
                        if (cur != want) {
                            // clear container content before the block is replaced
                            plugin.emptyContainerAt(world, x, y, z);
                            // The rotated write is used only when a nonzero rotation and a known
                            // BlockType exist. Otherwise the block is set by palette name.
                            if (want == emptyId)
                                WorldBlocks.setBlock(world, x, y, z, "Empty");
                            else if (rots[y] != 0 && palTypes[p] != null)
                                WorldBlocks.setBlock(world, x, y, z, want, palTypes[p], rots[y], 0, 0);
                            else
                                WorldBlocks.setBlock(world, x, y, z, snap.palette.get(p));
                            counts[0]++;
                            budget++;
                        } else if (want != emptyId && rots[y] != WorldBlocks.getRotationIndex(world, x, y, z) && palTypes[p] != null) {
                            WorldBlocks.setBlock(world, x, y, z, want, palTypes[p], rots[y], 0, 0);
                            counts[0]++;
                            budget++;
                        }

                        // Block data is reapplied for every non-empty cell with a stored holder,
                        // even when the block was already correct. Container contents are emptied
                        // first so the stored state replaces them.
                        if (want != emptyId) {
                            Holder<ChunkStore> h = blockHolders.get(PlotSnapshot.localIndex(localX, y));
                            if (h != null && palTypes[p] != null) {
                                plugin.emptyContainerAt(world, x, y, z);
                                try {
                                    WorldBlocks.setState(world, x, y, z, palTypes[p], rots[y], h);
                                    counts[1]++;
                                    budget++;
                                } catch (Throwable t) {
                                    plugin.log("backup: block data at " + x + "," + y + "," + z + " not restored: " + t);
                                }
                            }
                        }

                        // fluids: void outside plots is dry, an explicit fluid entry overrides that
                        int[] f = fluidMap.get(posKey(x, y, z));
                        if (f != null) {
                            FluidSection fs = c.fluid(x, y, z);
                            if (fs != null) {
                                try {
                                    // The level is compared as a byte, the same form setFluid
                                    // receives.
                                    if (fs.getFluidId(x, y, z) != f[0]
                                            || fs.getFluidLevel(x, y, z) != (byte) f[1]) {
                                        fs.setFluid(x, y, z, f[0], (byte) f[1]);
                                        counts[2]++;
                                        budget++;
                                    }
                                } catch (Throwable ignored) {}
                            }
                        } else if (want == emptyId && y >= 1) {
                            FluidSection fs = c.fluid(x, y, z);
                            if (fs != null && !fs.isEmpty()) {
                                try {
                                    if (fs.getFluidId(x, y, z) != 0) {
                                        fs.setFluid(x, y, z, 0, (byte) 0);
                                        counts[2]++;
                                        budget++;
                                    }
                                } catch (Throwable ignored) {}
                            }
                        }
                    }
                }
                // Only reached when a limit ended the batch before the last column.
                HytaleServer.SCHEDULED_EXECUTOR.schedule(next[0], STEP_MS, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                plugin.log("backup: restore aborted: " + e);
                e.printStackTrace();
                unpin(chunks);
                try { onDone.accept("Restore aborted: " + e.getMessage()); } catch (Exception ignored) {}
            }
        });
        next[0].run();
    }

    private void finishRestore(World world, PlotSnapshot snap, List<WorldChunk> chunks,
                               int[] r, long t0, Consumer<String> onDone) {
        // The struct cache is invalidated over the stored bbox only. A copy without a bbox skips
        // this step.
        unpin(chunks);
        try {
            if (snap.bbox != null)
                plugin.invalidateStructCache(snap.bbox[0], snap.bbox[1], snap.bbox[2], snap.bbox[3]);
        } catch (Exception ignored) {}
        long ms = (System.nanoTime() - t0) / 1_000_000L;
        int[] anchor = PlotSnapshot.anchorOf(snap.plots);
        String msg = "Restored " + (snap.plots.size() > 1 ? "merge of " + snap.plots.size() + " plots at " : "plot ")
                + "(" + anchor[0] + "," + anchor[1] + ") from "
                + PlotSnapshot.formatTime(snap.time) + " (" + snap.reason + "): "
                + r[0] + " blocks, " + r[1] + " block data entries, " + r[2] + " fluid cells written in "
                + ms + " ms"
                + (r[3] > 0 ? ", " + r[3] + " columns skipped (chunk not loaded)" : "") + ".";
        plugin.log(msg);
        try { onDone.accept(msg); } catch (Exception ignored) {}
    }

    /** Chunk and section caches for the block reads of one job. */
    private final class Caches {
        final World w;
        final HashMap<Long, BlockSection> bs = new HashMap<>();
        final HashMap<Long, FluidSection> fs = new HashMap<>();
        final HashMap<Long, WorldChunk> wc = new HashMap<>();

        Caches(World worldRef) { this.w = worldRef; }

        BlockSection block(int x, int y, int z) {
            long k = secKey(x, y, z);
            // containsKey is used, not get, so a cached null is returned without repeating the
            // lookup.
            if (bs.containsKey(k)) return bs.get(k);
            BlockSection s = plugin.blockSectionAtBlock(w, x, y, z);
            bs.put(k, s); // null cached too, no retry per column
            return s;
        }

        FluidSection fluid(int x, int y, int z) {
            long k = secKey(x, y, z);
            if (fs.containsKey(k)) return fs.get(k);
            FluidSection s = plugin.fluidSectionAtBlock(w, x, y, z);
            fs.put(k, s);
            return s;
        }

        /** Chunk component of the column, null if not loaded. */
        WorldChunk chunk(int x, int z) {
            // A chunk that is not loaded at its first lookup is treated as unloaded for the rest
            // of the job.
            long ci = ChunkUtil.indexChunkFromBlock(x, z);
            if (wc.containsKey(ci)) return wc.get(ci);
            WorldChunk chunk = null;
            try { chunk = w.getChunkStore().getChunkComponent(ci, WorldChunk.getComponentType()); }
            catch (Exception ignored) {}
            wc.put(ci, chunk);
            return chunk;
        }

        int blockAt(int x, int y, int z) {
            BlockSection s = block(x, y, z);
            if (s != null) {
                // If the section read throws, the value comes from a per-block world lookup.
                try { return s.get(x, y, z); } catch (Throwable ignored) {}
            }
            return WorldBlocks.getBlock(w, x, y, z);
        }
    }

    //keys

    /** Section cache key from block coordinates. */
    private static long secKey(int x, int y, int z) {
        // The section coordinates are packed as x above z above y, each masked to 22 bits.
        // Negatives keep their low bits, e.g. x = -1 gives section -1, stored as 0x3FFFFF.
        return (long) (Math.floorDiv(x, 32) & 0x3FFFFF) << 44
                | (long) (Math.floorDiv(z, 32) & 0x3FFFFF) << 22
                | (Math.floorDiv(y, 32) & 0x3FFFFF);
    }

    /** x (26 bits), z (26 bits), y (12 bits). */
    private static long posKey(int x, int y, int z) {
        // For example, x = 1, y = 2, z = 3 gives (1 << 38) | (3 << 12) | 2. Negative coordinates
        // keep their low 26 or 12 bits.
        return (long) (x & 0x3FFFFFF) << 38 | (long) (z & 0x3FFFFFF) << 12 | (y & 0xFFF);
    }

    //list formatting

    static String describe(int i, PlotSnapshot.Index.Entry e) {
        // Builds one list line per entry. Null members count as 0 plots with the plural form, and
        // the size is shown in whole KB, e.g. 1536 bytes shows as 1 KB.
        return i + ") " + PlotSnapshot.formatTime(e.time) + " - " + e.reason
                + ", " + (e.members == null ? 0 : e.members.length) + " plot"
                + ((e.members != null && e.members.length == 1) ? "" : "s")
                + ", owner " + e.ownerName
                + ", " + (e.bytes / 1024) + " KB"
                + (e.holders > 0 ? ", " + e.holders + " containers/block data" : "");
    }
}
