package de.fenmenex.plotworld;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.FluidSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

public class FenmenexPlotWorld extends JavaPlugin {
    private Path templatesDir;
    private Path activeTemplateFile;
    private volatile PlotRoadTemplate activeTemplateRaw;
    private volatile PlotRoadTemplate.Resolved activeTemplate;
    private volatile UUID wizardAdmin;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private PlotConfig config = new PlotConfig();
    private PlotStore store;
    private final HashMap<Long, int[]> structSectionCtr = new HashMap<>();
    private Path lastSeenFile;
    private Path pendingResetsFile;
    private final Map<String, Long> lastSeen = new ConcurrentHashMap<>();
    // Each entry: minX, minZ, maxX, maxZ of the group's bounding box, followed by the member cell keys
    private final List<long[]> pendingResets = Collections.synchronizedList(new ArrayList<>());
    private final AtomicBoolean resetWorkerBusy = new AtomicBoolean(false);
    private Path firstJoinFile;
    private final Set<String> firstJoinGranted = ConcurrentHashMap.newKeySet();

    public void enterWorkshop(@Nonnull Store<EntityStore> store,
                              @Nonnull Ref<EntityStore> ref,
                              @Nonnull PlayerRef playerRef,
                              @Nonnull World from) {
        int plotSize = this.config.plotSize;
        int roadWidth = this.config.roadWidth;
        // For example, plotSize 32 and roadWidth 5 give spawnX 32 + 2 = 34.
        int spawnX = plotSize + roadWidth / 2 + 0;
        int spawnZ = PlotMath.plotCenterZ(0, plotSize, roadWidth);
        Transform spawn = new Transform(spawnX + 0.5, (double)(this.config.floorHeight + 2), spawnZ + 0.5);
        World wz = Universe.get().getWorld(this.config.workshopWorldKey);
        if (wz != null) {
            this.installWorkshopGenerator(wz);
            this.chunkLoadThenTeleport(store, ref, from, wz, spawn, spawnX, spawnZ);
            // The help text is sent on a fixed 3-second delay, not after the teleport completes.
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> sendWorkshopManual(playerRef), 3L, TimeUnit.SECONDS);
        } else {
            playerRef.sendMessage(Message.raw("Opening the road workshop..."));
            // The world folder must exist before loadWorld is asked for it.
            this.ensureWorldOnDisk(this.config.workshopWorldKey);
            try {
                Universe.get().loadWorld(this.config.workshopWorldKey).whenComplete((w, err) -> {
                    if (err == null && w != null) {
                        this.installWorkshopGenerator(w);
                        this.chunkLoadThenTeleport(store, ref, from, w, spawn, spawnX, spawnZ);
                        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> sendWorkshopManual(playerRef), 3L, TimeUnit.SECONDS);
                    } else {
                        playerRef.sendMessage(Message.raw("The workshop world failed to load - check the server log."));
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void installWorkshopGenerator(@Nonnull World wz) {
        try {
            int wfloor = this.resolveBlock(this.config.workshopFloorBlock);
            int env = this.resolveEnvironment(this.config.environment);
            int bedrock = this.resolveBlock(this.config.bedrockBlock);
            int filling = this.resolveBlock(this.config.fillingBlock);
            int floor = this.resolveBlock(this.config.floorBlock);
            int wall = this.resolveBlock(this.config.wallBlock);
            int road = this.resolveBlock(this.config.roadBlock);
            PlotGridWorldGen gen = new PlotGridWorldGen(this.config.plotSize, this.config.roadWidth, this.config.floorHeight, bedrock, filling, floor, wall, road, -1, env, this.config.grassTintARGB(), null, wfloor);
            ChunkStore cs = wz.getChunkStore();
            // An existing PlotGridWorldGen is kept as it is, so blocks changed in the config after
            // the first install never reach this world's generator.
            if (cs.getGenerator() instanceof PlotGridWorldGen) {
                return;
            }
            cs.setGenerator(gen);
            try {
                WorldConfig wc = wz.getWorldConfig();
                // This also makes the generator the spawn provider. If it fails, the generator
                // stays installed and only the spawn setting is lost.
                wc.setDefaultSpawnProvider(gen);
                wc.markChanged();
            } catch (Exception ignored) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void sendWorkshopManual(@Nonnull PlayerRef playerRef) {
        playerRef.sendMessage(Message.raw("=== ROAD WORKSHOP ==="));
        playerRef.sendMessage(Message.raw("This is your private design WORLD - players can never get here, and nothing here touches the plot world."));
        playerRef.sendMessage(Message.raw("There is exactly ONE road piece (strip + crossing) on the dark stage. That road is your canvas."));
        playerRef.sendMessage(Message.raw("Build on it however you like (you may also swap the road surface itself, up to " + this.config.templateMaxHeight + " blocks high)."));
        playerRef.sendMessage(Message.raw("Save your design with: /plotworld roads save <name>"));
        playerRef.sendMessage(Message.raw("Show this help again: /plotworld roads help - leave with /plotworld"));
    }

    public void saveTemplate(@Nonnull String name, @Nonnull PlayerRef playerRef) {
        String clean = safeTemplateName(name);
        if (clean == null) {
            playerRef.sendMessage(Message.raw("Template names: letters/digits/-/_ only, max 32 chars."));
        } else {
            World wz = Universe.get().getWorld(this.config.workshopWorldKey);
            if (wz == null) {
                playerRef.sendMessage(Message.raw("The workshop isn't loaded - go there first with /plotworld roads edit."));
            } else {
                int plot = this.config.plotSize;
                int road = this.config.roadWidth;
                int fh = this.config.floorHeight;
                int span = plot + road;
                int roadId = this.blockId(this.config.roadBlock);
                // The captured piece is always the first plot-plus-road span from the world
                // origin, where the workshop's single road sits.
                int originX = 0;
                int originZ = 0;
                // Block reads run on the workshop world's own thread.
                wz.execute(() -> {
                    try {
                        PlotRoadTemplate tpl = new PlotRoadTemplate();
                        tpl.name = clean;
                        tpl.plotSize = plot;
                        tpl.roadWidth = road;
                        tpl.maxHeight = this.config.templateMaxHeight;
                        int skippedFluid = 0;
                        // The scan covers a span x span square, for example 37 x 37 for plotSize
                        // 32 and roadWidth 5, and only ROAD columns are recorded.
                        for (int x = 0; x < span; x++) {
                            for (int z = 0; z < span; z++) {
                                if (PlotMath.classify(originX + x, originZ + z, plot, road) == PlotMath.Column.ROAD) {
                                    int wx = originX + x;
                                    int wz2 = originZ + z;
                                    int g = W7.getBlock(wz, wx, fh, wz2);
                                    // At floor level only real surface swaps are stored: air, the
                                    // plain road block and the filler parts of multi-block pieces
                                    // are skipped.
                                    if (g > 0 && g != roadId && !this.isFillerCell(wz, wx, fh, wz2)) {
                                        String gn = this.blockName(g);
                                        if (gn != null) {
                                            tpl.cells.add(new PlotRoadTemplate.Cell(x, 0, z, gn, this.blockRotation(wz, wx, fh, wz2)));
                                        }
                                    }

                                    // Heights 1 through maxHeight inclusive above the floor are
                                    // captured. Fluids are counted but never stored, and only base
                                    // blocks of multi-block pieces are kept.
                                    for (int y = 1; y <= tpl.maxHeight; y++) {
                                        int id = W7.getBlock(wz, wx, fh + y, wz2);
                                        if (id > 0) {
                                            String bn = this.blockName(id);
                                            if (bn != null && !bn.equals("Empty")) {
                                                if (bn.startsWith("Fluid_")) {
                                                    skippedFluid++;
                                                } else if (!this.isFillerCell(wz, wx, fh + y, wz2)) {
                                                    tpl.cells.add(new PlotRoadTemplate.Cell(x, y, z, bn, this.blockRotation(wz, wx, fh + y, wz2)));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        Files.createDirectories(this.templatesDir);
                        // A template with the same name is overwritten without asking.
                        Files.writeString(this.templatesDir.resolve(clean + ".json"), this.gson.toJson(tpl));
                        playerRef.sendMessage(Message.raw("Road design '" + clean + "' saved (" + tpl.cells.size() + " blocks" + (skippedFluid > 0 ? ", " + skippedFluid + " fluid blocks skipped" : "") + ")."));
                        // The wizard flag is cleared on the wizard admin's first save either way.
                        // The design is applied automatically only while no plot exists yet.
                        boolean wiz = this.wizardAdmin != null && this.wizardAdmin.equals(playerRef.getUuid());
                        boolean first = this.store.all().isEmpty();
                        if (wiz && first) {
                            this.wizardAdmin = null;
                            playerRef.sendMessage(Message.raw(this.applyTemplate(clean)));
                            playerRef.sendMessage(Message.raw("Your new plot world is ready - /plotworld takes you (and your players) to spawn."));
                        } else {
                            if (wiz) {
                                this.wizardAdmin = null;
                            }

                            playerRef.sendMessage(Message.raw("To make every road in the world look like this, run: /plotworld roads apply " + clean));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        playerRef.sendMessage(Message.raw("Saving failed: " + e.getMessage()));
                    }
                });
            }
        }
    }

    /**
     * Returns a message for the caller to show. Checks run in order: name, file present, parsable,
     * then plotSize/roadWidth must match the config.
     */
    public String applyTemplate(@Nonnull String name) {
        String clean = safeTemplateName(name);
        if (clean == null) {
            return "Template names: letters/digits/-/_ only.";
        } else {
            try {
                Path file = this.templatesDir.resolve(clean + ".json");
                if (!Files.exists(file)) {
                    return "No template named '" + clean + "'. See /plotworld roads list.";
                } else {
                    PlotRoadTemplate tpl = (PlotRoadTemplate)this.gson.fromJson(Files.readString(file), PlotRoadTemplate.class);
                    if (tpl != null && tpl.cells != null) {
                        if (tpl.plotSize == this.config.plotSize && tpl.roadWidth == this.config.roadWidth) {
                            // The active file is written before the in-memory switch. If the write
                            // throws, the running template stays unchanged.
                            Files.writeString(this.activeTemplateFile, this.gson.toJson(tpl));
                            this.activeTemplateRaw = tpl;
                            // Nulling the resolved form makes ensureTemplateResolved rebuild it
                            // from the new raw template.
                            this.activeTemplate = null;
                            this.structSectionCtr.clear();
                            this.ensureTemplateResolved();
                            World w = Universe.get().getWorld(this.config.worldKey);
                            if (w != null) {
                                // Only an already loaded plot world gets the generator swapped
                                // here.
                                this.reinstallGenerator(w);
                            }

                            return "Road design '" + clean + "' applied - every road converts as its chunks load (loaded areas within seconds).";
                        } else {
                            return "Template '" + clean + "' was built for plotSize=" + tpl.plotSize + "/roadWidth=" + tpl.roadWidth + ", but the config says " + this.config.plotSize + "/" + this.config.roadWidth + ".";
                        }
                    } else {
                        return "Template '" + clean + "' is unreadable.";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "Applying failed: " + e.getMessage();
            }
        }
    }

    /**
     * Returns null for an unknown id or on any lookup error.
     */
    String blockName(int blockId) {
        try {
            BlockType bt = (BlockType)BlockType.getAssetMap().getAsset(blockId);
            return bt != null ? bt.getId() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Any failure to read the rotation is treated as rotation 0.
     */
    private int blockRotation(World w, int x, int y, int z) {
        try {
            return rotationIndexAt(w, x, y, z);
        } catch (Exception e) {
            return 0;
        }
    }

    private boolean isWetAround(@Nonnull World w, int x, int y, int z) {
        // This checks the block itself, its four horizontal neighbours and the block above, but
        // never the one below.
        int[][] neighbors = new int[][]{{x, y, z}, {x + 1, y, z}, {x - 1, y, z}, {x, y, z + 1}, {x, y, z - 1}, {x, y + 1, z}};

        for (int[] p : neighbors) {
            try {
                FluidSection fs = this.fluidSectionAtBlock(w, p[0], p[1], p[2]);
                if (fs != null && fs.getFluidId(p[0], p[1], p[2]) != 0) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }

        return false;
    }

    /**
     * A filler cell is one whose base block lies at another position. On any error it counts as
     * its own base and returns false.
     */
    boolean isFillerCell(World w, int x, int y, int z) {
        try {
            BlockPosition base = W7.getBaseBlock(w, new BlockPosition(x, y, z));
            return base != null && (base.x != x || base.y != y || base.z != z);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Rotated placement needs a nonzero rotation, a known block type and a loaded chunk. Otherwise
     * it falls back to placing by name, which carries no rotation. Failures are silently dropped.
     */
    private void setBlockWithRotation(World w, int x, int y, int z, int blockId, String blockName, int rotation) {
        if (rotation != 0 && blockId > 0) {
            try {
                BlockType bt = (BlockType)BlockType.getAssetMap().getAsset(blockId);
                WorldChunk chunk = W7.getChunk(w, ChunkUtil.indexChunkFromBlock(x, z));
                if (bt != null && chunk != null) {
                    W7.setBlock(w, x, y, z, blockId, bt, rotation, 0, 0);
                    return;
                }
            } catch (Exception ignored) {
            }
        }

        try {
            W7.setBlock(w, x, y, z, blockName);
        } catch (Exception ignored) {
        }
    }

    private void loadAutoUnclaimState() {
        try {
            if (this.lastSeenFile != null && Files.exists(this.lastSeenFile)) {
                String json = Files.readString(this.lastSeenFile);
                // The TypeToken keeps the generic map type, which Gson cannot recover from the
                // class alone.
                Map<String,Long> m = (Map<String,Long>)this.gson.fromJson(json, new TypeToken<HashMap<String,Long>>() {}.getType());
                if (m != null) this.lastSeen.putAll(m);
            }
            if (this.pendingResetsFile != null && Files.exists(this.pendingResetsFile)) {
                String json = Files.readString(this.pendingResetsFile);
                long[][] p = (long[][])this.gson.fromJson(json, long[][].class);
                // Entries shorter than 4 are dropped because they lack the bounding box.
                if (p != null) for (long[] r : p) if (r != null && r.length >= 4) this.pendingResets.add(r);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Synchronized so two saves never write the same .tmp file at once. The target is only
     * replaced by a finished file.
     */
    private synchronized void saveAtomicJson(Path target, Object value) {
        try {
            if (target == null) return;
            Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
            Files.writeString(tmp, this.gson.toJson(value));
            try {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception e) {
                // This fallback is used when the filesystem refuses an atomic move.
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    private void saveLastSeen() {
        // Serializes a snapshot copy, not the live concurrent map.
        saveAtomicJson(this.lastSeenFile, new HashMap<>(this.lastSeen));
    }

    private void savePendingResets() {
        synchronized (this.pendingResets) {
            saveAtomicJson(this.pendingResetsFile, this.pendingResets.toArray(new long[0][]));
        }
    }

    private void touchLastSeen(String uuid) {
        if (uuid == null) return;
        this.lastSeen.put(uuid, System.currentTimeMillis());
        // Every touch rewrites the whole file.
        saveLastSeen();
    }

    private long playerFileMtime(String uuid) {
        try {
            // The path is relative to the working directory. Returns -1 when the file is absent or
            // unreadable.
            Path p = Paths.get("universe", "players", uuid + ".json");
            if (!Files.exists(p)) return -1;
            return Files.getLastModifiedTime(p).toMillis();
        } catch (Exception e) { return -1; }
    }

    private void autoUnclaimSweep() {
        try {
            if (this.config.autoUnclaimEnabled == null || !this.config.autoUnclaimEnabled) return;
            // The long literal keeps the product from overflowing int. For example, 30 days gives
            // 2,592,000,000 ms. Values below 1 count as 1 day.
            long cutoff = Math.max(1, this.config.autoUnclaimDays) * 86400000L;
            long now = System.currentTimeMillis();

            Set<String> onlineNow = new HashSet<>();
            try {
                for (PlayerRef pr : Universe.get().getPlayers()) {
                    if (pr == null || pr.getUuid() == null) continue;
                    onlineNow.add(pr.getUuid().toString());
                }
            } catch (Exception ignored) {}

            Map<String,Long> lastActiveCache = new HashMap<>();
            List<PlotData> expired = new ArrayList<>();
            boolean dirtyLastSeen = false;
            for (PlotData p : new ArrayList<>(this.store.all())) {
                String owner = p.ownerUuid;
                if (owner == null) continue;
                Long active = lastActiveCache.get(owner);
                if (active == null) {
                    // Online players always count as active now. Each owner is resolved once per
                    // sweep through the cache.
                    if (onlineNow.contains(owner)) { active = now; }
                    else {
                        active = this.lastSeen.get(owner);
                        if (active == null) {
                            long fileMt = this.playerFileMtime(owner);
                            if (fileMt > 0L) {
                                active = fileMt;
                            } else {
                                active = now;
                                this.lastSeen.put(owner, now);
                                dirtyLastSeen = true;
                            }
                        }
                    }
                    lastActiveCache.put(owner, active);
                }
                // The limit is strict: a plot expires only when inactivity is strictly greater
                // than the cutoff.
                if (now - active > cutoff) expired.add(p);
            }
            if (dirtyLastSeen) this.saveLastSeen();

            if (expired.isEmpty()) return;

            Set<Long> unclaimedCells = new HashSet<>();
            for (PlotData anchor : expired) {
                // Skips anchors already covered by an earlier merge group, or no longer in the
                // store.
                if (unclaimedCells.contains(cell(anchor.px, anchor.pz))) continue;
                if (this.store.get(anchor.px, anchor.pz) == null) continue;
                List<PlotData> group = this.store.mergeGroup(anchor);
                Set<Long> cells = this.membersOf(group);
                unclaimedCells.addAll(cells);
                int[] b = this.groupBBox(group);

                boolean alreadyQueued = false;
                synchronized (this.pendingResets) {
                    for (long[] existing : this.pendingResets) {
                        Set<Long> existCells = new HashSet<>();
                        // Duplicates are detected by comparing member cell sets only. The stored
                        // bounding box is ignored.
                        for (int i = 4; i < existing.length; i++) existCells.add(existing[i]);
                        if (existCells.equals(cells)) { alreadyQueued = true; break; }
                    }
                }
                if (alreadyQueued) continue;

                long[] entry = new long[4 + cells.size()];
                // Layout is minX, minZ, maxX, maxZ followed by the cell keys. For example, one
                // plot gives an array of length 5.
                entry[0] = b[0]; entry[1] = b[1]; entry[2] = b[2]; entry[3] = b[3];
                int idx = 4;
                for (long c : cells) entry[idx++] = c;
                this.pendingResets.add(entry);
                this.log("autoUnclaim: queued for release " + (group.size() > 1 ? "merge of " + group.size() + " plots" : "plot (" + anchor.px + "," + anchor.pz + ")") + " owned by " + anchor.ownerName + " (offline > " + this.config.autoUnclaimDays + " days)");
            }

            this.store.save();
            this.savePendingResets();
            this.processNextPendingReset();
        } catch (Exception e) { e.printStackTrace(); }
    }

    private void processNextPendingReset() {
        if (this.pendingResets.isEmpty()) return;
        // Only one reset runs at a time. A caller arriving while the flag is held returns without
        // doing anything.
        if (!this.resetWorkerBusy.compareAndSet(false, true)) return;
        long[] head;
        synchronized (this.pendingResets) {
            // The list is checked again under the lock because it may have drained since the
            // unlocked check. The flag must be released on that path.
            if (this.pendingResets.isEmpty()) { this.resetWorkerBusy.set(false); return; }
            // The head is only read, not removed, here.
            head = this.pendingResets.get(0);
        }
        final World w = Universe.get().getWorld(this.config.worldKey);
        // With the plot world unloaded, it is loaded first and the reset continues in the
        // callback. The busy flag is released here only if loadWorld throws synchronously.
        if (w == null) {
            this.ensureWorldOnDisk();
            try {
                Universe.get().loadWorld(this.config.worldKey).whenComplete((loaded, err) -> {
                    this.handleResetWorldLoad(loaded, err);
                });
            } catch (Exception e) {
                this.resetWorkerBusy.set(false);
            }
            return;
        }
        final int minX = (int)head[0];
        final int minZ = (int)head[1];
        final int maxX = (int)head[2];
        final int maxZ = (int)head[3];
        final Set<Long> targetCells = new HashSet<>();
        for (int i = 4; i < head.length; i++) targetCells.add(head[i]);

        List<Long> neededChunkKeys = new ArrayList<>();
        List<CompletableFuture<?>> futures = new ArrayList<>();
        try {
            // floorDiv rounds negatives down. For example, a box from x = -10 to 40 covers chunk
            // columns -1, 0 and 1.
            for (int cx = Math.floorDiv(minX, 32); cx <= Math.floorDiv(maxX, 32); cx++) {
                for (int cz = Math.floorDiv(minZ, 32); cz <= Math.floorDiv(maxZ, 32); cz++) {
                    long indexKey = ChunkUtil.indexChunk(cx, cz);
                    neededChunkKeys.add(indexKey);
                    futures.add(W7.getChunkAsync(w, indexKey));
                }
            }
        } catch (Exception ignored) {
        }
        final List<Long> chunkKeys = neededChunkKeys;
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
            .whenComplete((v, err) -> {
                // This runs whether the loads succeeded or not. The error is passed along.
                this.finishResetWithChunks(w, chunkKeys, head, targetCells, minX, minZ, maxX, maxZ, v, err);
            });
    }

    private void loadFirstJoin() {
        try {
            if (this.firstJoinFile == null) return;
            if (!Files.exists(this.firstJoinFile)) return;
            String json = Files.readString(this.firstJoinFile);
            // An empty or blank file means no one has been granted yet.
            if (json == null || json.isBlank()) return;
            String[] list = (String[])this.gson.fromJson(json, String[].class);
            if (list != null) for (String u : list) if (u != null && !u.isBlank()) this.firstJoinGranted.add(u);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Seeding runs only once, while the grant file does not exist yet. Players already known from
     * their player files are marked as served so they get no free plot.
     */
    private void seedFirstJoinFromExistingPlayers() {
        try {
            if (this.config.firstJoinFreePlot == null || !this.config.firstJoinFreePlot) return;
            if (this.firstJoinFile == null) return;
            if (Files.exists(this.firstJoinFile)) return;
            Path playersDir = Paths.get("universe", "players");
            int seeded = 0;
            if (Files.isDirectory(playersDir)) {
                try (Stream<Path> s = Files.list(playersDir)) {
                    for (Path f : (Iterable<Path>)s::iterator) {
                        String fn = f.getFileName().toString();
                        if (!fn.endsWith(".json")) continue;
                        // The 5 removed characters are the ".json" suffix.
                        String uuid = fn.substring(0, fn.length() - 5);
                        // File names that are not UUIDs are skipped.
                        try { UUID.fromString(uuid); } catch (Exception ignored) { continue; }
                        if (this.firstJoinGranted.add(uuid)) seeded++;
                    }
                }
            }
            // The file is saved even when nothing was seeded, so its existence stops seeding from
            // running again.
            this.saveFirstJoin();
            this.log("firstJoinFreePlot: seeded " + seeded + " pre-existing player(s) as already served");
        } catch (Exception e) { e.printStackTrace(); }
    }
}
