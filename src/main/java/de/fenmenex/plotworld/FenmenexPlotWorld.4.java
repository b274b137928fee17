package de.fenmenex.plotworld;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.environment.config.Environment;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.io.adapter.PacketAdapters;
import com.hypixel.hytale.server.core.io.adapter.PacketFilter;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Fenmenex Plot World - one world holding a grid of independent claimable
 * plots, separated by permanent roads (see {@link PlotMath}).
 */
public class FenmenexPlotWorld extends JavaPlugin {

    /**
     * Read by the static canMoveBlock; while it is null, all moves are allowed.
     */
    private static FenmenexPlotWorld INSTANCE;

    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    private PlotConfig config = new PlotConfig();
    private Path dataDir;
    private PlotCreatureHomes creatureHomes;
    /** Dirty-check save task for the creature homes (cancelled on shutdown). */
    private ScheduledFuture<?> homesSaveTask;
    private Path configFile;
    private PlotStore store;

    /** Resolved road template, or null, in which case the plain {@code roadBlock} is used. */
    private volatile PlotRoadTemplate.Resolved activeTemplate;

    /** Set when an admin asked for the plot world to be created, so the startup tick loads it. */
    private final AtomicBoolean creationRequested = new AtomicBoolean(false);

    private PlotSnapshotService snapshots;

    /** uuid -&gt; {key, armedAtMs}. A delete only fires when the second press repeats the first's target within the window. */
    private final Map<UUID, Object[]> deleteArmed = new ConcurrentHashMap<>();

    private ScheduledFuture<?> banScannerTask;
    private ScheduledExecutorService scheduler;
    private final AtomicBoolean generatorInstalled = new AtomicBoolean(false);
    private final AtomicBoolean spawnPainted = new AtomicBoolean(false);
    private final AtomicBoolean worldLoadRequested = new AtomicBoolean(false);
    private volatile WorldChunk pinnedSpawnChunk;
    private int pinAttempts = 0;
    private PacketFilter envPacketFilter;
    private ScheduledFuture<?> envScannerTask;
    private ScheduledFuture<?> creatureScanTask;
    private ScheduledFuture<?> confineScanTask;
    private ScheduledFuture<?> liquidScanTask;
    private ScheduledFuture<?> structureScanTask;
    private ScheduledFuture<?> autoUnclaimTask;

    @Override
    protected void shutdown() {
        // The periodic save is cancelled first, and the saveIfDirty below flushes whatever is
        // left.
        if (homesSaveTask != null) { homesSaveTask.cancel(false); homesSaveTask = null; }
        if (creatureHomes != null) { try { creatureHomes.saveIfDirty(); } catch (Exception ignored) {} }
        if (scheduler != null) { scheduler.shutdownNow(); scheduler = null; }
        if (banScannerTask != null) { banScannerTask.cancel(false); banScannerTask = null; }
        if (envScannerTask != null) { envScannerTask.cancel(false); envScannerTask = null; }
        if (autoUnclaimTask != null) { autoUnclaimTask.cancel(false); autoUnclaimTask = null; }
        if (creatureScanTask != null) { creatureScanTask.cancel(false); creatureScanTask = null; }
        if (confineScanTask != null) { confineScanTask.cancel(false); confineScanTask = null; }
        if (liquidScanTask != null) { liquidScanTask.cancel(false); liquidScanTask = null; }
        if (structureScanTask != null) { structureScanTask.cancel(false); structureScanTask = null; }
        if (envPacketFilter != null) {
            // Errors are swallowed so snapshot shutdown and the plot store save still run.
            try { PacketAdapters.deregisterOutbound(envPacketFilter); } catch (Exception ignored) {}
            envPacketFilter = null;
        }
        if (snapshots != null) { try { snapshots.shutdown(); } catch (Exception ignored) {} }
        // The plot store is saved last, after every task has been cancelled and snapshots shut
        // down.
        if (store != null) store.save();
    }

    /** True if the plot world's config.json exists on disk. */
    boolean worldDirExists() {
        try {
            // Any error reading the path counts as not existing.
            return Files.exists(Paths.get("universe/worlds/" + config.worldKey + "/config.json"));
        } catch (Exception e) { return false; }
    }

    /**
     * Periodic startup tick: loads the plot world if it exists on disk or its
     * creation was requested, then installs the generator and pins the spawn chunk.
     * It never creates the world on its own.
     */
    private void tickStartup() {
        World world = Universe.get().getWorld(config.worldKey);
        if (world == null) {
            // Not loaded yet: on-disk or requested by an admin -> load it. Anything
            // else -> nothing.
            if (worldDirExists() || creationRequested.get()) {
                // Writes config.json if it is missing (for example, when creation was only
                // requested) so loadWorld has something to load.
                ensureWorldOnDisk();
                // Only one loadWorld call is in flight at a time. The flag is cleared only on
                // failure, so a successful load is never requested twice.
                if (worldLoadRequested.compareAndSet(false, true)) {
                    Universe.get().loadWorld(config.worldKey).whenComplete((w, err) -> {
                        if (err != null) {
                            log("loadWorld failed: " + err.getMessage());
                            worldLoadRequested.set(false); // allow a retry
                        }
                    });
                }
            }
            return; // the world isn't there yet; retry on a later tick
        }
        installGenerator(world);
        // Once the generator is installed, pin the spawn chunk.
        if (scheduler != null && generatorInstalled.get()) {
            pinSpawnChunk(world);
            // Done once the spawn chunk is pinned; bounded so a stuck world can't
            // keep the startup scheduler running forever.
            if (pinnedSpawnChunk != null || ++pinAttempts >= 40) {
                // shutdown() lets a tick already in progress finish. Once the scheduler is null,
                // the check above skips any further pinning.
                scheduler.shutdown();
                scheduler = null;
            }
        }
    }

    private void migrateLegacyData() {
        try {
            Path legacy = Paths.get("plugins/FenmenexPlotWorld");
            if (!Files.isDirectory(legacy)) return;
            boolean moved = false;
            for (String file : new String[] {"config.json", "plots.json"}) {
                Path from = legacy.resolve(file);
                Path to = dataDir.resolve(file);
                // Copies only into a missing target, so existing files in dataDir are never
                // overwritten. The originals stay in place until the rename.
                if (Files.exists(from) && !Files.exists(to)) {
                    Files.copy(from, to);
                    moved = true;
                }
            }
            if (moved) {
                // The legacy folder is renamed only if something was copied. If the rename fails,
                // later starts copy nothing because the targets now exist, and the folder stays.
                try { Files.move(legacy, legacy.resolveSibling("FenmenexPlotWorld_migrated")); } catch (Exception ignored) {}
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    private void loadConfig() {
        try {
            if (!Files.exists(configFile)) {
                // The bundled default-config.json is preferred. Serialised PlotConfig defaults are
                // used only when that resource is absent.
                try (InputStream in = getClass().getClassLoader().getResourceAsStream("default-config.json")) {
                    if (in != null) Files.copy(in, configFile);
                    else Files.writeString(configFile, gson.toJson(new PlotConfig()));
                }
            }
            String text = Files.readString(configFile);
            PlotConfig parsed = gson.fromJson(text, PlotConfig.class);
            // Gson returns null for an empty file. In that case the previous config object is
            // kept.
            if (parsed != null) config = parsed;
        } catch (Exception e) { e.printStackTrace(); config = new PlotConfig(); }
        // Runs on every path, including after a read or parse error.
        config.applyDefaults();
    }

    /**
     * Writes the plot world's config.json under {@code universe/worlds/<folder>/}
     * if it doesn't exist yet.
     */
    private void ensureWorldOnDisk() {
        ensureWorldOnDisk(config.worldKey);
    }

    /** Writes the world config.json for the given folder name if it is missing. */
    private void ensureWorldOnDisk(String worldKey) {
        try {
            Path folder = Paths.get("universe/worlds/" + worldKey);
            Path worldConfig = folder.resolve("config.json");
            // An existing world config is never overwritten.
            if (Files.exists(worldConfig)) return;
            Files.createDirectories(folder);
            UUID worldUuid = UUID.randomUUID();
            byte[] uuidBinary = new byte[16];
            long hi = worldUuid.getMostSignificantBits(), lo = worldUuid.getLeastSignificantBits();
            // Writes the UUID big-endian, most significant bits first. Byte i of each half is
            // taken from bits (56 - 8i) downward, so uuidBinary[0] holds the top byte of hi and
            // uuidBinary[8] the top byte of lo.
            for (int i = 0; i < 8; i++) { uuidBinary[i] = (byte) (hi >>> (56 - i * 8)); uuidBinary[i + 8] = (byte) (lo >>> (56 - i * 8)); }
            // Math.random() lies in [0, 1), so the seed is always between 0 and Long.MAX_VALUE - 1
            // and never negative.
            Files.writeString(worldConfig, "{\n" +
                    "  \"Version\": 4,\n" +
                    "  \"UUID\": {\"$binary\": \"" + Base64.getEncoder().encodeToString(uuidBinary) + "\", \"$type\": \"04\"},\n" +
                    "  \"Seed\": " + (long) (Math.random() * Long.MAX_VALUE) + ",\n" +
                    "  \"WorldGen\": {\n" +
                    "    \"Type\": \"Hytale\",\n" +
                    "    \"Name\": \"Default\",\n" +
                    "    \"Version\": \"0.0.0\"\n" +
                    "  },\n" +
                    "  \"WorldMap\": {\"Type\": \"WorldGen\"},\n" +
                    "  \"ChunkStorage\": {\"Type\": \"Hytale\"},\n" +
                    "  \"ChunkConfig\": {},\n" +
                    "  \"GameMode\": \"Adventure\",\n" +
                    "  \"GameplayConfig\": \"Default\",\n" +
                    "  \"IsTicking\": true,\n" +
                    "  \"IsBlockTicking\": true,\n" +
                    "  \"IsPvpEnabled\": false,\n" +
                    "  \"IsFallDamageEnabled\": true,\n" +
                    "  \"IsSpawningNPC\": false,\n" +
                    "  \"IsSpawnMarkersEnabled\": true,\n" +
                    "  \"IsSavingPlayers\": true,\n" +
                    "  \"IsSavingChunks\": true,\n" +
                    "  \"SaveNewChunks\": true,\n" +
                    "  \"IsUnloadingChunks\": true,\n" +
                    // A plot world must never delete its save: it hosts player creations.
                    "  \"DeleteOnUniverseStart\": false,\n" +
                    "  \"DeleteOnRemove\": false,\n" +
                    "  \"ResourceStorage\": {\"Type\": \"Hytale\"},\n" +
                    "  \"Plugin\": {}\n" +
                    "}");
            log("Created world on disk: " + worldKey);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /** Installs the grid generator on the live world (deferred until blocks resolve). */
    private void installGenerator(@Nonnull World world) {
        try {
            ChunkStore chunkStore = world.getChunkStore();
            // A grid generator that is already present is kept, not replaced. Config changes need
            // reinstallGenerator to take effect.
            if (chunkStore.getGenerator() instanceof PlotGridWorldGen) {
                generatorInstalled.set(true);
                return;
            }
            PlotGridWorldGen gen = buildGenerator();
            if (gen == null) return; // block ids not resolved yet: retry later
            chunkStore.setGenerator(gen);
            // The generator also serves as the world's default spawn provider.
            try {
                com.hypixel.hytale.server.core.universe.world.WorldConfig cfg = world.getWorldConfig();
                cfg.setDefaultSpawnProvider(gen);
                cfg.markChanged();
            } catch (Exception e) { /* spawn provider best-effort */ }
            generatorInstalled.set(true);
            log("Installed plot-grid generator on world " + world.getName());
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Builds the grid generator from the current config + resolved block ids,
     * or null while the block ids don't resolve yet.
     */
    private PlotGridWorldGen buildGenerator() {
        int bedrock = resolveBlock(config.bedrockBlock);
        int filling = resolveBlock(config.fillingBlock);
        int floor = resolveBlock(config.floorBlock);
        int wall = resolveBlock(config.wallBlock);
        int road = resolveBlock(config.roadBlock);
        // Neither bedrock nor floor resolved: assets aren't ready, retry later.
        if (bedrock <= 0 && floor <= 0) {
            log("Block IDs did not resolve yet (assets not ready); will retry.");
            return null;
        }
        int env = resolveEnvironment(config.environment);
        // Must run before activeTemplate is read on the next line; a null template means the plain
        // roadBlock is used.
        ensureTemplateResolved();
        return new PlotGridWorldGen(config.plotSize, config.roadWidth,
                config.floorHeight, bedrock, filling, floor, wall, road,
                resolveBlock(config.underBoundaryBlock), env, config.grassTintARGB(),
                activeTemplate, -1);
    }

    /** Replaces the world's generator with a freshly built one from the current config. */
    private void reinstallGenerator(@Nonnull World world) {
        try {
            PlotGridWorldGen gen = buildGenerator();
            if (gen == null) return;
            // Unlike installGenerator, this replaces any existing generator, including a grid one.
            world.getChunkStore().setGenerator(gen);
            try {
                WorldConfig cfg = world.getWorldConfig();
                cfg.setDefaultSpawnProvider(gen);
                cfg.markChanged();
            } catch (Exception e) { /* spawn provider best-effort */ }
            generatorInstalled.set(true);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /** Asset index of the named environment, or 0 when unset, unknown or not resolvable. */
    private int resolveEnvironment(String name) {
        if (name == null || name.isBlank()) return 0;
        try {
            int index = Environment.getAssetMap().getIndex(name);
            // An index of 0 or below counts as unknown, so the world gets environment 0.
            if (index > 0) return index;
            log("Unknown environment '" + name
                    + "', world will have no sky (white). Check the name against Server/Environments/.");
            return 0;
        } catch (Exception e) {
            log("Environment lookup failed for '" + name + "': " + e.getMessage());
            return 0;
        }
    }

    /** Asset index of the named block, Rock_Stone's for unknown names, -1 if the lookup fails. */
    private int resolveBlock(String name) {
        try {
            int index = BlockType.getAssetMap().getIndex(name);
            // An index of 0 or below counts as unknown and falls back to Rock_Stone.
            if (index > 0) return index;
            int fallback = BlockType.getAssetMap().getIndex("Rock_Stone");
            log("Unknown block id '" + name + "', falling back to Rock_Stone.");
            return fallback;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Paints the 128x128 columns around the origin once, a budgeted batch per world task. */
    private void paintSpawnAreaOnce(@Nonnull World world) {
        // Only the first call ever paints. A later call returns at once, even while the first
        // paint is still in progress.
        if (!spawnPainted.compareAndSet(false, true)) return;
        int floorHeight = config.floorHeight;
        int plotSize = config.plotSize;
        int roadWidth = config.roadWidth;
        ArrayDeque<int[]> pending = new ArrayDeque<>();
        // This queues 128 x 128 = 16384 columns, x and z each from -64 to 63.
        for (int x = -64; x < 64; x++) {
            for (int z = -64; z < 64; z++) {
                pending.add(new int[] {x, z});
            }
        }
        // The one-slot array lets the lambda refer to itself so it can reschedule itself. Each
        // batch runs on the world thread through world.execute.
        Runnable[] step = new Runnable[1];
        step[0] = () -> world.execute(() -> {
            try {
                // Roughly 800 block writes per batch; each column costs floorHeight + 2.
                for (int budget = 800; budget > 0; budget -= floorHeight + 2) {
                    int[] column = pending.pollFirst();
                    if (column == null) {
                        log("Spawn area paint complete.");
                        return;
                    }
                    paintColumn(world, column[0], column[1], floorHeight, plotSize, roadWidth);
                }
            } catch (Exception ignored) {}
            // The next batch is scheduled even after an exception, which only skips the rest of
            // the current batch. The chain stops only once pending is empty.
            HytaleServer.SCHEDULED_EXECUTOR.schedule(step[0], 25L, TimeUnit.MILLISECONDS);
        });
        HytaleServer.SCHEDULED_EXECUTOR.schedule(step[0], 200L, TimeUnit.MILLISECONDS);
    }

    /** Writes one column: bedrock, filling, surface by column kind, then wall or air on top. */
    private void paintColumn(World world, int x, int z, int floorHeight, int plotSize, int roadWidth) {
        PlotMath.Column column = PlotMath.classify(x, z, plotSize, roadWidth);
        try {
            WorldBlocks.setBlock(world, x, 0, z, config.bedrockBlock);
            String fill = column == PlotMath.Column.WALL ? config.underBoundaryBlock : config.fillingBlock;
            for (int y = 1; y < floorHeight; y++) {
                WorldBlocks.setBlock(world, x, y, z, fill);
            }
            WorldBlocks.setBlock(world, x, floorHeight, z,
                    column == PlotMath.Column.ROAD ? config.roadBlock
                    : column == PlotMath.Column.WALL ? config.underBoundaryBlock : config.floorBlock);
            if (column == PlotMath.Column.WALL) {
                WorldBlocks.setBlock(world, x, floorHeight + 1, z, config.wallBlock);
            } else {
                WorldBlocks.setBlock(world, x, floorHeight + 1, z, "Empty");
            }
        } catch (Exception ignored) {}
    }

    // ==================== PLOT WORLD ENTRY ====================

    /** Teleports the player to the centre of plot 0 in the plot world, if that world exists. */
    void enterPlotWorld(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // Entry is allowed when the world is either loaded or on disk; tickStartup handles the
        // loading.
        if (Universe.get().getWorld(config.worldKey) == null && !worldDirExists()) {
            playerRef.sendMessage(Message.raw("The plot world hasn't been created yet."
                    + (isOp(playerRef.getUuid()) ? " Run /plotworld setup to create it." : " Ask an admin to set it up.")));
            return;
        }
        int centerX = PlotMath.plotCenterX(0, config.plotSize, config.roadWidth);
        int centerZ = PlotMath.plotCenterZ(0, config.plotSize, config.roadWidth);
        // The +0.5 centres the player on the block. The height puts them above the surface block
        // at floorHeight instead of inside it.
        Transform target = new Transform(centerX + 0.5, config.floorHeight + 2, centerZ + 0.5);
        playerRef.sendMessage(Message.raw("Entering the plot world..."));
        teleportPlayerInto(store, ref, world, target, centerX, centerZ);
    }

    // ==================== ACCESSORS ====================

    PlotConfig config() { return config; }
    public PlotStore store() { return store; }

    /** The plot world's name, for callers outside this package. */
    public String plotWorldName() { return config.worldKey; }
    /** Whether the claim recipe is enabled. */
    public boolean claimRecipeEnabled() { return Boolean.TRUE.equals(config.claimRecipeEnabled); }
    /** Whether the merge recipe is enabled. */
    public boolean mergeRecipeEnabled() { return Boolean.TRUE.equals(config.mergeRecipeEnabled); }
    /** Whether the style recipe is enabled. */
    public boolean styleRecipeEnabled() { return Boolean.TRUE.equals(config.styleRecipeEnabled); }

    /** The configured confine mode; "active" when unset. */
    public String confineMode() { return config.confineMode == null ? "active" : config.confineMode; }

    /** Whether creatures found on roads are deleted. */
    public boolean deleteCreaturesOnRoads() { return Boolean.TRUE.equals(config.deleteCreaturesOnRoads); }

    public int plotSizeCfg() { return config.plotSize; }
    public int roadWidthCfg() { return config.roadWidth; }

    void log(String message) {}
    PlotSnapshotService snapshots() { return snapshots; }

    // === snapshots: change flags ======================================
    /**
     * A block change in the plot world: flags the affected plot (the claimed plot
     * there, else the action plot) as changed for the snapshot service.
     */
    public void noteBlockChange(@Nonnull String worldName, int x, int z) {
        // Ignores changes outside the plot world and calls made before snapshots exist.
        if (snapshots == null || config == null || !worldName.equals(config.worldKey)) return;
        try {
            PlotData plot = claimedPlotAt(worldName, x, z);
            // A claimed plot takes precedence; the action plot is used only when none is claimed
            // here.
            if (plot == null) plot = actionPlotAt(worldName, x, z);
            if (plot != null) snapshots.markChanged(plot);
        } catch (Exception ignored) { /* advisory flag must never break a build */ }
    }

    /**
     * Arm/confirm a two-step delete. Returns true only when this is the second
     * press repeating the same target key within 30 seconds - i.e. the delete is
     * confirmed. The first press (or a different target) re-arms instead.
     * {@code key} identifies the target so two plots can't confirm each other.
     */
    public boolean confirmDelete(@Nonnull UUID uuid, @Nonnull String key) {
        long now = System.currentTimeMillis();
        Object[] armed = deleteArmed.get(uuid);
        // The window is inclusive. With the first press at t, a second press at t + 30000 ms
        // confirms and one at t + 30001 re-arms.
        if (armed != null && key.equals(armed[0])
                && (now - (long) armed[1]) <= 30000L) {
            // The entry is removed on success, so a third press starts a fresh arm.
            deleteArmed.remove(uuid);
            return true;
        }
        // Overwrites any earlier arm, so switching to another target resets both the key and the
        // timer.
        deleteArmed.put(uuid, new Object[] { key, now });
        return false;
    }

    /** Clears the item container at a block in a loaded chunk; true if one was emptied. */
    boolean emptyContainerAt(@Nonnull World world, int x, int y, int z) {
        try {
            // Unloaded chunks report false instead of being touched. The catch covers Throwable,
            // including a failed cast.
            if (WorldBlocks.getChunk(world, ChunkUtil.indexChunkFromBlock(x, z)) == null) return false;
            Ref blockRef = WorldBlocks.getBlockComponentEntity(world, x, y, z);
            if (blockRef == null || !blockRef.isValid()) return false;
            ItemContainerBlock containerBlock = (ItemContainerBlock) blockRef.getStore()
                    .getComponent(blockRef, ItemContainerBlock.getComponentType());
            if (containerBlock == null) return false;
            SimpleItemContainer container = containerBlock.getItemContainer();
            // An empty-capacity container counts as not emptied.
            if (container == null || container.getCapacity() == 0) return false;
            container.clear();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** True if the player holds the wildcard permission. */
    public boolean isOp(@Nonnull UUID uuid) {
        // Any permission lookup failure counts as not an op.
        try { return PermissionsModule.get().hasPermission(uuid, "*"); }
        catch (Exception e) { return false; }
    }

    /** Plot owning this world coordinate, or null if it's a road or an unclaimed plot. */
    @Nullable
    public PlotData claimedPlotAt(@Nonnull String worldName, int x, int z) {
        if (!worldName.equals(config.worldKey)) return null;
        // Only ROAD columns are excluded. WALL columns resolve to the plot they border.
        if (PlotMath.classify(x, z, config.plotSize, config.roadWidth)
                == PlotMath.Column.ROAD) return null;
        int px = PlotMath.plotX(x, config.plotSize, config.roadWidth);
        int pz = PlotMath.plotZ(z, config.plotSize, config.roadWidth);
        return store.get(px, pz);
    }

    /**
     * Resolves the plot that owns (x,z) for environment purposes. Off the road the
     * stored plot there counts; on a road only a merged neighbour whose merged gap
     * contains the block counts. Plain roads never count.
     */
    @Nullable
    public PlotData environmentPlotAt(@Nonnull String worldName, int x, int z) {
        if (!worldName.equals(config.worldKey)) return null;
        int px = PlotMath.plotX(x, config.plotSize, config.roadWidth);
        int pz = PlotMath.plotZ(z, config.plotSize, config.roadWidth);
        PlotMath.Column col = PlotMath.classify(x, z, config.plotSize, config.roadWidth);
        // Both WALL and PLOT columns return the stored plot of their cell directly.
        if (col != PlotMath.Column.ROAD) return store.get(px, pz);
        // This checks the cell itself and its four direct neighbours. Only merged plots are
        // considered, and isInsideMergedGap decides whether the block is in one of their gaps.
        for (int[] c : new int[][] { {px, pz}, {px + 1, pz}, {px - 1, pz}, {px, pz + 1}, {px, pz - 1} }) {
            PlotData p = store.get(c[0], c[1]);
            if (p == null || p.mergeGroup == null || p.mergeGroup.isBlank()) continue;
            // Only a gap of this plot's merge - not its other road edges.
            if (isInsideMergedGap(x, z, p)) return p;
        }
        return null;
    }

    /**
     * Whether a block may move from one column to another in the plot world: both
     * ends must lie in the same plot or merge group. Other worlds, a missing
     * instance and errors allow the move. An allowed move flags both ends as changed.
     */
    public static boolean canMoveBlock(@Nonnull String worldName,
            int fromX, int fromZ, int toX, int toZ) {
        FenmenexPlotWorld p = INSTANCE;
        // Without a running instance, every move is allowed.
        if (p == null) return true;
        try {
            if (p.config == null || !worldName.equals(p.config.worldKey)) return true;
            String fromGroup = p.movableGroupAt(fromX, fromZ);
            String toGroup = p.movableGroupAt(toX, toZ);
            // Inside the plot world, an end with no movable area (a plain road, or a wall outside
            // a merged gap) blocks the move.
            if (fromGroup == null || toGroup == null) return false;
            boolean permitted = fromGroup.equals(toGroup);
            // Both ends are flagged only for an allowed move, so snapshots cover both source and
            // destination.
            if (permitted) { p.noteBlockChange(worldName, fromX, fromZ); p.noteBlockChange(worldName, toX, toZ); }
            return permitted;
        } catch (Throwable t) {
            // Any failure, Throwable included, allows the move.
            return true;
        }
    }

    /** The movable area at a coordinate for canMoveBlock: the merge group of a merged
     *  plot or linked gap, "px:pz" for any other plot column, null for anything else. */
    private String movableGroupAt(int x, int z) {
        // Only PLOT columns take this branch. WALL and ROAD columns fall through to the gap check
        // below.
        if (PlotMath.classify(x, z, config.plotSize, config.roadWidth)
                == PlotMath.Column.PLOT) {
            PlotData here = claimedPlotAt(config.worldKey, x, z);
            if (here != null && here.mergeGroup != null && !here.mergeGroup.isBlank())
                return here.mergeGroup;
            // An unmerged or unclaimed plot is keyed by its cell, for example "2:-1", so moves
            // within one cell are allowed whether or not it is claimed.
            return PlotMath.plotX(x, config.plotSize, config.roadWidth) + ":"
                    + PlotMath.plotZ(z, config.plotSize, config.roadWidth);
        }
        PlotData gap = environmentPlotAt(config.worldKey, x, z);
        // A column counts only when isInsideMergedGap holds. The plot key stands in when the group
        // is blank.
        return (gap != null && isInsideMergedGap(x, z, gap))
                ? (gap.mergeGroup != null && !gap.mergeGroup.isBlank() ? gap.mergeGroup : gap.key())
                : null;
    }

}
