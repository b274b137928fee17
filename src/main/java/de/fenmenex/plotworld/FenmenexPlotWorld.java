package de.fenmenex.plotworld;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.builtin.mounts.MountedByComponent;
import com.hypixel.hytale.builtin.weather.components.WeatherTracker;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InstantData;
import com.hypixel.hytale.protocol.packets.world.ClearEditorTimeOverride;
import com.hypixel.hytale.protocol.packets.world.UpdateEditorTimeOverride;
import com.hypixel.hytale.protocol.packets.world.UpdateTime;
import com.hypixel.hytale.protocol.packets.world.UpdateWeather;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;
import com.hypixel.hytale.server.core.asset.type.environment.config.Environment;
import com.hypixel.hytale.server.core.asset.type.weather.config.Weather;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.io.adapter.PacketAdapters;
import com.hypixel.hytale.server.core.io.adapter.PacketFilter;
import com.hypixel.hytale.server.core.io.handlers.game.GamePacketHandler;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.modules.entity.DespawnComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.server.OpenCustomUIInteraction;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.prefab.PrefabCopyableComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.FluidSection;
import com.hypixel.hytale.server.core.universe.world.connectedblocks.ConnectedBlocksUtil;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Fenmenex Plot World - one world holding a grid of independent claimable
 * plots, separated by permanent roads (see {@link PlotMath}).
 * Plots are separated by roads and walls, with claims, trust lists
 * and merging of adjacent plots of the same owner.
 */
public class FenmenexPlotWorld extends JavaPlugin {

    private static final String LEGACY_DIR = "plugins/FenmenexPlotWorld";
    private static final int CHUNK = 32;

    private Path dataDir;

    /** Persisted creature homes. Wired in setup(). */
    private PlotCreatureHomes creatureHomes;

    /** Dirty-check save task for the creature homes (cancelled on shutdown). */
    private ScheduledFuture<?> homesSaveTask;

    private Path configFile;
    private Path plotsFile;

    private Path templatesDir;

    private Path activeTemplateFile;

    // Active road template. The RAW form is loaded from disk; the RESOLVED form is built
    // lazily, and only when the raw one was made for the CURRENT plotSize/roadWidth.
    private volatile PlotRoadTemplate activeTemplateRaw;

    /** Resolved road template, or null, in which case the plain {@code roadBlock} is used. */
    private volatile PlotRoadTemplate.Resolved activeTemplate; // cached, rebuilt when empty

    // Admin currently running the road wizard.
    private volatile UUID wizardAdmin;

    /** Set when an admin asked for the plot world to be created, so the startup tick loads it. */
    private final AtomicBoolean creationRequested = new AtomicBoolean(false);

    /** Blocks painted per tick. */
    private static final int PAINT_BLOCKS_PER_TICK = 800;

    /** Radius, in chunks, painted around spawn. */
    private static final int SPAWN_PAINT_RADIUS_CHUNKS = 2;

    /**
     * Pretty printing keeps saved templates readable when edited by hand.
     */
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Plugin configuration (world key, plot size, road width, floor height, ...).
     */
    private PlotConfig config = new PlotConfig();

    private PlotSnapshotService snapshots;

    /** uuid -&gt; {key, armedAtMs}. A delete only fires when the second press repeats the first's target within the window. */
    private final Map<UUID, Object[]> deleteArmed = new ConcurrentHashMap<>();

    /**
     * Claim and merge store.
     */
    private PlotStore store;

    private ScheduledFuture<?> banScannerTask;

    private ScheduledExecutorService scheduler;

    /** One-shot guard for installing the chunk generator into the plotworld. */
    private final AtomicBoolean generatorInstalled = new AtomicBoolean(false);

    private final AtomicBoolean spawnPainted = new AtomicBoolean(false);

    /** One-shot guard for requesting the world load. */
    private final AtomicBoolean worldLoadRequested = new AtomicBoolean(false);

    /**
     * Keeps the plot world's spawn chunk pinned so the world stays loaded. */
    private final AtomicBoolean spawnPinned = new AtomicBoolean(false);

    /**
     * Written on the world thread in pinSpawnChunk. volatile so other threads see the latest
     * pinned chunk.
     */
    private volatile WorldChunk pinnedSpawnChunk;
    /** How many attempts it took to pin spawn. */
    private int pinAttempts = 0;
    /** Give up after this many attempts if the spawn chunk never becomes available. */
    private static final int PIN_MAX_ATTEMPTS = 40;

    /** player -> chosen plot weather. */
    private final Map<UUID, Integer> playerPlotWeather = new ConcurrentHashMap<>();
    /** player -> chosen plot time hour. */
    private final Map<UUID, Integer> playerPlotTime = new ConcurrentHashMap<>();
    /** Identity hashes of packets built by this plugin itself (see sendWeather/sendTimeOverride),
     *  so they can be told apart from other packets of the same type. */
    private final Set<Integer> bypassPackets = ConcurrentHashMap.newKeySet();
    private PacketFilter envPacketFilter;
    private ScheduledFuture<?> envScannerTask;
    /** Creature cap + confine scan loops. */
    private ScheduledFuture<?> creatureScanTask;
    private ScheduledFuture<?> confineScanTask;
    private ScheduledFuture<?> liquidScanTask;
    private ScheduledFuture<?> structureScanTask;

    /** creature uuid -> last position on a plot. Rebuilt every confine scan; creatures found on
     *  roads are teleported back to it. In-memory. */
    private Map<UUID, Vector3d> creatureHome = new HashMap<>();

    /** User-facing weather aliases -> built-in weather ids. */
    private static final Map<String, String> WEATHER_ALIASES = new LinkedHashMap<>();
    /** Named time-of-day -> world time hour. */
    private static final Map<String, Integer> TIME_HOURS = new LinkedHashMap<>();

    /** Weathers offered in the GUI weather dropdown (a subset of the aliases). */
    static final List<String> GUI_WEATHERS = Arrays.asList(
            "sunny", "cloudy", "foggy", "rain", "storm", "snow",
            "thunder", "northern_lights", "spooky");
    /** Times offered in the GUI time menu. */
    static final List<String> GUI_TIMES = Arrays.asList(
            "dawn", "morning", "midday", "afternoon", "dusk", "night", "midnight");

    /**
     * The plugin instance, assigned in setup().
     * Read by the static canMoveBlock; while it is null, all moves are allowed.
     */
    private static FenmenexPlotWorld INSTANCE;

    /* Rescue tunables. */
    static final int RESCUE_RADIUS = 2;
    static final long RESCUE_MIN_AGE_GAME_SECONDS = 120L;

    private static final long LIQUID_BUDGET_NANOS = 4000000L;
    // Round-robin position over the loaded chunks for scanLiquids.
    private int liquidScanCursor = 0;
    /** Round-robin position of the structure scan over the sorted chunk list. */
    private int structScanCursor = 0;
    /** Per chunk key: the section change counters seen at the last render. */
    private final HashMap<Long, int[]> structSectionCtr = new HashMap<>();
    private static final int STRUCT_CTR_CACHE_CAP = 200000;
    private static final long STRUCT_REASSERT_BUDGET_NANOS = 4000000L;
    /** Block names that resolve to fluid ids. */
    private static final String[] FLUID_BLOCK_NAMES;
    private int[] fluidBlockIdsCache;
    private static final int RESET_COLS_PER_TICK = 64;
    private static final int RESET_WRITES_PER_TICK = 2000;
    private static final int RESET_TOP_Y = 319;
    /** Permission node prefix for the per-player plot cap. */
    public static final String PLOT_CAP_NODE = "fenmenex.plots.max.";
    public static final int PLOT_CAP_NODE_MAX = 200;
    public static final String DEED_ID = "FenmenexPlotWorld_Deed";
    public static final String MERGE_PERMIT_ID = "FenmenexPlotWorld_MergePermit";
    public static final String STYLE_PERMIT_ID = "FenmenexPlotWorld_StylePermit";
    /** Lazily resolved block ids of the configured wall and underground styles (null = not yet
     *  resolved). */
    private volatile Set<Integer> wallStyleIds;
    /**
     * Volatile so a set computed on one thread is seen whole by others. Once set, it is never
     * recomputed, so later config changes to the style lists are not picked up.
     */
    private volatile Set<Integer> underStyleIds;
    /** Per style name: the style's base block id followed by any Corner/T/Cross connected
     *  variants that exist for it. Filled on first use by styleAcceptIds. */
    private final HashMap<String, int[]> styleAcceptCache = new HashMap<>();
    private Path lastSeenFile;
    private Path pendingResetsFile;
    /** player uuid -> last seen time. */
    private final Map<String, Long> lastSeen = new ConcurrentHashMap<>();
    // Each entry: minX, minZ, maxX, maxZ of the group's bounding box, followed by the member cell keys
    private final List<long[]> pendingResets = Collections.synchronizedList(new ArrayList<>());
    /**
     * Only one reset runs at a time. Both the completion path and the failure path clear this
     * flag.
     */
    private final AtomicBoolean resetWorkerBusy = new AtomicBoolean(false);
    private ScheduledFuture<?> autoUnclaimTask;
    private Path firstJoinFile;
    private final Set<String> firstJoinGranted = ConcurrentHashMap.newKeySet();
    private final Set<String> firstJoinInFlight = ConcurrentHashMap.newKeySet();
    private static final int LABEL_ROT = 0;
    // Resolved letter block ids; resolved again while still empty.
    private Set<Integer> letterIdCache = null;

    static {
        // LinkedHashMap keeps this insertion order for iteration. Several names share a value:
        // noon and midday both map to hour 12, and dusk and evening to 18.
        WEATHER_ALIASES.put("sunny", "Zone1_Sunny");
        WEATHER_ALIASES.put("cloudy", "Zone1_Cloudy_Medium");
        WEATHER_ALIASES.put("foggy", "Zone1_Foggy_Light");
        WEATHER_ALIASES.put("rain", "Zone1_Rain");
        WEATHER_ALIASES.put("rain_light", "Zone1_Rain_Light");
        WEATHER_ALIASES.put("storm", "Zone1_Storm");
        WEATHER_ALIASES.put("snow", "Zone3_Snow");
        WEATHER_ALIASES.put("snow_heavy", "Zone3_Snow_Heavy");
        WEATHER_ALIASES.put("snow_storm", "Zone3_Snow_Storm");
        WEATHER_ALIASES.put("sandstorm", "Zone2_Sand_Storm");
        WEATHER_ALIASES.put("thunder", "Zone2_Thunder_Storm");
        WEATHER_ALIASES.put("blood_moon", "Blood_Moon");
        WEATHER_ALIASES.put("fireflies", "Zone1_Sunny_Fireflies");
        WEATHER_ALIASES.put("northern_lights", "Zone3_Northern_Lights");
        WEATHER_ALIASES.put("spooky", "Zone4_Spooky");
        WEATHER_ALIASES.put("lava", "Zone4_Lava_Fields");
        WEATHER_ALIASES.put("desert", "Zone2_Sunny");
        TIME_HOURS.put("midnight", 0);
        TIME_HOURS.put("dawn", 6);
        TIME_HOURS.put("morning", 9);
        TIME_HOURS.put("midday", 12);
        TIME_HOURS.put("noon", 12);
        TIME_HOURS.put("afternoon", 15);
        TIME_HOURS.put("dusk", 18);
        TIME_HOURS.put("evening", 18);
        TIME_HOURS.put("night", 22);
        FLUID_BLOCK_NAMES = new String[]{"Fluid_Water", "Fluid_Lava", "Fluid_Poison", "Fluid_Slime",
                "Fluid_Slime_Red", "Fluid_Tar"};
    }

    public static FenmenexPlotWorld get() {
        return INSTANCE;
    }

    public FenmenexPlotWorld(@Nonnull JavaPluginInit init) {
        super(init);
    }

    @Override
    protected void setup() {
        // World events are disabled in the plot world and its workshop world.
        WorldBlocks.disableWorldEventsIn(this,
                s -> s != null && config != null && (s.equals(config.worldKey) || s.equals(config.workshopWorldKey)));
        // Set before the try, so get() returns this instance even when a later setup step throws.
        // Before setup() runs, get() returns null.
        INSTANCE = this;
        try {
            dataDir = getDataDirectory();
            configFile = dataDir.resolve("config.json");
            plotsFile = dataDir.resolve("plots.json");
            templatesDir = dataDir.resolve("templates");
            activeTemplateFile = dataDir.resolve("active-roads.json");

            // Creature homes, saved every 30s when changed.
            creatureHomes = new PlotCreatureHomes(dataDir.resolve("creature-homes.json"));
            // Exceptions are swallowed because scheduleAtFixedRate suppresses all later runs once
            // a run throws. This is scheduled before createDirectories, and its first run is 30
            // seconds later.
            homesSaveTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
                try {
                    creatureHomes.saveIfDirty();
                } catch (Exception ignored) {
                }
            }, PlotCreatureHomes.SAVE_SECONDS, PlotCreatureHomes.SAVE_SECONDS, TimeUnit.SECONDS);

            // Created before migration and loading, which read and write files inside this
            // directory.
            Files.createDirectories(dataDir);
            migrateLegacyData();
            loadConfig();
            loadActiveTemplate();
            store = new PlotStore(plotsFile);
            store.load();
            snapshots = new PlotSnapshotService(this, dataDir.resolve("snapshots"));
            snapshots.start();
            // First-join grants.
            firstJoinFile = dataDir.resolve("firstjoin.json");
            loadFirstJoin();
            seedFirstJoinFromExistingPlayers();
            // Registered after the first-join set is loaded and seeded, so the handler starts from
            // the persisted state.
            getEventRegistry().registerGlobal(PlayerReadyEvent.class, this::handlePlayerReady);

            // Auto-unclaim state: last-seen times and pending resets.
            lastSeenFile = dataDir.resolve("lastseen.json");
            pendingResetsFile = dataDir.resolve("pending-resets.json");
            loadAutoUnclaimState();
            getEventRegistry().registerGlobal(PlayerDisconnectEvent.class, ev -> {
                try {
                    PlayerRef r = ev.getPlayerRef();
                    if (r != null && r.getUuid() != null) touchLastSeen(r.getUuid().toString());
                } catch (Exception ignored) {
                }
            });
            // Resume a queued reset shortly after start.
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                try {
                    // Runs once, 60 seconds after setup. Errors are printed, not rethrown.
                    processNextPendingReset();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, 60, TimeUnit.SECONDS);
            // Daily auto-unclaim sweep.
            autoUnclaimTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
                try {
                    // The first sweep runs 300 seconds after setup, then every 86,400 seconds (24
                    // hours). The catch keeps one failing sweep from suppressing all later ones.
                    autoUnclaimSweep();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, 300, 86_400, TimeUnit.SECONDS);

            PlotFluidGuard.install(this);
            PlotActionGuard.install(this);

            // Per-action plot protection systems.
            getEntityStoreRegistry().registerSystem(new PlotDamageBlockSystem(this));
            getEntityStoreRegistry().registerSystem(new PlotBreakBlockSystem(this));
            getEntityStoreRegistry().registerSystem(new PlotPlaceBlockSystem(this));
            getEntityStoreRegistry().registerSystem(new PlotUseBlockSystem(this));
            getEntityStoreRegistry().registerSystem(new PlotEntityDamageSystem(this));
            getEntityStoreRegistry().registerSystem(new PlotCraftSystem(this));
            getEntityStoreRegistry().registerSystem(new PlotDropItemSystem(this));
            getEntityStoreRegistry().registerSystem(new PlotProjectileBorderSystem(this));
            getEntityStoreRegistry().registerSystem(new PlotConfineSystem(this));

            // Main plot page, opened through OpenCustomUIInteraction with this page id.
            OpenCustomUIInteraction.registerSimple(this, PlotMainPage.class,
                    "PlotWorldMain", PlotMainPage::new);

            CommandRegistry commandRegistry = getCommandRegistry();
            commandRegistry.registerCommand(new PlotWorldCommand(this));
            commandRegistry.registerCommand(new PlotCommand(this));
            commandRegistry.registerCommand(new PlotBackupConsoleCommand(this));
            startBanScanner();
            setupEnvironmentControl();

            // Independent periodic scanners (creatures / confinement / liquids / structure).
            startWorldScanners();
        } catch (Exception e) {
            // Any exception skips every later step in the try. Commands, protection systems and
            // scanners after the failing line are then never registered.
            e.printStackTrace();
        }
    }

    /** Start the independent per-world scanners. Each runs on its own period and hands its work
     *  to the world thread via world.execute. */
    private void startWorldScanners() {
        // Creature cap + keep-animals scan; only while players are in the world.
        creatureScanTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
                () -> {
                    try {
                        World w = Universe.get().getWorld(config.worldKey);
                        // The creature and confine scans skip a world with no players. The liquid
                        // and structure scans below run whenever the world exists.
                        if (w == null || w.getPlayerCount() <= 0) return; // no players in the world
                        // The entity store is read and changed only inside world.execute, on the
                        // world's own thread, never on the scheduler thread.
                        w.execute(() -> {
                            try {
                                scanCreatures(w);
                            } catch (Exception ignored) {
                            }
                        });
                    } catch (Exception ignored) {
                    }
                }, 1, 400, TimeUnit.MILLISECONDS);
        // Road confinement + road-creature removal. Skipped in "active" confine mode and when
        // both toggles are off.
        long confineMs = Math.max(20, config.confineIntervalMs);
        // The period is read once here, with a floor of 20 ms: a configured 0 or 5 becomes 20.
        // Later changes to confineIntervalMs do not alter this task's period.
        confineScanTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
                () -> {
                    try {
                        // Mode and toggles are read on every tick, so changing them takes effect
                        // without rescheduling.
                        if ("active".equals(config.confineMode)) return;
                        if (!Boolean.TRUE.equals(config.confineCreatures)
                                && !Boolean.TRUE.equals(config.deleteCreaturesOnRoads)) return; // both off -> inert
                        World w = Universe.get().getWorld(config.worldKey);
                        if (w == null || w.getPlayerCount() <= 0) return; // no players in the world
                        w.execute(() -> {
                            try {
                                confineAndClearRoads(w);
                            } catch (Exception ignored) {
                            }
                        });
                    } catch (Exception ignored) {
                    }
                }, 1, confineMs, TimeUnit.MILLISECONDS);
        // Liquid containment (toggle).
        liquidScanTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
                () -> {
                    try {
                        // The toggle is checked on every tick. No player check applies here.
                        if (!Boolean.TRUE.equals(config.containLiquids)) return;
                        World w = Universe.get().getWorld(config.worldKey);
                        if (w == null) return;
                        w.execute(() -> {
                            try {
                                scanLiquids(w);
                            } catch (Exception ignored) {
                            }
                        });
                    } catch (Exception ignored) {
                    }
                }, 2, 2, TimeUnit.SECONDS);
        // Structure protection (toggle), every 750ms.
        structureScanTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
                () -> {
                    try {
                        if (!Boolean.TRUE.equals(config.protectStructure)) return;
                        World w = Universe.get().getWorld(config.worldKey);
                        if (w == null) return;
                        w.execute(() -> {
                            try {
                                scanStructure(w);
                            } catch (Exception ignored) {
                            }
                        });
                    } catch (Exception ignored) {
                    }
                }, 750, 750, TimeUnit.MILLISECONDS);
    }

    /** Per-plot creature pass: strips the despawn timer from creatures on plots when
     *  keepPlotAnimals is on, and enforces maxCreaturesPerPlot per plot (or merge group). */
    private void scanCreatures(@Nonnull final World world) {
        // Any cap of 0 or below disables eviction. Creatures are then neither grouped nor counted,
        // and the pass only strips despawn timers.
        final int cap = config.maxCreaturesPerPlot; // 0 = unlimited -> no cap eviction
        final boolean evictUnlisted = cap > 0;
        final boolean keepAnimals = Boolean.TRUE.equals(config.keepPlotAnimals);
        if (!evictUnlisted && !keepAnimals) return; // both off -> nothing to do

        Store<EntityStore> store = world.getEntityStore().getStore();

        // Cap denominator: a merge group's budget is cap * member count.
        Map<String, Integer> mergeSize = new HashMap<>();
        if (evictUnlisted) {
            for (PlotData pd : this.store.all()) {
                // A null or blank merge group falls back to the plot's own key. This must match
                // the key built the same way for each creature below, or budgets and counts would
                // not line up.
                String mg = pd.mergeGroup == null || pd.mergeGroup.isBlank() ? pd.key() : pd.mergeGroup;
                mergeSize.merge(mg, 1, Integer::sum);
            }
        }

        // Per plot, collect every non-exempt creature (ref + spawn time) for the cap.
        Map<String, List<Object[]>> byPlot = new HashMap<>();
        store.forEachChunk(NPCEntity.getComponentType(), (chunk, buf) -> {
            for (int i = 0; i < chunk.size(); i++) {
                NPCEntity npc = chunk.getComponent(i, NPCEntity.getComponentType());
                if (npc == null) continue;
                Ref<EntityStore> ref = chunk.getReferenceTo(i);
                if (ref == null || !ref.isValid()) continue;

                // Exempt creatures are neither counted nor touched.
                if (isExemptCreature(store, ref, npc)) continue;

                TransformComponent tc = chunk.getComponent(i, TransformComponent.getComponentType());
                if (tc == null) continue;
                Vector3d p = tc.getPosition();
                // Math.floor rather than a plain cast, so negative coordinates land in the right
                // block: -0.5 gives -1, where (int) alone gives 0.
                int wx = (int) Math.floor(p.x());
                int wz = (int) Math.floor(p.z());
                PlotData occ = environmentPlotAt(config.worldKey, wx, wz);
                if (occ == null) continue; // not on a plot
                // keepPlotAnimals: creatures on a plot lose their despawn timer.
                if (keepAnimals && chunk.getComponent(i, DespawnComponent.getComponentType()) != null) {
                    try {
                        // Removed through buf rather than the store, since this runs inside the
                        // chunk iteration.
                        buf.tryRemoveComponent(ref, DespawnComponent.getComponentType());
                    } catch (Exception ignored) {
                    }
                }
                if (evictUnlisted) {
                    String cap_key = occ.mergeGroup == null || occ.mergeGroup.isBlank() ? occ.key() : occ.mergeGroup;
                    byPlot.computeIfAbsent(cap_key, kk -> new ArrayList<>())
                            .add(new Object[]{ref, npc.getSpawnInstant()});
                }
            }
        });

        // Cap pass: over budget, the newest creatures are removed and the oldest `budget` kept.
        if (evictUnlisted) for (Map.Entry<String, List<Object[]>> e : byPlot.entrySet()) {
            List<Object[]> list = e.getValue();
            // A merge group's budget is cap times its member count: cap 4 and three merged plots
            // give 12. The max(1, ...) and the default of 1 keep a key missing from mergeSize at a
            // single plot's budget instead of zero.
            int budget = cap * Math.max(1, mergeSize.getOrDefault(e.getKey(), 1));
            if (list.size() <= budget) continue;
            // Sorted newest first, so the loop removes the first list.size() - budget entries.
            // With 15 creatures and a budget of 12, the three newest are removed and the twelve
            // oldest stay.
            list.sort((a, b) -> ((Instant) b[1]).compareTo((Instant) a[1])); // newest first
            for (int i = 0; i < list.size() - budget; i++) {
                Ref<EntityStore> ref = (Ref<EntityStore>) list.get(i)[0];
                // A ref may already be invalid. Removal errors are ignored so that one failure
                // does not stop the remaining evictions.
                if (ref.isValid()) try {
                    store.removeEntity(ref, RemoveReason.REMOVE);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /** Road confinement + road clearing. One pass over the non-exempt creatures: a creature on a
     *  plot is left alone and its position remembered as its home - only a creature standing on a
     *  road is resolved:
     *   - its remembered home is on a plot -> teleported back there, if confinement is on.
     *   - no home on a plot -> removed, if that toggle is on. */
    private void confineAndClearRoads(@Nonnull final World world) {
        final boolean confine = Boolean.TRUE.equals(config.confineCreatures);
        final boolean clearUnlisted = Boolean.TRUE.equals(config.deleteCreaturesOnRoads);
        if (!confine && !clearUnlisted) return;

        Store<EntityStore> store = world.getEntityStore().getStore();
        final Map<UUID, Vector3d> newHome = new HashMap<>();
        // Teleports and removals are collected during the walk and applied after forEachChunk
        // returns. This way the store is not changed while its chunks are being iterated.
        final List<Object[]> snap = new ArrayList<>(); // road creature + its confine home
        final List<Ref<EntityStore>> strays = new ArrayList<>();
        store.forEachChunk(NPCEntity.getComponentType(), (chunk, buf) -> {
            for (int i = 0; i < chunk.size(); i++) {
                NPCEntity npc = chunk.getComponent(i, NPCEntity.getComponentType());
                if (npc == null) continue;
                Ref<EntityStore> ref = chunk.getReferenceTo(i);
                if (ref == null || !ref.isValid()) continue;
                if (isExemptCreature(store, ref, npc)) continue;
                TransformComponent tc = chunk.getComponent(i, TransformComponent.getComponentType());
                if (tc == null) continue;
                Vector3d pos = tc.getPosition();
                UUID cuuid = npc.getUuid();
                if (cuuid == null) continue;
                PlotData here = environmentPlotAt(config.worldKey,
                        (int) Math.floor(pos.x()), (int) Math.floor(pos.z()));
                // On a plot: left alone, position becomes its home.
                if (here != null) {
                    newHome.put(cuuid, new Vector3d(pos));
                    continue;
                }
                // On a road: keep its remembered home if that is still on a plot and send it back.
                Vector3d h = creatureHome.get(cuuid);
                // A remembered home counts only if environmentPlotAt still finds a plot there now.
                // If that spot no longer maps to a plot, the creature is treated as homeless and
                // is removed when clearing is on.
                boolean homeOnPlot = h != null && environmentPlotAt(config.worldKey, (int) Math.floor(h.x()), (int) Math.floor(h.z())) != null;
                if (homeOnPlot) {
                    // The home is kept even when confinement is off, so it survives the creature's
                    // time on the road across passes.
                    newHome.put(cuuid, h);     // re-confine home
                    if (confine) snap.add(new Object[]{ref, tc, h});
                } else if (clearUnlisted) {
                    strays.add(ref);           // no home on a plot -> remove
                }
            }
        });
        for (Object[] ro : snap) {
            Ref<EntityStore> ref = (Ref<EntityStore>) ro[0];
            // A collected ref may have become invalid before this point, so it is checked again.
            if (!ref.isValid()) continue;
            TransformComponent tc = (TransformComponent) ro[1];
            Vector3d pos = (Vector3d) ro[2];
            try {
                // The home is copied, so the teleport target and the vector kept in newHome are
                // separate objects. The creature keeps its current rotation.
                store.addComponent(ref, Teleport.getComponentType(),
                        Teleport.createExact(new Vector3d(pos), tc.getRotation()));
            } catch (Exception ignored) {
            }
        }
        for (Ref<EntityStore> ref : strays) {
            if (!ref.isValid()) continue;
            try {
                store.removeEntity(ref, RemoveReason.REMOVE);
            } catch (Exception ignored) {
            }
        }
        // The map is replaced wholesale. A creature not put into newHome this pass loses its home,
        // whether it was exempt, not iterated, or on a road with no plot home while clearing was
        // off. The next time it stands on a road it has nothing to return to.
        creatureHome = newHome; // home map mirrors the last confine pass
    }

    /** Exposed to listener systems for the per-plot creatures guard. */
    public PlotCreatureHomes homes() {
        return creatureHomes;
    }

    @Nullable
    public Vector3d rescueTarget(@Nonnull String worldKey, @Nonnull NPCEntity npc,
                                 @Nonnull Store<EntityStore> store,
                                 @Nonnull Vector3d pos, int x, int z) {
        // The search reaches at most 2 columns out and stays inside the road half-width. For
        // example, roadWidth 5 gives 2, roadWidth 3 gives 1, and roadWidth 1 or 2 gives 0, which
        // turns rescue off.
        int maxStep = Math.min(RESCUE_RADIUS, (config.roadWidth - 1) / 2);
        if (maxStep <= 0) return null;

        // Spawn-grace: skip freshly spawned entities for a short grace window;
        // only established wanderers get rescued.
        try {
            Instant spawned = npc.getSpawnInstant();
            if (spawned != null) {
                WorldTimeResource wtr = store.getResource(
                        WorldTimeResource.getResourceType());
                Instant now = wtr != null ? wtr.getGameTime() : null;
                if (now != null) {
                    // Age is measured in game time. A negative age, where spawn is after the
                    // current game time, is not treated as fresh, so the rescue goes ahead. Any
                    // failure reading the times also lets the rescue go ahead.
                    long age = Duration.between(spawned, now).getSeconds();
                    if (age >= 0 && age < RESCUE_MIN_AGE_GAME_SECONDS) return null; // just spawned — never rescue or remove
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
                int cx = x + dx, cz = z + dz;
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
            MountedByComponent mounted = store.getComponent(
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
                NPCEntity npc = chunk.getComponent(i, NPCEntity.getComponentType());
                if (npc == null) continue;
                Ref<EntityStore> ref = chunk.getReferenceTo(i);
                if (ref == null || !ref.isValid()) continue;
                if (isExemptCreature(store, ref, npc)) continue;
                TransformComponent tc = chunk.getComponent(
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
                NPCEntity npc = chunk.getComponent(i, NPCEntity.getComponentType());
                if (npc == null) continue;
                Ref<EntityStore> ref = chunk.getReferenceTo(i);
                if (ref == null || !ref.isValid()) continue;
                if (isExemptCreature(store, ref, npc)) continue;
                TransformComponent tc = chunk.getComponent(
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
                WorldChunk wc = chunk.getComponent(i, WorldChunk.getComponentType());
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
        long deadline = System.nanoTime() + LIQUID_BUDGET_NANOS;
        int visited;
        for (visited = 0; visited < count && System.nanoTime() <= deadline; visited++) {
            long[] c = chunks.get((start + visited) % count);
            // Chunk coordinates times 32 give the block origin of the chunk.
            int baseX = (int) c[0] * CHUNK;
            int baseZ = (int) c[1] * CHUNK;
            boolean hasFluid = false;
            for (int sy = firstSection; sy <= lastSection && !hasFluid; sy++) {
                FluidSection section = fluidSectionAtBlock(world, baseX, sy * 32, baseZ);
                if (section != null && !section.isEmpty()) hasFluid = true;
            }
            if (!hasFluid) continue;
            for (int dx = 0; dx < CHUNK; dx++) {
                int x = baseX + dx;
                for (int dz = 0; dz < CHUNK; dz++) {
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
                            WorldBlocks.setBlock(world, x, y, z, "Empty");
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
            Ref<ChunkStore> sectionRef = world.getChunkStore().getChunkSectionReferenceAtBlock(x, y, z);
            if (sectionRef == null || !sectionRef.isValid()) return null;
            return sectionRef.getStore().getComponent(sectionRef, BlockSection.getComponentType());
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

        // Live chunks in a stable order. The scan is capped per pass and spreads
        // over passes via the round-robin cursor.
        ArrayList<long[]> chunks = new ArrayList<>();
        chunkStore.getStore().forEachChunk(WorldChunk.getComponentType(), (chunk, buf) -> {
            for (int i = 0; i < chunk.size(); i++) {
                WorldChunk wc = chunk.getComponent(i, WorldChunk.getComponentType());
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
        long deadline = System.nanoTime() + STRUCT_REASSERT_BUDGET_NANOS;   // hard ~4 ms wall-clock cap per pass
        boolean overran = false;
        for (; done < budget && !overran; done++) {
            long[] cc = chunks.get((start + done) % n);
            int cx = (int) cc[0], cz = (int) cc[1];
            int bX = cx * CHUNK, bZ = cz * CHUNK;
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
            if (couldMerge) {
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
            for (int lx = 0; lx < CHUNK; lx++) {
                int x = bX + lx;
                for (int lz = 0; lz < CHUNK; lz++) {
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
                                    if (live != lid) setBlockWithRotation(world, x, y, z, lid, letter, LABEL_ROT);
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
                                else WorldBlocks.setBlock(world, x, y, z, gn);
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
                                try { WorldBlocks.setBlock(world, x, y, z, "Empty"); } catch (Exception ignore) {}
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
        if (structSectionCtr.size() > STRUCT_CTR_CACHE_CAP) structSectionCtr.clear();
    }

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
        return WorldBlocks.getBlock(world, x, y, z);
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

    @Override
    protected void start() {
        System.out.println("[FenmenexPlotWorld] action guard: Projectile=" + PlotActionGuard.decodedProjectile.get()
                + " LaunchProjectile=" + PlotActionGuard.decodedLaunchProjectile.get()
                + " SpawnNPC=" + PlotActionGuard.decodedSpawn.get()
                + " interactions decoded into plot-aware subclasses"
                + ((PlotActionGuard.decodedSpawn.get() != 0 && PlotActionGuard.decodedLaunchProjectile.get() != 0
                && PlotActionGuard.decodedProjectile.get() != 0) ? ""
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
        return worldDirExists(config.worldKey);
    }

    /** True if the given world folder's config.json exists on disk. */
    private boolean worldDirExists(String worldKey) {
        try {
            // Any error reading the path counts as not existing.
            return Files.exists(Paths.get("universe/worlds/" + worldKey + "/config.json"));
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
        // A world created in this run got its spawn chunks before the grid generator; paint them
        // once. A restart of an existing world never repaints, since players build there.
        if (creationRequested.get() && generatorInstalled.get()) paintSpawnAreaOnce(world, false);
        // Once the generator is installed, pin the spawn chunk.
        if (scheduler != null && generatorInstalled.get()) {
            pinSpawnChunk(world);
            // Done once the spawn chunk is pinned; bounded so a stuck world can't
            // keep the startup scheduler running forever.
            if (pinnedSpawnChunk != null || ++pinAttempts >= PIN_MAX_ATTEMPTS) {
                // shutdown() lets a tick already in progress finish. Once the scheduler is null,
                // the check above skips any further pinning.
                scheduler.shutdown();
                scheduler = null;
            }
        }
    }

    private void migrateLegacyData() {
        try {
            Path legacy = Paths.get(LEGACY_DIR);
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
                WorldConfig cfg = world.getWorldConfig();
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

    /** Paints the 128x128 columns around the origin once, a budgeted batch per world task; the
     *  workshop's columns as its stage generator makes them. */
    private void paintSpawnAreaOnce(@Nonnull World world, boolean workshop) {
        // Only the first call ever paints the plot world. A later call returns at once, even while
        // the first paint is still in progress. The workshop is painted only when it is created.
        if (!workshop && !spawnPainted.compareAndSet(false, true)) return;
        int floorHeight = config.floorHeight;
        int plotSize = config.plotSize;
        int roadWidth = config.roadWidth;
        ArrayDeque<int[]> pending = new ArrayDeque<>();
        // This queues 128 x 128 = 16384 columns, x and z each from -64 to 63.
        for (int x = -SPAWN_PAINT_RADIUS_CHUNKS * CHUNK; x < SPAWN_PAINT_RADIUS_CHUNKS * CHUNK; x++) {
            for (int z = -SPAWN_PAINT_RADIUS_CHUNKS * CHUNK; z < SPAWN_PAINT_RADIUS_CHUNKS * CHUNK; z++) {
                pending.add(new int[] {x, z});
            }
        }
        // The one-slot array lets the lambda refer to itself so it can reschedule itself. Each
        // batch runs on the world thread through world.execute.
        Runnable[] step = new Runnable[1];
        step[0] = () -> world.execute(() -> {
            try {
                // Roughly 800 block writes per batch; each column costs floorHeight + 2.
                for (int budget = PAINT_BLOCKS_PER_TICK; budget > 0; budget -= floorHeight + 2) {
                    int[] column = pending.pollFirst();
                    if (column == null) {
                        log("Spawn area paint complete.");
                        return;
                    }
                    paintColumn(world, column[0], column[1], floorHeight, plotSize, roadWidth, workshop);
                }
            } catch (Exception ignored) {}
            // The next batch is scheduled even after an exception, which only skips the rest of
            // the current batch. The chain stops only once pending is empty.
            HytaleServer.SCHEDULED_EXECUTOR.schedule(step[0], 25L, TimeUnit.MILLISECONDS);
        });
        HytaleServer.SCHEDULED_EXECUTOR.schedule(step[0], 200L, TimeUnit.MILLISECONDS);
    }

    /** Writes one column: bedrock, filling, surface by column kind, then wall or air on top. The
     *  workshop stage has no wall: road only in grid cell (0,0), the stage floor everywhere else. */
    private void paintColumn(World world, int x, int z, int floorHeight, int plotSize, int roadWidth,
            boolean workshop) {
        PlotMath.Column column = PlotMath.classify(x, z, plotSize, roadWidth);
        String floor = config.floorBlock;
        if (workshop) {
            int period = plotSize + roadWidth;
            boolean origin = column == PlotMath.Column.ROAD
                    && PlotMath.div(x, period) == 0 && PlotMath.div(z, period) == 0;
            column = origin ? PlotMath.Column.ROAD : PlotMath.Column.PLOT;
            floor = config.workshopFloorBlock;
        }
        try {
            WorldBlocks.setBlock(world, x, 0, z, config.bedrockBlock);
            String fill = column == PlotMath.Column.WALL ? config.underBoundaryBlock : config.fillingBlock;
            for (int y = 1; y < floorHeight; y++) {
                WorldBlocks.setBlock(world, x, y, z, fill);
            }
            WorldBlocks.setBlock(world, x, floorHeight, z,
                    column == PlotMath.Column.ROAD ? config.roadBlock
                    : column == PlotMath.Column.WALL ? config.underBoundaryBlock : floor);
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

    void log(String message) { System.out.println("[FenmenexPlotWorld] " + message); }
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

    /**
     * Kinds of action controlled by a plot's public permissions.
     */
    public enum PlotAction {BUILD, BREAK, INTERACT}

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
        int targetX;
        int targetZ;
        if (plot != null && plot.hasSpawn) {
            // the plot's stored spawn
            tf = new Transform(plot.spawnX, plot.spawnY, plot.spawnZ,
                    plot.spawnPitch, plot.spawnYaw, 0f);
            // These hold block coordinates. They are turned into a chunk index by
            // indexChunkFromBlock later.
            targetX = (int) Math.floor(plot.spawnX);
            targetZ = (int) Math.floor(plot.spawnZ);
        } else {
            // plot centre
            int wx = PlotMath.plotCenterX(px, config.plotSize, config.roadWidth);
            int wz = PlotMath.plotCenterZ(pz, config.plotSize, config.roadWidth);
            // Adding 0.5 puts the player in the middle of the centre block, two blocks above the
            // floor.
            tf = new Transform(wx + 0.5, config.floorHeight + 2, wz + 0.5);
            targetX = wx;
            targetZ = wz;
        }
        teleportPlayerInto(store, ref, entryWorld, tf, targetX, targetZ);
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
            WorldBlocks.getChunkAsync(world, ChunkUtil.indexChunkFromBlock(targetX, targetZ))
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
            WorldBlocks.getChunkAsync(world, idx).whenComplete((ch, e) -> world.execute(() -> {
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
        final Set<String> seen = new HashSet<>();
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
        // Relabelling a plot carries its whole former group along. Plots of that group outside the
        // component join as well, which is why the group is fetched again below.
        for (PlotData c : component) relabelGroup(c, groupId);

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

    // Rewrites every column of the bounding box that the given mode touches, in small scheduled steps on
    // the world thread. Only columns in chunks that could be pinned up front are written. onDone runs
    // once the whole box has been scanned.
    private void applyUnion(@Nonnull World world, @Nonnull int[] bbox,
            @Nonnull Set<Long> members, @Nonnull BlockMode mode,
            @Nullable Runnable onDone, @Nullable List<Set<Long>> openBefore) {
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
            final int tcx1 = Math.floorDiv(minX, CHUNK);
            final int tcx2 = Math.floorDiv(maxX, CHUNK);
            final int tcz1 = Math.floorDiv(minZ, CHUNK);
            final int tcz2 = Math.floorDiv(maxZ, CHUNK);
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
            while (processed < RESET_COLS_PER_TICK && writes < RESET_WRITES_PER_TICK) {
                int x = rx[0];
                int z = rz[0];
                // The cursor runs z-major within each x. The scan ends once x passes maxX, and the
                // pins are released exactly once, before onDone runs.
                if (x > maxX) {
                    // scan finished: unpin this union's own chunks
                    for (WorldChunk wc : selfPinned) {
                        try { wc.removeKeepLoaded(); } catch (Exception ignored) {}
                    }
                    if (onDone != null) {
                        // A failing onDone is printed and does not reach the scheduler.
                        try { onDone.run(); } catch (Exception e) { e.printStackTrace(); }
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
                long chunk = ChunkUtil.indexChunk(Math.floorDiv(x, CHUNK), Math.floorDiv(z, CHUNK));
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
                        int bedB = WorldBlocks.getBlock(world, x, floorY, z);
                        int frameB = WorldBlocks.getBlock(world, x, floorY + 1, z);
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
                                if (tid > 0 && WorldBlocks.getBlock(world, x, floorY + h, z) == tid) {
                                    WorldBlocks.setBlock(world, x, floorY + h, z, "Empty");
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
                                WorldBlocks.setBlock(world, x, floorY, z, config.floorBlock);
                                writes++;
                            }
                            if (frameB == wallId || frameB == claimedWallId
                                    || upperStyleIds.contains(frameB)
                                    || letterIds().contains(frameB)) {
                                WorldBlocks.setBlock(world, x, floorY + 1, z, "Empty");
                                writes++;
                            }
                        } else if (above == wallId) {
                            // Wall columns carry the under-boundary block in the floor row itself,
                            // not the surface block.
                            if (bedB != underId) {
                                WorldBlocks.setBlock(world, x, floorY, z, config.underBoundaryBlock);
                                writes++;
                            }
                            // a label letter takes the wall's place where one belongs
                            String letter = labelLetterAt(x, z);
                            int letterId = (letter != null) ? blockId(letter) : -1;
                            // Only a positive id counts as a letter block. Otherwise the plain
                            // wall is restored, and a claimed wall is accepted as it stands.
                            if (letterId > 0) {
                                if (frameB != letterId) {
                                    setBlockWithRotation(world, x, floorY + 1, z, letterId, letter, LABEL_ROT);
                                    writes++;
                                }
                            } else if (frameB != wallId && frameB != claimedWallId) {
                                WorldBlocks.setBlock(world, x, floorY + 1, z, config.wallBlock);
                                writes++;
                            }
                        } else {
                            // A road column takes its surface as worked out above, so a road
                            // template's block stays in place.
                            if (bedB != top) {
                                setBlockWithRotation(world, x, floorY, z, top, topName, rotIdx);
                                writes++;
                            }
                            if (frameB == wallId || frameB == claimedWallId
                                    || upperStyleIds.contains(frameB)
                                    || letterIds().contains(frameB)) {
                                WorldBlocks.setBlock(world, x, floorY + 1, z, "Empty");
                                writes++;
                            }
                        }
                        // underground: wall columns get the under-boundary block, all others the filler
                        if (above == wallId) {
                            // Runs from y = 1 to floorY - 1, which leaves bedrock and the floor
                            // row handled above untouched. Only filler or lower-style blocks are
                            // swapped, so other underground blocks survive.
                            for (int y = 1; y < floorY; y++) {
                                int b = WorldBlocks.getBlock(world, x, y, z);
                                if (b != underId && (b == fillId || lowerStyleIds.contains(b))) {
                                    WorldBlocks.setBlock(world, x, y, z, config.underBoundaryBlock);
                                    writes++;
                                }
                            }
                            // Merge never falls through to the full-height rewrite below.
                            continue;
                        }
                        // Non-wall columns turn boundary and lower-style blocks back into filler
                        // and keep everything else.
                        for (int y = 1; y < floorY; y++) {
                            int b = WorldBlocks.getBlock(world, x, y, z);
                            if (b == underId || lowerStyleIds.contains(b)) {
                                WorldBlocks.setBlock(world, x, y, z, config.fillingBlock);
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
                    for (int y = 0; y <= RESET_TOP_Y; y++) {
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
                        if (WorldBlocks.getBlock(world, x, y, z) != want) {
                            // empty a container before its block is replaced
                            emptyContainerAt(world, x, y, z);
                            if (slotRot != 0) setBlockWithRotation(world, x, y, z, want, name, slotRot);
                            else WorldBlocks.setBlock(world, x, y, z, name);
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
            Archetype.of(PrefabCopyableComponent.getComponentType(),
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
        // applyUnion only schedules its steps, so the repaint runs once the whole box is written.
        applyUnion(world, groupBBox(group), membersOf(group), BlockMode.MERGE,
                () -> applyStyleRepaint(world, group), openBefore);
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
            snapshots.capture(world, oldPlots, bbox, cells, PlotSnapshot.R_UNMERGE, job);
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
                snapshots.capture(world, oldPlots, bbox, cells, PlotSnapshot.R_DELETE, job);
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
            snapshots.capture(world, PlotSnapshot.copyPlots(group), bbox, cells, PlotSnapshot.R_CLEAR, job);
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
    static int resolvePlotCap(String mode, int flatCap, @Nonnull Predicate<String> has) {
        if (!"rank".equals(PlotConfig.normalizePlotLimitMode(mode))) { return flatCap; }
        if (has.test("fenmenex.plots.max.unlimited")) { return -1; }
        // The highest node is tested first, so holding max.3 and max.10 gives 10. Nodes above 200
        // are ignored.
        for (int n = PLOT_CAP_NODE_MAX; n >= 1; n--) {
            if (has.test(PLOT_CAP_NODE + n)) { return n; }
        }
        return flatCap;
    }

    private boolean hasNode(@Nonnull UUID owner, @Nonnull String node) {
        // A failing lookup counts as not held. In rank mode that falls back to the flat value.
        try {
            return PermissionsModule.get().hasPermission(owner, node);
        } catch (Exception e) { return false; }
    }

    /**
     * Per-column decision for merged groups. A non-null effectiveAction overrides the plain grid
     * classification in boundaryTopIsWall.
     */
    enum ColAction { OPEN, FRAME, ROAD, LEAVE }

    // -------------------------------------------------------------------------------------
    // Environment overrides
    // -------------------------------------------------------------------------------------
    /** Resolves an online player by username: exact match first, then a case-insensitive scan of
     *  all online players. Null if none matches. */
    @Nullable
    public PlayerRef resolvePlayer(@Nonnull String name) {
        // Exceptions from either lookup count as "no match" rather than failing the caller.
        String needle = name.trim();
        try {
            PlayerRef pr = Universe.get().getPlayerByUsername(needle, NameMatching.EXACT);
            if (pr != null) return pr;
        } catch (Exception ignored) {
        }
        try {
            for (PlayerRef pr : Universe.get().getPlayers()) {
                if (pr == null || pr.getUsername() == null) continue;
                if (pr.getUsername().equalsIgnoreCase(needle)) return pr;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * For each online player, resolves the plot under them in the plot world and applies or
     * clears its weather and time override, re-sending only when the value changed.
     */
    private void scanEnvironment() {
        for (var player : Universe.get().getPlayers()) {
            try {
                UUID uuid = player.getUuid();
                UUID wUuid = player.getWorldUuid();
                World world = wUuid != null ? Universe.get().getWorld(wUuid) : null;
                boolean inManagedWorld = world != null && world.getName().equals(config.worldKey);

                PlotData plot = null;
                if (inManagedWorld) {
                    Transform t = player.getTransform();
                    if (t != null) {
                        int px = (int) Math.floor(t.getPosition().x());
                        int pz = (int) Math.floor(t.getPosition().z());
                        plot = environmentPlotAt(config.worldKey, px, pz);
                    }
                }

                // Effective weather (resolved index is cached on the PlotData).
                int weatherIdx = 0;
                if (plot != null) {
                    resolveWeatherIndex(plot);
                    weatherIdx = plot.weatherIndex;
                }
                if (weatherIdx != 0) {
                    // put returns the previous value, so one call both records and tests for a
                    // change. The comparison unboxes prev, so it compares values, not references.
                    Integer prev = playerPlotWeather.put(uuid, weatherIdx);
                    if (prev == null || prev != weatherIdx) {
                        sendWeather(player, weatherIdx, 2.0f);
                    }
                } else if (playerPlotWeather.remove(uuid) != null && world != null) {
                    world.execute(() -> {
                        try {
                            Ref<EntityStore> ref = player.getReference();
                            if (ref == null) return;
                            WeatherTracker tr = ref.getStore()
                                    .getComponent(ref, WeatherTracker.getComponentType());
                            if (tr != null) tr.clear();
                        } catch (Exception ignored) {
                        }
                    });
                }

                int hour = plot != null ? plot.timeHour : -1;
                if (hour >= 0) {
                    Integer prev = playerPlotTime.put(uuid, hour);
                    if (prev == null || prev != hour) {
                        sendTimeOverride(player, hour);
                    }
                } else if (playerPlotTime.remove(uuid) != null) {
                    sendTimeClear(player);
                }
            } catch (Exception ignored) {}
        }
    }

    /** Sends an UpdateWeather packet to one player, marked as built by this plugin. */
    void sendWeather(@Nonnull PlayerRef player, int weatherIndex, float transitionSec) {
        UpdateWeather pkt = new UpdateWeather(weatherIndex, transitionSec);
        // Recorded before write, so anything inspecting the packet during the write already sees
        // it marked.
        bypassPackets.add(System.identityHashCode(pkt));
        player.getPacketHandler().write(pkt);
    }

    /** Sends one player a paused editor time override showing the given hour. */
    void sendTimeOverride(@Nonnull PlayerRef player, int hour) {
        UpdateEditorTimeOverride pkt = new UpdateEditorTimeOverride();
        pkt.gameTime = computeTimeInstant(hour);
        pkt.paused = true;
        bypassPackets.add(System.identityHashCode(pkt));
        player.getPacketHandler().write(pkt);
    }

    /** Releases the time override for one player. */
    void sendTimeClear(@Nonnull PlayerRef player) {
        ClearEditorTimeOverride pkt = new ClearEditorTimeOverride();
        bypassPackets.add(System.identityHashCode(pkt));
        player.getPacketHandler().write(pkt);
    }

    /** Builds an InstantData on WorldTimeResource's reference date for the given clock hour
     *  (clamped to 0-23, minute 0, second 0). */
    private InstantData computeTimeInstant(int hour) {
        // Out-of-range hours are clamped, e.g. 25 -> 23 and -3 -> 0.
        int h = Math.max(0, Math.min(23, hour));
        Instant inst = LocalDateTime.ofInstant(
                        WorldTimeResource.ZERO_YEAR, WorldTimeResource.ZONE_OFFSET)
                .withHour(h).withMinute(0).withSecond(0).withNano(0)
                .toInstant(WorldTimeResource.ZONE_OFFSET);
        return new InstantData(inst.getEpochSecond(), inst.getNano());
    }

    /** Resolves a plot's weather name to its Weather asset index (cached once); no weather ->
     *  index 0 = world default. */
    private void resolveWeatherIndex(@Nonnull PlotData p) {
        if (p.weather == null || p.weather.isEmpty()) {
            p.weatherIndex = 0;
            return;
        }
        // Index 0 means both "world default" and "not yet resolved". An unknown name leaves it 0,
        // so lookup is retried on every scan.
        if (p.weatherIndex != 0) return; // already resolved
        try {
            int idx = Weather.getAssetMap().getIndex(p.weather);
            // MIN_VALUE is the asset map's "not found" result.
            if (idx != Integer.MIN_VALUE) p.weatherIndex = idx;
        } catch (Exception ignored) {
        }
    }

    /** Sets a plot's weather for the whole merge group, or clears it back to the world's. */
    public String setWeather(@Nonnull PlotData plot, String weatherName) {
        List<PlotData> group = store.mergeGroup(plot);
        boolean merged = group.size() > 1;
        if (weatherName == null || weatherName.isBlank()
                || weatherName.equalsIgnoreCase("off") || weatherName.equalsIgnoreCase("clear")
                || weatherName.equalsIgnoreCase("none")) {
            for (PlotData g : group) {
                g.weather = "";
                g.weatherIndex = 0;
            }
            store.save();
            return "Weather now follows the world" + (merged ? " (whole merge)." : ".");
        }
        // Aliases are matched lowercased. Anything else is tried as a raw asset id with its
        // original case.
        String id = WEATHER_ALIASES.getOrDefault(weatherName.toLowerCase(), weatherName);
        int idx;
        try {
            idx = Weather.getAssetMap().getIndex(id);
        } catch (Exception ignored) {
            idx = Integer.MIN_VALUE;
        }
        // Index 0 is rejected too, because 0 is reserved for "follow the world" in
        // resolveWeatherIndex and scanEnvironment.
        if (idx == Integer.MIN_VALUE || idx <= 0) {
            return "Unknown weather '" + weatherName + "'. Options: "
                    + String.join(", ", WEATHER_ALIASES.keySet()) + ", off.";
        }
        for (PlotData g : group) {
            g.weather = id;
            g.weatherIndex = idx;
        }
        store.save();
        return "Weather set to " + weatherName + (merged ? " (whole merge)." : ".");
    }

    /** Sets a plot's time override for the whole merge group (or clears it). */
    public String setTime(@Nonnull PlotData plot, String timeName) {
        List<PlotData> group = store.mergeGroup(plot);
        boolean merged = group.size() > 1;
        if (timeName == null || timeName.isBlank()
                || timeName.equalsIgnoreCase("off") || timeName.equalsIgnoreCase("clear")
                || timeName.equalsIgnoreCase("none")) {
            for (PlotData g : group) {
                g.timeHour = -1;
            }
            store.save();
            return "Time now follows the world" + (merged ? " (whole merge)." : ".");
        }
        // Alias lookup does not trim, but the numeric fallback does, so " 7" works while " noon"
        // does not.
        Integer hour = TIME_HOURS.get(timeName.toLowerCase());
        if (hour == null) {
            // accept a bare 0-23 number too
            try {
                int n = Integer.parseInt(timeName.trim());
                // Only 0-23 is accepted. "24" or "-1" falls through to the error message, which
                // keeps -1 meaning "no override".
                if (n >= 0 && n <= 23) hour = n;
            } catch (Exception ignored) {
            }
        }
        if (hour == null) {
            return "Unknown time '" + timeName + "'. Options: "
                    + String.join(", ", TIME_HOURS.keySet()) + ", 0-23, off.";
        }
        for (PlotData g : group) {
            g.timeHour = hour;
        }
        store.save();
        return "Time set to " + timeName + (merged ? " (whole merge)." : ".");
    }

    /**
     * Reverse lookup of an asset id to its alias. With several aliases for one id, the first in
     * insertion order wins. Unaliased ids are shown raw.
     */
    public String weatherLabel(@Nonnull PlotData plot) {
        if (plot.weather == null || plot.weather.isEmpty()) return "world";
        for (var e : WEATHER_ALIASES.entrySet()) {
            if (e.getValue().equals(plot.weather)) return e.getKey();
        }
        return plot.weather;
    }

    /**
     * Falls back to "<hour>:00", e.g. 7 -> "7:00".
     */
    public String timeLabel(@Nonnull PlotData plot) {
        if (plot.timeHour < 0) return "world";
        for (var e : TIME_HOURS.entrySet()) {
            if (e.getValue() == plot.timeHour) return e.getKey();
        }
        return plot.timeHour + ":00";
    }

    // -------------------------------------------------------------------------------------
    // Public permissions - simple owner toggles, whole merge
    // -------------------------------------------------------------------------------------

    /** Sets/clears one public action flag ("build|break|interact|kill|items") across the whole
     *  merge group and confirms. */
    public String setPublicPerm(@Nonnull PlotData plot, @Nonnull String what, boolean value) {
        String key = what.toLowerCase();
        List<PlotData> group = store.mergeGroup(plot);
        for (PlotData g : group) {
            switch (key) {
                case "build" -> g.pubBuild = value;
                case "break" -> g.pubBreak = value;
                case "interact" -> g.pubInteract = value;
                case "kill", "entities" -> g.pubDamageEntities = value;
                case "items", "drop" -> g.pubDropItems = value;
                // An unknown key returns on the first group member, before any flag changes or any
                // save.
                default -> { return "Unknown permission '" + what + "'. Use build|break|interact|entities|drop."; }
            }
        }
        store.save();
        // Display name even for aliases.
        String shown = switch (key) {
            case "kill", "entities" -> "damage entities";
            case "items", "drop" -> "drop items";
            default -> key;
        };
        return "Public " + shown + ": " + (value ? "ON" : "OFF")
                + (group.size() > 1 ? " (whole merge)." : ".");
    }

    /** True when claiming needs a token: the config requires one and the player is not an op. */
    public boolean claimTokenRequired(@Nonnull UUID uid) {
        // Boolean.TRUE.equals makes an unset (null) config value mean "no token needed".
        return Boolean.TRUE.equals(config.claimRequiresToken) && !isOp(uid);
    }

    /** True when merging needs a token: the config requires one and the player is not an op. */
    public boolean mergeTokenRequired(@Nonnull UUID uid) {
        return Boolean.TRUE.equals(config.mergeRequiresToken) && !isOp(uid);
    }

    /** True when changing a style needs a token: the config requires one and the player is not
     *  an op. */
    public boolean styleTokenRequired(@Nonnull UUID uid) {
        return Boolean.TRUE.equals(config.styleRequiresToken) && !isOp(uid);
    }

    // -------------------------------------------------------------------------------------
    // Graphic styles (wall + underground block choice)
    // -------------------------------------------------------------------------------------

    private Set<Integer> styleIds(boolean wall) {
        Set<Integer> cached = wall ? wallStyleIds : underStyleIds;
        if (cached != null) return cached;
        Set<Integer> ids = new HashSet<>();
        // Entries that are not known blocks are logged once and left out of the cached set.
        for (String name : wall ? config.wallStyles : config.underStyles) {
            int id = blockId(name);
            if (id <= 0) {
                log("Style list entry '" + name + "' is not a known block - ignored.");
                continue;
            }
            if (wall) {
                // Walls accept the style's base block and all its connected variants.
                for (int extra : styleAcceptIds(name)) ids.add(extra);
            } else {
                ids.add(id);
            }
        }
        if (wall) wallStyleIds = ids; else underStyleIds = ids;
        return ids;
    }

    /** Every block id that counts as this style: [base, *base_State_Definitions_Corner, ...T,
     *  ...Cross], keeping only the ones that exist. Cached per style name. */
    int[] styleAcceptIds(@Nonnull String name) {
        // Plain HashMap, so calls are expected from a single thread at a time.
        int[] cached = styleAcceptCache.get(name);
        if (cached != null) return cached;
        ArrayList<Integer> acc = new ArrayList<>(4);
        int base = blockId(name);
        // If the base block is missing, the result holds only the variants found, possibly none.
        if (base > 0) acc.add(base);
        String[] suffixes = {"Corner", "T", "Cross"};
        for (String suffix : suffixes) {
            // For a style "X" this looks up "*X_State_Definitions_Corner", then "...T", then
            // "...Cross".
            int id = blockId("*" + name + "_State_Definitions_" + suffix);
            if (id > 0) acc.add(id);
        }
        int[] out = new int[acc.size()];
        for (int i = 0; i < out.length; i++) out[i] = acc.get(i);
        styleAcceptCache.put(name, out);
        return out;
    }

    static boolean idIn(int id, @Nonnull int[] ids) {
        for (int v : ids) if (v == id) return true;
        return false;
    }

    /** Places a style block at (x, y, z), rotated along the wall run it sits in. */
    void setStyleBlock(@Nonnull World world, int x, int y, int z, @Nonnull String baseName, int baseId) {
        // Rotation comes from the neighbouring wall columns, so it depends on the grid and
        // overrides around (x, z), not on what is placed there.
        setStyleBlock(world, x, y, z, baseName, baseId, wallYawFor(x, z));
    }

    /** Places a style block with the given rotation. Connected blocks are written rotation-aware
     *  and then set through the connected-block API so their neighbours update; plain blocks go
     *  through WorldBlocks.setBlock. */
    void setStyleBlock(@Nonnull World world, int x, int y, int z, @Nonnull String baseName, int baseId, int rotation) {
        boolean connected = false;
        try {
            BlockType bt = BlockType.getAssetMap().getAsset(baseId);
            connected = bt != null && bt.getConnectedBlockRuleSet() != null;
        } catch (Throwable ignored) {
        }
        try {
            // A connected block is first written with its rotation, then set again through
            // ConnectedBlocksUtil so it and its neighbours pick the right variant. Plain blocks
            // skip the second step.
            if (connected) setBlockWithRotation(world, x, y, z, baseId, baseName, rotation);
            else WorldBlocks.setBlock(world, x, y, z, baseName);
        } catch (Exception ignored) {
        }
        if (!connected) return;
        try {
            ChunkStore cs = world.getChunkStore();
            Ref<ChunkStore> colRef = cs.getChunkSectionReferenceAtBlock(x, y, z);
            BlockSection sec = colRef == null ? null
                    : cs.getStore().getComponent(colRef, BlockSection.getComponentType());
            // If the chunk section is not loaded, the neighbour update is skipped. The rotated
            // block written above stays.
            if (colRef != null && sec != null) {
                ConnectedBlocksUtil.setConnectedBlockAndNotifyNeighbors(cs, baseId,
                        RotationTuple.get(rotation),
                        new Vector3i(x, y, z), new Vector3i(x, y - 1, z), colRef, sec);
            }
        } catch (Throwable ignored) {
        }
    }

    private boolean styleIsConnectable(@Nonnull String name) {
        // More than one id means at least one connected variant exists besides the base.
        return styleAcceptIds(name).length > 1;
    }

    /** Whether the top of column (x, z) is a boundary wall. */
    private boolean boundaryTopIsWall(int x, int z) {
        ColAction action = effectiveAction(x, z);
        if (action != null) {
            return action == ColAction.FRAME;
        }
        return PlotMath.classify(x, z, config.plotSize, config.roadWidth) == PlotMath.Column.WALL;
    }

    /** Rotation for a wall block: 0 when the run goes along x, 1 when it only goes along z. */
    int wallYawFor(int x, int z) {
        // The x-axis is checked first, so a corner or an isolated column gets rotation 0.
        if (boundaryTopIsWall(x - 1, z) || boundaryTopIsWall(x + 1, z)) return 0;
        if (boundaryTopIsWall(x, z - 1) || boundaryTopIsWall(x, z + 1)) return 1;
        return 0;
    }

    /** The configured styles whose block exists on this server. */
    public List<String> styleChoices(boolean wall) {
        List<String> choices = new ArrayList<>();
        for (String name : wall ? config.wallStyles : config.underStyles) {
            if (blockId(name) > 0) choices.add(name);
        }
        return choices;
    }

    @Nullable
    private String matchStyle(boolean wall, @Nonnull String input) {
        for (String name : wall ? config.wallStyles : config.underStyles) {
            // Matching ignores case but returns the configured spelling, which is what gets stored
            // and looked up as a block.
            if (name.equalsIgnoreCase(input.trim())) return name;
        }
        return null;
    }

    public String styleLabel(@Nullable String name) {
        if (name != null && !name.isBlank()) {
            // E.g. "Stone_Brick" -> "Stone Brick". An empty or blank name is the config default.
            return name.replace('_', ' ');
        }
        return "Default";
    }

    String effectiveWallName(@Nonnull PlotData plot) {
        // An empty style means the config default block.
        return plot.wallStyle != null && !plot.wallStyle.isBlank() ? plot.wallStyle : config.wallBlock;
    }

    String effectiveUnderName(@Nonnull PlotData plot) {
        return plot.underStyle != null && !plot.underStyle.isBlank() ? plot.underStyle : config.underBoundaryBlock;
    }

    /** Sets the wall or underground style of the whole merge group, taking a Style Permit when
     *  one is required, and repaints the group. */
    public String setStyle(@Nonnull Store<EntityStore> entityStore, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
            @Nonnull PlotData plot, boolean wall, @Nonnull String styleName) {
        String chosen;
        if (!styleName.equalsIgnoreCase("default") && !styleName.equalsIgnoreCase("off") && !styleName.isBlank()) {
            chosen = matchStyle(wall, styleName);
            if (chosen == null) {
                return "Unknown style '" + styleName + "'. Pick one from the menu (/plot).";
            }
            if (blockId(chosen) <= 0) {
                return "Style '" + styleName + "' is not available on this server.";
            }
        } else {
            // "" stores "use the config default" for the group.
            chosen = "";
        }
        String current = wall ? plot.wallStyle : plot.underStyle;
        if (current == null) current = "";
        // Choosing the current style returns before the token check, so no permit is spent on a
        // no-op.
        if (current.equals(chosen)) {
            return (wall ? "Wall style" : "Underground style") + " is already " + styleLabel(chosen) + ".";
        }
        UUID uuid = player.getUuid();
        // The permit is only checked here and taken after the change is saved.
        if (styleTokenRequired(uuid) && countToken(entityStore, ref, STYLE_PERMIT_ID) <= 0) {
            return "You need a Style Permit (craft 2x Greater Essence of Life at the Alchemy bench).";
        }
        List<PlotData> group = store.mergeGroup(plot);
        for (PlotData g : group) {
            if (wall) {
                g.wallStyle = chosen;
            } else {
                g.underStyle = chosen;
            }
        }
        store.save();
        if (styleTokenRequired(uuid)) {
            consumeToken(entityStore, ref, STYLE_PERMIT_ID);
        }
        World world = Universe.get().getWorld(config.worldKey);
        if (world != null) {
            applyStyleRepaint(world, group);
        }
        return (wall ? "Wall style" : "Underground style") + " set to " + styleLabel(chosen)
                + (group.size() > 1 ? " (whole merge)." : ".");
    }

    /** Repaints the wall tops and the underground columns below them for a group, in small
     *  batches on the world thread, then invalidates the structure cache of its area. */
    private void applyStyleRepaint(@Nonnull World world, @Nonnull List<PlotData> group) {
        if (group.isEmpty()) return;
        // Styles are set group-wide, so the first member's style stands for the whole group.
        PlotData first = group.get(0);
        String wallName = effectiveWallName(first);
        String underName = effectiveUnderName(first);
        int wallId = blockId(wallName);
        int underId = blockId(underName);
        // If either block is unknown, nothing is repainted.
        if (wallId <= 0 || underId <= 0) return;
        int defaultWallId = blockId(config.wallBlock);
        int claimedWallId = blockId(config.wallBlockClaimed);
        boolean merged = group.size() >= 2;
        Set<Long> members = membersOf(group);
        int[] box = groupBBox(group);
        int minX = box[0];
        int minZ = box[1];
        int maxX = box[2];
        int maxZ = box[3];
        int plotSize = config.plotSize;
        int roadWidth = config.roadWidth;
        int floorHeight = config.floorHeight;
        // Scan position, x outer and z inner over the group's bounding box. An array so the lambda
        // can change it between batches.
        int[] cursor = {minX, minZ};
        // One-slot holder so the batch can reschedule itself.
        Runnable[] step = new Runnable[1];
        step[0] = () -> world.execute(() -> {
            int visited = 0;
            int writes = 0;
            // At most 64 columns or 2000 block writes per batch.
            while (visited < 64 && writes < 2000) {
                int x = cursor[0];
                int z = cursor[1];
                if (x > maxX) {
                    // Reached only once all columns are done. The struct cache is cleared after
                    // the last write, not per batch.
                    invalidateStructCache(minX, minZ, maxX, maxZ);
                    return;
                }
                // The cursor moves before the column is handled, so an exception in one column
                // cannot stall the scan.
                if (++cursor[1] > maxZ) {
                    cursor[1] = minZ;
                    cursor[0]++;
                }
                visited++;
                boolean isFrame;
                if (merged) {
                    isFrame = mergedColumnAction(x, z, members) == ColAction.FRAME;
                } else {
                    // Single plots count a wall column only when the plot it belongs to is in the
                    // group. Merged groups use mergedColumnAction, which also knows the internal
                    // seams.
                    isFrame = PlotMath.classify(x, z, plotSize, roadWidth) == PlotMath.Column.WALL
                            && members.contains(cell(PlotMath.plotX(x, plotSize, roadWidth),
                            PlotMath.plotZ(z, plotSize, roadWidth)));
                }
                if (!isFrame) continue;
                try {
                    int top = WorldBlocks.getBlock(world, x, floorHeight + 1, z);
                    String letter = labelLetterAt(x, z);
                    // Label-letter columns keep their letter block on top, unrotated. Only the
                    // underground below them is restyled.
                    if (letter != null && blockId(letter) > 0) {
                        if (top != blockId(letter)) {
                            setBlockWithRotation(world, x, floorHeight + 1, z, blockId(letter), letter, LABEL_ROT);
                            writes++;
                        }
                        for (int y = 1; y <= floorHeight; y++) {
                            if (WorldBlocks.getBlock(world, x, y, z) != underId) {
                                WorldBlocks.setBlock(world, x, y, z, underName);
                                writes++;
                            }
                        }
                        continue;
                    }
                    boolean alreadyPainted;
                    if (wallName.equals(config.wallBlock)) {
                        // The default wall counts as painted in either its unclaimed or claimed
                        // block.
                        alreadyPainted = top == defaultWallId || top == claimedWallId;
                    } else if (top == wallId && styleIsConnectable(wallName)) {
                        // A connectable style placed in the wrong orientation is repainted even
                        // though the id matches.
                        alreadyPainted = blockRotation(world, x, floorHeight + 1, z) == wallYawFor(x, z);
                    } else {
                        alreadyPainted = idIn(top, styleAcceptIds(wallName));
                    }
                    if (!alreadyPainted) {
                        setStyleBlock(world, x, floorHeight + 1, z, wallName, wallId);
                        writes++;
                    }
                    for (int y = 1; y <= floorHeight; y++) {
                        if (WorldBlocks.getBlock(world, x, y, z) != underId) {
                            WorldBlocks.setBlock(world, x, y, z, underName);
                            writes++;
                        }
                    }
                } catch (Exception ignored) {
                }
            }
            // Each batch queues the next on the scheduler, which hops back onto the world thread.
            // The 25 ms gap spreads the work across ticks.
            HytaleServer.SCHEDULED_EXECUTOR.schedule(step[0], 25L, TimeUnit.MILLISECONDS);
        });
        HytaleServer.SCHEDULED_EXECUTOR.schedule(step[0], 25L, TimeUnit.MILLISECONDS);
    }

    /**
     * Drops the cached entries of every 32x32 section touching the given area.
     */
    void invalidateStructCache(int minX, int minZ, int maxX, int maxZ) {
        // floorDiv rounds toward negative infinity, so block -1 maps to section -1 and block -33
        // to section -2; plain division would put both in section 0 and -1.
        int ox0 = Math.floorDiv(minX, CHUNK);
        int ox1 = Math.floorDiv(maxX, CHUNK);
        int oz0 = Math.floorDiv(minZ, CHUNK);
        int oz1 = Math.floorDiv(maxZ, CHUNK);
        // The key puts the section x in the high 32 bits and z in the low 32 bits. The mask stops
        // a negative z from sign-extending over x: ox=1, oz=-1 gives 0x00000001FFFFFFFF. It must
        // match the packing used when entries are stored.
        for (int ox = ox0; ox <= ox1; ox++)
            for (int oz = oz0; oz <= oz1; oz++)
                structSectionCtr.remove(((long) ox << 32) ^ (oz & 0xFFFFFFFFL));
    }

    // ===== plot tokens (Plot Deed) =====

    /**
     * Counts the items with the given id across all inventory containers of the player.
     */
    public int countToken(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull String itemId) {
        try {
            Player player = store.getComponent(ref, Player.getComponentType());
            if (player == null)
                return 0;
            Inventory inv = player.getInventory();
            if (inv == null)
                return 0;
            // Any exception in the lookup counts as zero tokens, which makes token-gated actions
            // refuse.
            return countIn(inv.getHotbar(), itemId) + countIn(inv.getStorage(), itemId)
                    + countIn(inv.getTools(), itemId) + countIn(inv.getUtility(), itemId)
                    + countIn(inv.getBackpack(), itemId);
        } catch (Exception e) {
            return 0;
        }
    }

    private int countIn(ItemContainer container, String itemId) {
        if (container == null)
            return 0;
        int total = 0;
        try {
            short cap = container.getCapacity();
            for (short i = 0; i < cap; i++) {
                ItemStack s = container.getItemStack(i);
                if (s != null && itemId.equals(s.getItemId()))
                    total += s.getQuantity();
            }
        } catch (Exception ignored) {
        }
        // If a slot read throws, the total counted so far is returned, not zero.
        return total;
    }

    /** Removes exactly one token, trying each container in turn. */
    public boolean consumeToken(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
            @Nonnull String itemId) {
        try {
            Player player = store.getComponent(ref, Player.getComponentType());
            if (player == null)
                return false;
            Inventory inv = player.getInventory();
            if (inv == null)
                return false;
            // Only one item is taken, from the first container that succeeds, in the order hotbar,
            // storage, tools, utility, backpack.
            ItemStack take = new ItemStack(itemId, 1);
            if (inv.getHotbar() != null && inv.getHotbar().removeItemStack(take).succeeded())
                return true;
            if (inv.getStorage() != null && inv.getStorage().removeItemStack(take).succeeded())
                return true;
            if (inv.getTools() != null && inv.getTools().removeItemStack(take).succeeded())
                return true;
            if (inv.getUtility() != null && inv.getUtility().removeItemStack(take).succeeded())
                return true;
            if (inv.getBackpack() != null && inv.getBackpack().removeItemStack(take).succeeded())
                return true;
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /** Gives one token to the player; failures are ignored. */
    public void giveToken(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull String itemId) {
        try {
            if (store.getComponent(ref, Player.getComponentType()) != null)
                Player.giveItem(new ItemStack(itemId, 1), ref, store);
        } catch (Exception ignored) {
        }
    }

    /** Gives one token to an online player, on their world's thread when known. */
    public boolean giveTokenTo(@Nonnull PlayerRef player, @Nonnull String itemId) {
        Ref<EntityStore> reference = player.getReference();
        if (reference == null)
            return false;
        // With no known world the gift runs on the calling thread.
        World world = player.getWorldUuid() != null ? Universe.get().getWorld(player.getWorldUuid()) : null;
        Runnable give = () -> giveToken(reference.getStore(), reference, itemId);
        if (world != null)
            world.execute(give);
        else
            give.run();
        // True only means a player reference existed and the gift was run or queued; giveToken
        // drops its own failures.
        return true;
    }

    /**
     * Merge: opens the walls between the owner's neighbouring plots. Wall and underground styles
     * are reset to the default look.
     */
    public String doMerge(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player,
            @Nonnull PlotData data) {
        UUID uuid = player.getUuid();
        // The permit is only counted here and consumed after a merge actually happened, so a
        // request with no adjacent plot costs nothing.
        if (mergeTokenRequired(uuid) && countToken(store, ref, MERGE_PERMIT_ID) <= 0)
            return "You need a Merge Permit to merge (craft 4x Greater Essence of Life at the Alchemy bench).";
        int merged = mergeAdjacent(data.px, data.pz, data.ownerUuid);
        if (merged == 0)
            return "No adjacent plot of yours to merge with. Claim a neighbour first.";
        if (mergeTokenRequired(uuid))
            consumeToken(store, ref, MERGE_PERMIT_ID);
        return "Merged with " + merged
                + " adjacent plot(s) - the walls are opening up. Note: wall & underground styles were reset to the default look.";
    }

    public String transferPlot(@Nonnull PlotData data, @Nonnull String targetName) {
        PlayerRef target = resolvePlayer(targetName);
        if (target == null)
            return "Player '" + targetName + "' must be online to receive a plot.";
        String to = target.getUuid().toString();
        if (to.equals(data.ownerUuid))
            return target.getUsername() + " already owns this.";
        List<PlotData> group = store.mergeGroup(data);
        // Capacity check for the RECEIVER too (ops are exempt)
        int cap = plotCapFor(target.getUuid());
        // A negative cap means no limit. The whole merge group moves, so the group size counts:
        // owning 3, receiving a group of 2, cap 4 gives 5 > 4 and the transfer is refused.
        if (!isOp(target.getUuid()) && cap >= 0 && store.ownedBy(to).size() + group.size() > cap) {
            return target.getUsername() + " would exceed their plot limit (" + cap + "). Transfer cancelled.";
        }

        // Every plot of the group changes owner together, so a merge group never ends up with
        // mixed owners.
        for (PlotData p : group) {
            p.ownerUuid = to;
            p.ownerName = target.getUsername();
        }
        store.save();

        World pw = Universe.get().getWorld(config.worldKey);
        // Repainting only happens while the plot world is loaded; ownership is already saved
        // either way.
        if (pw != null)
            applyStyleRepaint(pw, group);
        String scope = group.size() > 1 ? "the merge (" + group.size() + " plots)" : "this plot";
        target.sendMessage(Message.raw("You received " + scope + " in the plot world."));
        return "Transferred " + scope + " to " + target.getUsername() + ".";
    }

    /**
     * Claims the plot the player is standing on.
     */
    public String claimUnderFeet(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
            @Nullable World world, @Nonnull PlayerRef player) {
        if (world == null)
            return "The plot world is still loading - try again in a moment.";
        int[] coords = currentPlotCoords(world, store, ref);
        if (coords == null)
            return "Stand on a plot (not a road) to claim it.";

        if (this.store.isClaimed(coords[0], coords[1])) {
            PlotData owner = this.store.get(coords[0], coords[1]);
            return "This plot is already claimed by " + (owner != null ? owner.ownerName : "someone") + ".";
        }
        UUID uuid = player.getUuid();
        if (atPlotCap(uuid)) {
            return "You've reached your plot limit (" + plotCapFor(uuid) + ").";
        }
        if (claimTokenRequired(uuid) && countToken(store, ref, DEED_ID) <= 0) {
            return "You need a Plot Deed to claim (craft 4x Greater Essence of Life at the Alchemy bench).";
        }
        PlotData data = new PlotData(coords[0], coords[1], uuid.toString(), player.getUsername(),
                System.currentTimeMillis());
        // The claim is saved before the deed is taken.
        this.store.put(data);
        this.store.save();
        if (claimTokenRequired(uuid)) {
            consumeToken(store, ref, DEED_ID);
        }

        applyStyleRepaint(world, this.store.mergeGroup(data));
        return "Plot (" + coords[0] + "," + coords[1] + ") claimed - build away!";
    }

    /** Claims the next free plot and teleports the player there. */
    public String claimNextFreeAndTeleport(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
            @Nullable World world, @Nonnull PlayerRef player) {
        if (world == null)
            return "The plot world is still loading - try again in a moment.";
        UUID uuid = player.getUuid();
        if (atPlotCap(uuid)) {
            return "You've reached your plot limit (" + plotCapFor(uuid) + ").";
        }
        if (claimTokenRequired(uuid) && countToken(store, ref, DEED_ID) <= 0) {
            return "You need a Plot Deed to claim (craft 4x Greater Essence of Life at the Alchemy bench).";
        }
        int[] next;
        PlotData data;
        // Under the store's lock, like the first-join grant, so the two never take one spot.
        synchronized (this.store) {
            next = findNextFreePlot();
            if (next == null)
                return "No free plot found.";
            data = new PlotData(next[0], next[1], uuid.toString(), player.getUsername(),
                    System.currentTimeMillis());
            this.store.put(data);
        }
        // The plot limit and deed are checked before the search, so a refused claim never looks
        // for a free plot.
        this.store.save();
        if (claimTokenRequired(uuid)) {
            consumeToken(store, ref, DEED_ID);
        }
        World plotWorld = Universe.get().getWorld(config.worldKey);
        if (plotWorld != null) applyStyleRepaint(plotWorld, this.store.mergeGroup(data));
        teleportToPlot(store, ref, world, next[0], next[1]);
        return "Claimed plot (" + next[0] + "," + next[1] + ") - teleporting you there.";
    }

    /**
     * Trusts a player on the plot; on a merge, on every plot of the merge group.
     */
    public String trustAdd(@Nonnull PlotData data, @Nonnull PlayerRef actor, @Nonnull String name) {
        PlayerRef target = resolvePlayer(name);
        if (target == null)
            return "Player '" + name + "' must be online to be trusted.";
        String to = target.getUuid().toString();
        // Only the given plot's owner is checked; transfers keep the whole group under one owner.
        if (data.isOwner(to))
            return target.getUsername() + " owns this plot.";
        List<PlotData> group = store.mergeGroup(data);
        // True if at least one plot of the group lacked the entry; plots that already have it get
        // no duplicate.
        boolean added = false;
        for (PlotData p : group) {
            if (!p.isTrusted(to)) {
                p.trusted.add(new PlotData.Entry(to, target.getUsername()));
                added = true;
            }
        }
        if (!added)
            return target.getUsername() + " is already trusted.";
        store.save();
        target.sendMessage(Message.raw(actor.getUsername() + " trusted you on their plot."));
        return target.getUsername() + " can now build" + (group.size() > 1 ? " on the whole merge." : " here.");
    }

    /** Removes a trusted player by name from every plot of the merge group. */
    public String trustRemove(@Nonnull PlotData data, @Nonnull String name) {
        // Matching is by stored name (the UUID where none is stored), case-insensitive, so offline
        // players can be removed. Only the first match per plot is removed, and the reported name
        // is the last one found.
        String removed = null;
        for (PlotData p : store.mergeGroup(data)) {
            PlotData.Entry hit = null;
            for (PlotData.Entry t : p.trusted) {
                if (name.equalsIgnoreCase(t.name != null ? t.name : t.uuid)) {
                    hit = t;
                    break;
                }
            }
            if (hit != null) {
                p.trusted.remove(hit);
                removed = hit.name != null ? hit.name : hit.uuid;
            }
        }
        if (removed == null)
            return "'" + name + "' is not trusted here.";
        store.save();
        return removed + " is no longer trusted.";
    }

    /** Bans a player from the plot (whole merge group); a ban also drops their trust. */
    public String banAdd(@Nonnull PlotData data, @Nonnull String name) {
        PlayerRef target = resolvePlayer(name);
        if (target == null)
            return "Player '" + name + "' must be online to ban.";
        String to = target.getUuid().toString();
        if (data.isOwner(to))
            return "You can't ban the owner.";
        List<PlotData> group = store.mergeGroup(data);
        boolean added = false;
        for (PlotData p : group) {
            if (!p.isBanned(to)) {
                p.banned.add(new PlotData.Entry(to, target.getUsername()));
                added = true;
            }

            // Trust is dropped on every plot of the group, even where the ban already existed.
            p.trusted.removeIf(t -> to.equals(t.uuid));
        }
        if (!added)
            return target.getUsername() + " is already banned.";
        store.save();
        return target.getUsername() + " is banned" + (group.size() > 1 ? " from the whole merge." : " from this plot.");
    }

    /** Removes a ban by name from every plot of the merge group. */
    public String banRemove(@Nonnull PlotData data, @Nonnull String name) {
        String removed = null;
        for (PlotData p : store.mergeGroup(data)) {
            PlotData.Entry hit = null;
            for (PlotData.Entry b : p.banned) {
                if (name.equalsIgnoreCase(b.name != null ? b.name : b.uuid)) {
                    hit = b;
                    break;
                }
            }
            if (hit != null) {
                p.banned.remove(hit);
                removed = hit.name != null ? hit.name : hit.uuid;
            }
        }
        if (removed == null)
            return "'" + name + "' is not banned here.";
        store.save();
        return removed + " is no longer banned.";
    }

    /**
     * Gives every plot of a merge group the same trust and ban lists.
     */
    private void syncGroupLists(@Nonnull List<PlotData> group) {
        // union of all trust and ban sets across the merge group (first-in wins, display name too)
        LinkedHashMap<String, String> trust = new LinkedHashMap<>();
        LinkedHashMap<String, String> ban = new LinkedHashMap<>();
        // Entries without a UUID are left out of the union, so they vanish from every plot.
        for (PlotData p : group) {
            for (PlotData.Entry t : p.trusted)
                if (t.uuid != null)
                    trust.putIfAbsent(t.uuid, t.name);
            for (PlotData.Entry b : p.banned)
                if (b.uuid != null)
                    ban.putIfAbsent(b.uuid, b.name);
        }
        // Each plot gets fresh lists in the same order: group order first, then list order within
        // each plot.
        for (PlotData p : group) {
            p.trusted = new ArrayList<>();
            for (Map.Entry<String, String> e : trust.entrySet())
                p.trusted.add(new PlotData.Entry(e.getKey(), e.getValue()));
            p.banned = new ArrayList<>();
            for (Map.Entry<String, String> e : ban.entrySet())
                p.banned.add(new PlotData.Entry(e.getKey(), e.getValue()));
        }
    }

    // ===== plot menu: single plots, and each merge once via its anchor

    public static class MenuEntry {
        public final String label, plotKey;

        public MenuEntry(String label, String plotKey) {
            this.label = label;
            this.plotKey = plotKey;
        }
    }

    /** Plots of an online player by UUID, otherwise all plots whose owner name matches case-insensitively. */
    public List<PlotData> plotsOfPlayer(@Nonnull String ownerName) {
        PlayerRef p = resolvePlayer(ownerName);
        if (p != null)
            return store.ownedBy(p.getUuid().toString());
        List<PlotData> out = new ArrayList<>();
        for (PlotData d : store.all())
            if (d.ownerName != null && d.ownerName.equalsIgnoreCase(ownerName))
                out.add(d);
        // Claim time, then plot key, gives a stable order; this sort applies only to the
        // name-based lookup, not the online-player branch.
        out.sort((p1, p2) -> p1.claimedAt != p2.claimedAt ? Long.compare(p1.claimedAt, p2.claimedAt) : p1.key().compareTo(p2.key()));
        return out;
    }

    /** A merge group's stable anchor: spawn plot if present, else earliest-claimed. */
    @Nonnull
    public PlotData anchorOf(@Nonnull PlotData data) {
        List<PlotData> g = store.mergeGroup(data);
        PlotData anchor = null;
        for (PlotData d : g) {
            if (d.hasSpawn)
                return d;
            // Strict less-than keeps the earlier plot in group order when claim times are equal,
            // so the anchor stays the same across calls.
            if (anchor == null || d.claimedAt < anchor.claimedAt)
                anchor = d;

        }
        // Falls back to the given plot if the group is empty.
        return anchor != null ? anchor : data;
    }

    /** Menu entries for the player's own plots. */
    public List<MenuEntry> ownedEntries(@Nonnull UUID uuid) {
        return entriesFor(store.ownedBy(uuid.toString()));
    }

    /** Each unmerged plot is one entry; each merge group is one entry keyed by its anchor. */
    public List<MenuEntry> entriesFor(@Nonnull List<PlotData> owned) {
        List<MenuEntry> out = new ArrayList<>();
        Set<String> seenGroups = new HashSet<>();
        int mergeIdx = 0;
        for (PlotData d : owned) {
            // A null or blank merge group means the plot is unmerged.
            if (d.mergeGroup == null || d.mergeGroup.isBlank()) {
                out.add(new MenuEntry("(" + d.px + ", " + d.pz + ")", d.key()));
            } else if (seenGroups.add(d.mergeGroup)) {
                mergeIdx++;

                out.add(new MenuEntry("Merge " + mergeIdx + " (" + store.mergeGroup(d).size() + " plots)", anchorOf(d).key()));
            }
        } return out;
    }

    // ===== ban scanner: banned players standing on a plot are sent to the spawn plot

    private void startBanScanner() {
        // The task catches its own exceptions because a periodic task that throws is never run
        // again. The first scan runs after 2 seconds, then every second.
        banScannerTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            try {
                scanBans();
            } catch (Exception ignored) {
            }
        }, 2, 1, TimeUnit.SECONDS);
    }

    private void scanBans() {
        World pw = Universe.get().getWorld(config.worldKey);
        if (pw == null)
            return;
        for (PlayerRef ref : pw.getPlayerRefs()) {
            if (ref == null)
                continue;
            UUID u = ref.getUuid();
            if (isOp(u))
                continue; // ops exempt

            Transform tf = ref.getTransform();
            if (tf == null)
                continue;
            // Floor before the cast so negative positions round down: x=-0.5 gives block -1, while
            // a bare cast would give 0 and test the wrong plot near the origin.
            int px = (int) Math.floor(tf.getPosition().x());
            int pz = (int) Math.floor(tf.getPosition().z());
            PlotData plot = claimedPlotAt(config.worldKey, px, pz);
            if (plot == null || !plot.isBanned(u.toString()))
                continue;
            // the teleport component is added on the world thread
            pw.execute(() -> {
                try {
                    // Banned players always go to the centre of plot index 0, one block above
                    // floor height plus one, offset by 0.5 to the middle of the block.
                    int cx = PlotMath.plotCenterX(0, config.plotSize, config.roadWidth);
                    int cz = PlotMath.plotCenterZ(0, config.plotSize, config.roadWidth);

                    Teleport tp = Teleport.createForPlayer(pw, new Transform(cx + 0.5, config.floorHeight + 2, cz + 0.5));
                    // The reference is read again on the world thread because the player may have
                    // left between the scan and this task running.
                    Ref<EntityStore> refNow = ref.getReference();
                    if (refNow != null) {
                        refNow.getStore().addComponent(refNow, Teleport.getComponentType(), tp);
                    }
                } catch (Exception ignored) {
                }
            });
            // This is sent from the scanner thread before the queued teleport runs, and repeats
            // every second while the player stays on the plot.
            ref.sendMessage(Message.raw("You are banned from this plot."));
        }
    }

    PlotRoadTemplate.Resolved roadTemplate() {
        return activeTemplate;
    }

    // ===== road templates

    private void loadActiveTemplate() {
        try {
            if (!Files.exists(activeTemplateFile))
                return;
            // A template with no cells is ignored and the previous raw template is kept. Read
            // errors are printed, not thrown, so the plugin still starts.
            PlotRoadTemplate tpl = gson.fromJson(Files.readString(activeTemplateFile), PlotRoadTemplate.class);
            if (tpl != null && tpl.cells != null && !tpl.cells.isEmpty())
                activeTemplateRaw = tpl;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Lazily rebuilds the resolved form against the CURRENT plot dimensions. Mismatch = template disabled. */
    private void ensureTemplateResolved() {
        PlotRoadTemplate raw = activeTemplateRaw;
        // Nothing to do without a raw template, or when a resolved one is already cached; clearing
        // activeTemplate is what forces a rebuild.
        if (raw == null || activeTemplate != null)
            return;
        try {
            PlotRoadTemplate.Resolved r = raw.resolve(config.plotSize, config.roadWidth, this::blockId);
            if (r == null) {
                log("Road template '" + raw.name + "' was built for plotSize=" + raw.plotSize + "/roadWidth="

                        + raw.roadWidth + " but config says " + config.plotSize + "/" + config.roadWidth
                        + " - template disabled until they match again.");

                // Dropping the raw template makes the mismatch log appear once instead of on every
                // call; only a reload brings it back.
                activeTemplateRaw = null;
                return;
            }
            activeTemplate = r;
            // The section cache is cleared so no section keeps entries computed before this
            // template was resolved.
            structSectionCtr.clear();
        } catch (Exception e) {
            // On failure the raw template stays and the resolved one stays null, so the next call
            // tries again.
            e.printStackTrace();
        }
    }

    private static String safeTemplateName(String raw) {
        if (raw == null)
            return null;
        // Everything except letters, digits, underscore and hyphen is removed, so " My Road!"
        // becomes "MyRoad". The empty and 32-character checks apply to the stripped name.
        String s = raw.trim().replaceAll("[^A-Za-z0-9_-]", "");
        return (s.isEmpty() || s.length() > 32) ? null : s;
    }

    // ===== shared plot world =====

    public boolean plotWorldOnDisk() {
        // Either a loaded world or an existing world directory counts as present.
        return Universe.get().getWorld(config.worldKey) != null || worldDirExists();
    }

    /** Requests creation of the plot world unless it already exists. */
    public void createWorldDefault(@Nonnull PlayerRef admin) {
        if (plotWorldOnDisk()) {
            admin.sendMessage(Message.raw("The plot world already exists - /plotworld takes you there."));
            return;
        }
        creationRequested.set(true); // the world is created elsewhere, not on the command thread
        admin.sendMessage(Message.raw("Creating the plot world... ready in a few seconds. Then use /plotworld to enter."));
    }

    /** Names of the saved templates, alphabetically. */
    public List<String> listTemplates() {
        ArrayList<String> out = new ArrayList<>();
        try (Stream<Path> s = Files.list(templatesDir)) {
            s.forEach(p -> {
                String fn = p.getFileName().toString();

                // Strips the 5-character ".json" suffix: "main.json" lists as "main". A missing or
                // unreadable directory gives an empty or partial list.
                if (fn.endsWith(".json"))
                    out.add(fn.substring(0, fn.length() - 5));
            });

        } catch (Exception ignored) {
        }
        Collections.sort(out);
        return out;
    }

    /** Starts the road wizard: requests the world and brings the admin to the workshop. */
    public void startRoadWizard(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, @Nonnull World pw) {
        wizardAdmin = player.getUuid();
        // The request flag is set even if the world already exists, unlike createWorldDefault.
        creationRequested.set(true);
        enterWorkshop(store, ref, player, pw);
    }

    public void enterWorkshop(@Nonnull Store<EntityStore> store,
                              @Nonnull Ref<EntityStore> ref,
                              @Nonnull PlayerRef playerRef,
                              @Nonnull World from) {
        int plotSize = this.config.plotSize;
        int roadWidth = this.config.roadWidth;
        // For example, plotSize 32 and roadWidth 5 give spawnX 32 + 2 = 34.
        int spawnX = plotSize + roadWidth / 2;
        int spawnZ = PlotMath.plotCenterZ(0, plotSize, roadWidth);
        Transform spawn = new Transform(spawnX + 0.5, this.config.floorHeight + 2, spawnZ + 0.5);
        World wz = Universe.get().getWorld(this.config.workshopWorldKey);
        if (wz != null) {
            this.installWorkshopGenerator(wz);
            this.chunkLoadThenTeleport(store, ref, from, wz, spawn, spawnX, spawnZ);
            // The help text is sent on a fixed 3-second delay, not after the teleport completes.
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> sendWorkshopManual(playerRef), 3L, TimeUnit.SECONDS);
        } else {
            playerRef.sendMessage(Message.raw("Opening the road workshop..."));
            // A workshop created now got its spawn chunks before its generator and is painted once;
            // an existing one holds the OP's design and is never repainted.
            boolean created = !this.worldDirExists(this.config.workshopWorldKey);
            // The world folder must exist before loadWorld is asked for it.
            this.ensureWorldOnDisk(this.config.workshopWorldKey);
            try {
                Universe.get().loadWorld(this.config.workshopWorldKey).whenComplete((w, err) -> {
                    if (err == null && w != null) {
                        this.installWorkshopGenerator(w);
                        if (created) this.paintSpawnAreaOnce(w, true);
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
                                    int g = WorldBlocks.getBlock(wz, wx, fh, wz2);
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
                                        int id = WorldBlocks.getBlock(wz, wx, fh + y, wz2);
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
                    PlotRoadTemplate tpl = this.gson.fromJson(Files.readString(file), PlotRoadTemplate.class);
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
            BlockType bt = BlockType.getAssetMap().getAsset(blockId);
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
            BlockPosition base = WorldBlocks.getBaseBlock(w, new BlockPosition(x, y, z));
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
                BlockType bt = BlockType.getAssetMap().getAsset(blockId);
                WorldChunk chunk = WorldBlocks.getChunk(w, ChunkUtil.indexChunkFromBlock(x, z));
                if (bt != null && chunk != null) {
                    WorldBlocks.setBlock(w, x, y, z, blockId, bt, rotation, 0, 0);
                    return;
                }
            } catch (Exception ignored) {
            }
        }

        try {
            WorldBlocks.setBlock(w, x, y, z, blockName);
        } catch (Exception ignored) {
        }
    }

    private void loadAutoUnclaimState() {
        try {
            if (this.lastSeenFile != null && Files.exists(this.lastSeenFile)) {
                String json = Files.readString(this.lastSeenFile);
                // The TypeToken keeps the generic map type, which Gson cannot recover from the
                // class alone.
                Map<String,Long> m = this.gson.fromJson(json, new TypeToken<HashMap<String,Long>>() {}.getType());
                if (m != null) this.lastSeen.putAll(m);
            }
            if (this.pendingResetsFile != null && Files.exists(this.pendingResetsFile)) {
                String json = Files.readString(this.pendingResetsFile);
                long[][] p = this.gson.fromJson(json, long[][].class);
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
            for (int cx = Math.floorDiv(minX, CHUNK); cx <= Math.floorDiv(maxX, CHUNK); cx++) {
                for (int cz = Math.floorDiv(minZ, CHUNK); cz <= Math.floorDiv(maxZ, CHUNK); cz++) {
                    long indexKey = ChunkUtil.indexChunk(cx, cz);
                    neededChunkKeys.add(indexKey);
                    futures.add(WorldBlocks.getChunkAsync(w, indexKey));
                }
            }
        } catch (Exception ignored) {
        }
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
            .whenComplete((v, err) -> {
                // This runs whether the loads succeeded or not. The error is passed along.
                this.finishResetWithChunks(w, neededChunkKeys, head, targetCells, minX, minZ, maxX, maxZ, v, err);
            });
    }

    private void loadFirstJoin() {
        try {
            if (this.firstJoinFile == null) return;
            if (!Files.exists(this.firstJoinFile)) return;
            String json = Files.readString(this.firstJoinFile);
            // An empty or blank file means no one has been granted yet.
            if (json == null || json.isBlank()) return;
            String[] list = this.gson.fromJson(json, String[].class);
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

    /**
     * Synchronized because joins of different players can save at the same time, and they all
     * share one .tmp file.
     */
    private synchronized void saveFirstJoin() {
        try {
            if (firstJoinFile == null) return;
            // The file is written to a sibling .tmp first and then moved over the real file, so a
            // crash mid-write never leaves a half-written list. If the filesystem refuses
            // ATOMIC_MOVE, the code falls back to a plain replacing move.
            Path tmp = firstJoinFile.resolveSibling(firstJoinFile.getFileName() + ".tmp");
            Files.writeString(tmp, gson.toJson(firstJoinGranted.toArray(new String[0])));
            try {
                Files.move(tmp, firstJoinFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception ignored) {
                Files.move(tmp, firstJoinFile, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    private void handlePlayerReady(PlayerReadyEvent event) {
        try {
            Player player = event.getPlayer();
            if (player == null) return;
            PlayerRef ref = player.getPlayerRef();
            if (ref == null || ref.getUuid() == null) return;
            String uuid = ref.getUuid().toString();
            touchLastSeen(uuid);
            // A missing (null) setting counts as off.
            if (config.firstJoinFreePlot == null || !config.firstJoinFreePlot) return;
            // single-thread PER UUID via the in-flight set, but concurrent ACROSS players.
            if (firstJoinGranted.contains(uuid) || !firstJoinInFlight.add(uuid)) return;
            try {
                // already owns a plot - mark granted, skip.
                if (!store.ownedBy(uuid).isEmpty()) { firstJoinGranted.add(uuid); saveFirstJoin(); return; }
                int[] spot;
                PlotData d;
                // The search and the put hold the store's lock, so joins on two world threads
                // never get the same free spot.
                synchronized (store) {
                    spot = findNextFreePlot();
                    // A full grid returns without marking the player as granted, so every later
                    // join tries again until a plot frees up.
                    if (spot == null) {
                        log("firstJoinFreePlot: no free plot available for " + ref.getUsername());
                        return;
                    }
                    d = new PlotData(spot[0], spot[1], uuid, ref.getUsername(),
                            System.currentTimeMillis());
                    // The plot is stored and saved before the grant is recorded. If the process
                    // stops in between, the next join finds the owned plot and only records the
                    // grant.
                    store.put(d);
                }
                store.save();
                firstJoinGranted.add(uuid);
                saveFirstJoin();
                // repaint the new plot's merge group.
                World plotWorld = Universe.get().getWorld(config.worldKey);
                if (plotWorld != null) applyStyleRepaint(plotWorld, store.mergeGroup(d));
                boolean autoTp = config.firstJoinTeleport != null && config.firstJoinTeleport;
                ref.sendMessage(Message.raw("Welcome! Free plot (" + spot[0] + "," + spot[1]
                        + ") in the plot world is yours" + (autoTp
                                ? " - taking you there in a moment."
                                : ". Use /plot home to visit it.")));
                log("firstJoinFreePlot: granted plot (" + spot[0] + "," + spot[1]
                        + ") to " + ref.getUsername());
                if (autoTp) {
                    // The teleport runs five seconds later. The player's world is looked up when
                    // it fires, and the move runs on that world's thread. A player who has left by
                    // then is skipped.
                    HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                        try {
                            Ref<EntityStore> r = ref.getReference();
                            if (r == null) return;
                            Store<EntityStore> es = r.getStore();
                            World w = es.getExternalData().getWorld();
                            if (w == null) return;
                            w.execute(() -> {
                                try { teleportToPlot(es, r, w, d.px, d.pz); } catch (Exception ignored) { }
                            });
                        } catch (Exception ignored) { }
                    }, 5, TimeUnit.SECONDS);
                }
            } finally {
                firstJoinInFlight.remove(uuid);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    // ---- A–Z block as an identity label -----------------------------------
    // The owner's name (upper-cased, limited to A-Z/0-9/-_. and capped at plotSize)
    // is drawn as letter blocks along the plot's min-Z edge row, starting at the
    // plot's max-X edge.

    private String labelText(@Nonnull PlotData d) {
        // A null owner name yields an empty label, which labelLetterAt treats as no label.
        String raw = d.ownerName == null ? "" : d.ownerName;
        StringBuilder sb = new StringBuilder();
        // Characters outside the allowed set are dropped before counting. With plotSize 4,
        // "Max_2x" gives "MAX_".
        for (int i = 0; i < raw.length() && sb.length() < config.plotSize; i++) {
            char c = Character.toUpperCase(raw.charAt(i));
            if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.') sb.append(c);
        }
        return sb.toString();
    }

    private static String letterAsset(char c) {
        return c == '-' ? "FenmenexLetter_Dash" : c == '_' ? "FenmenexLetter_Under"
                : c == '.' ? "FenmenexLetter_Dot" : "FenmenexLetter_" + c;
    }

    /** The plot of a merge group that draws the group's owner label.
     * Members with another member at (px, pz-1) are skipped; of the rest the one
     * with the smallest pz wins, ties going to the largest px.
     * @param d the queried plot.
     * @return d if it is not merged, else its group's label carrier (d if none qualifies). */
    private PlotData labelCarrier(@Nonnull PlotData d) {
        List<PlotData> group = store.mergeGroup(d);
        if (group.size() <= 1) return d;
        Set<Long> cells = membersOf(group);
        PlotData best = null;
        for (PlotData m : group) {
            // A member with another member directly at pz-1 is not on the group's min-Z edge, so
            // it cannot carry the label.
            if (cells.contains(cell(m.px, m.pz - 1))) continue;
            // Ties go to the largest px because labels start at a plot's max-X edge.
            if (best == null || m.pz < best.pz
                    || (m.pz == best.pz && m.px > best.px)) best = m;
        }
        return best != null ? best : d;
    }

    /** The letter asset to place at (x, z) if the block lies on a labelled plot's
     * min-Z edge row, else null. */
    private String labelLetterAt(int x, int z) {
        if (config.plotLabels == null || !config.plotLabels) return null;
        int ps = config.plotSize;
        int rw = config.roadWidth;
        int pi = PlotMath.plotX(x, ps, rw);
        int pj = PlotMath.plotZ(z, ps, rw);
        // only the plot's min-Z edge row carries letters.
        if (z != PlotMath.plotMinZ(pj, ps, rw)) return null;
        PlotData carrier = store.get(pi, pj);
        if (carrier == null) return null;
        // in a merge group only the label carrier draws.
        if (carrier.mergeGroup != null && !carrier.mergeGroup.isBlank()) {
            PlotData top = labelCarrier(carrier);
            if (top.px != pi || top.pz != pj) return null;
        }
        String name = labelText(carrier);
        if (name.isEmpty()) return null;
        int originX = PlotMath.plotMaxX(pi, ps, rw);
        // The first character sits at the plot's max-X and the name runs toward -X. With plotMaxX
        // 40 and x 38, idx is 2, the third character. Positions past the name's end stay
        // unlabelled.
        int idx = originX - x;
        if (idx < 0 || idx >= name.length()) return null;
        return letterAsset(name.charAt(idx));
    }

    /** The label alphabet's block ids, resolved once letter assets have loaded. */
    private Set<Integer> letterIds() {
        // blockId returns 0 or less for letters not yet registered. The set is rebuilt on each
        // call while it is still empty and kept once it holds anything.
        if (letterIdCache == null || letterIdCache.isEmpty()) {
            Set<Integer> ids = new HashSet<>();
            String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
            for (int i = 0; i < alphabet.length(); i++) {
                int id = blockId(letterAsset(alphabet.charAt(i)));
                if (id > 0) ids.add(id);
            }
            // Punctuation and the blank glyph are added separately because the loop's alphabet
            // covers only A-Z and 0-9.
            for (String extra : new String[]{"FenmenexLetter_Dash", "FenmenexLetter_Under",
                    "FenmenexLetter_Dot", "FenmenexLetter_Blank"}) {
                int id = blockId(extra); if (id > 0) ids.add(id);
            }
            letterIdCache = ids;
        }
        return letterIdCache;
    }

    // ---- live letter diagnostic ---------------------------------------------
    // Places four copies of letter A two blocks apart along +X with rotations 0-3,
    // then a test word three blocks further +Z. If all four A glyphs face the same
    // way, the cube rotation is normalised.
    public String placeLetterTestRow(@Nonnull World world, int x, int y, int z) {
        int idA = blockId("FenmenexLetter_A");
        if (idA <= 0) return "FenmenexLetter_A is not registered - letter asset pack missing?";
        final int SPACING = 2;
        // Copies of A are placed at x, x+2, x+4 and x+6 with rotations 0 to 3.
        for (int pos = 0; pos < 4; pos++) {
            setBlockWithRotation(world, x + pos * SPACING, y, z, idA, "FenmenexLetter_A", pos);
        }
        String word = "RENA";
        for (int i = 0; i < word.length(); i++) {
            String aid = "FenmenexLetter_" + word.charAt(i);
            int wid = blockId(aid);
            // Letters of the word that are not registered are skipped without notice.
            if (wid > 0) setBlockWithRotation(world, x + i, y, z + 3, wid, aid, 0);
        }
        return "Placed 4x Letter A (rotations 0-3, two blocks apart along +X) and the word " + word
                + " three blocks further +Z. If all four A-faces point the same way, cube rotation is normalised and the letters need a model-based cube.";
    }

    private static int rotationIndexAt(World world, int x, int y, int z) {
        // Reads 0 when no chunk is returned for the block's column.
        return WorldBlocks.getChunk(world, ChunkUtil.indexChunkFromBlock(x, z)) == null ? 0
                : WorldBlocks.getRotationIndex(world, x, y, z);
    }

    /** Reset worker: once the chunks have loaded, continue on the world thread. */
    private void finishResetWithChunks(World world, List<Long> chunks, long[] batch,
                                   Set<Long> cells, int minFx, int minFz, int maxFx, int maxFz,
                                   Void ignored, Throwable err) {
        // A failed load frees the worker and retries the batch later, like a failed world load;
        // otherwise processing moves on to the world thread.
        if (err != null) { handleResetWorldLoad(world, err); return; }
        world.execute(() -> runResetBatch(chunks, world, batch, cells, minFx, minFz, maxFx, maxFz));
    }

    /** Keeps the chunks loaded, captures a snapshot first when enabled, then unclaims the
     * plots and wipes the union; the chunks are released when the wipe completes. */
    private void runResetBatch(List<Long> chunks, World world, long[] batch,
                                Set<Long> cells, int minFx, int minFz, int maxFx, int maxFz) {
        List<WorldChunk> wcs = new ArrayList<>();
        for (long idx : chunks) {
            try {
                WorldChunk wc = world.getChunkStore().getChunkComponent(idx,
                        WorldChunk.getComponentType());
                if (wc != null) {
                    // The chunks stay pinned until the release runnable runs after the wipe, so
                    // they cannot unload while the snapshot or delete is still running.
                    wc.addKeepLoaded(); wc.resetKeepAlive();
                    wcs.add(wc);
                }
            } catch (Exception ignored) { }
        }
        Runnable release = () -> releaseResetBatch(wcs, batch);
        // current claims inside the reset cells
        List<PlotData> members = new ArrayList<>();
        for (long cell : cells) {
            // A cell packs px in the high 32 bits and pz in the low 32. The int cast restores
            // negatives, e.g. pz -1 is stored as 0xFFFFFFFF and read back as -1.
            PlotData d = store.get((int) (cell >> 32), (int) (cell & 0xFFFFFFFFL));
            if (d != null) members.add(d);
        }
        Runnable wipe = () -> {
            for (PlotData m : members) {
                store.remove(m.px, m.pz);
            }
            if (!members.isEmpty()) store.save();
            applyUnion(world, new int[]{minFx, minFz, maxFx, maxFz}, cells, BlockMode.DELETE, release);
        };
        // The wipe runs only as the snapshot's completion callback. With snapshots off or nothing
        // claimed, it runs at once.
        if (snapshots != null && snapshots.beforeResetEnabled() && !members.isEmpty()) {
            snapshots.capture(world, PlotSnapshot.copyPlots(members),
                    new int[]{minFx, minFz, maxFx, maxFz}, cells, PlotSnapshot.R_AUTOUNCLAIM, wipe);
        } else {
            wipe.run();
        }
    }

    private void releaseResetBatch(List<WorldChunk> wcs, long[] batch) {
        for (WorldChunk wc : wcs) {
            try { wc.removeKeepLoaded(); } catch (Exception ignored) { }
        }
        // long[] uses identity equality, so this removes exactly this batch. The batch leaves the
        // persisted queue only after its wipe has completed.
        pendingResets.remove(batch);
        savePendingResets();
        // The busy flag is cleared before the next run is scheduled, so processNextPendingReset
        // can claim it again.
        resetWorkerBusy.set(false);
        if (!pendingResets.isEmpty()) {
            // next queued reset after a short delay
            HytaleServer.SCHEDULED_EXECUTOR.schedule(this::processNextPendingReset, 1, TimeUnit.SECONDS);
        }
    }

    /**
     * This is the failure path. It frees the worker and retries after 3 s, but only when a world
     * was found. Otherwise nothing here schedules another run.
     */
    private void handleResetWorldLoad(World world, Throwable err) {
        resetWorkerBusy.set(false);
        if (world != null) {
            // retry the queue later
            HytaleServer.SCHEDULED_EXECUTOR.schedule(this::processNextPendingReset, 3, TimeUnit.SECONDS);
        }
    }

    // ---------- Commands -------------------------------------------------------------

    /** /plotworld: enters the plot world; setup and roads are sub-commands. */
    public static class PlotWorldCommand extends AbstractPlayerCommand {
        private final FenmenexPlotWorld plugin;

        public PlotWorldCommand(FenmenexPlotWorld plugin) {
            super("plotworld", "Enter the plot grid world");
            // No permission node is required. The OP-only subcommands check isOp themselves.
            this.requireNoPermission();
            this.plugin = plugin;
            this.addSubCommand(new PlotWorldSetupCommand(plugin));
            this.addSubCommand(new PlotRoadsCommand(plugin));
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx,
                               @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef player, @Nonnull World world) {
            plugin.enterPlotWorld(ctx, store, ref, player, world);
        }
    }

    static class PlotWorldSetupCommand extends AbstractPlayerCommand {
        private final FenmenexPlotWorld plugin;

        PlotWorldSetupCommand(FenmenexPlotWorld plugin) {
            super("setup", "Create the plot world (GUI, OP only)");
            this.requireNoPermission();
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx,
                               @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef player, @Nonnull World world) {
            // This isOp check is the only gate on the setup GUI.
            if (!plugin.isOp(player.getUuid())) {
                ctx.sendMessage(Message.raw("This is an OP-only command."));
                return;
            }
            PlotPageUtil.openPage(ref, store, new PlotSetupPage(player));
        }
    }

    /** /plotworld roads - the road designer: edit goes to the workshop, save stores the
     * workshop road as a design, apply restyles every road with it, list shows designs. */
    static class PlotRoadsCommand extends AbstractPlayerCommand {
        PlotRoadsCommand(FenmenexPlotWorld plugin) {
            super("roads", "Road designer: edit / save <name> / apply <name> / list (OP only)");
            this.requireNoPermission();
            this.addSubCommand(new RoadsEditCommand(plugin));
            this.addSubCommand(new RoadsSaveCommand(plugin));
            this.addSubCommand(new RoadsApplyCommand(plugin));
            this.addSubCommand(new RoadsListCommand(plugin));
            this.addSubCommand(new RoadsHelpCommand(plugin));
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx,
                               @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef player, @Nonnull World world) {
            // Printing the usage list needs no OP rights. Each subcommand checks isOp itself.
            ctx.sendMessage(Message.raw("/plotworld roads edit - go to the road workshop"));
            ctx.sendMessage(Message.raw("/plotworld roads save <name> - save the workshop road as a design"));
            ctx.sendMessage(Message.raw("/plotworld roads apply <name> - restyle EVERY road with a saved design"));
            ctx.sendMessage(Message.raw("/plotworld roads list - list saved designs"));
            ctx.sendMessage(Message.raw("/plotworld roads help - show the workshop manual again"));
        }
    }

    /** /plotworld roads help - re-send the workshop manual. */
    static class RoadsHelpCommand extends AbstractPlayerCommand {
        private final FenmenexPlotWorld plugin;

        RoadsHelpCommand(FenmenexPlotWorld plugin) {
            super("help", "Show the workshop manual");
            this.requireNoPermission();
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx,
                               @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef player, @Nonnull World world) {
            if (!plugin.isOp(player.getUuid())) { ctx.sendMessage(Message.raw("This is an OP-only command.")); return; }
            plugin.sendWorkshopManual(player);
        }
    }

    static class RoadsEditCommand extends AbstractPlayerCommand {
        private final FenmenexPlotWorld plugin;

        RoadsEditCommand(FenmenexPlotWorld plugin) {
            super("edit", "Teleport to the road workshop");
            this.requireNoPermission();
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx,
                               @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef player, @Nonnull World world) {
            if (!plugin.isOp(player.getUuid())) { ctx.sendMessage(Message.raw("This is an OP-only command.")); return; }
            plugin.enterWorkshop(store, ref, player, world);
        }
    }

    static class RoadsSaveCommand extends AbstractPlayerCommand {
        private final FenmenexPlotWorld plugin;
        private final RequiredArg<String> nameArg;

        RoadsSaveCommand(FenmenexPlotWorld plugin) {
            super("save", "Save the workshop road as a named design");
            this.requireNoPermission();
            this.plugin = plugin;
            this.nameArg = this.withRequiredArg("name", "Design name (letters/digits/-/_)",
                    ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx,
                               @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef player, @Nonnull World world) {
            if (!plugin.isOp(player.getUuid())) { ctx.sendMessage(Message.raw("This is an OP-only command.")); return; }
            // The name is passed to saveTemplate exactly as typed.
            plugin.saveTemplate(this.nameArg.get(ctx), player);
        }
    }

    static class RoadsApplyCommand extends AbstractPlayerCommand {
        private final FenmenexPlotWorld plugin;
        private final RequiredArg<String> nameArg;

        RoadsApplyCommand(FenmenexPlotWorld plugin) {
            super("apply", "Restyle every road with a saved design");
            this.requireNoPermission();
            this.plugin = plugin;
            this.nameArg = this.withRequiredArg("name", "Design name from /plotworld roads list",
                    ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx,
                               @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef player, @Nonnull World world) {
            if (!plugin.isOp(player.getUuid())) { ctx.sendMessage(Message.raw("This is an OP-only command.")); return; }
            ctx.sendMessage(Message.raw(plugin.applyTemplate(this.nameArg.get(ctx))));
        }
    }

    static class RoadsListCommand extends AbstractPlayerCommand {
        private final FenmenexPlotWorld plugin;

        RoadsListCommand(FenmenexPlotWorld plugin) {
            super("list", "List saved road designs");
            this.requireNoPermission();
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx,
                               @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef player, @Nonnull World world) {
            if (!plugin.isOp(player.getUuid())) { ctx.sendMessage(Message.raw("This is an OP-only command.")); return; }
            List<String> names = plugin.listTemplates();
            if (names.isEmpty()) { ctx.sendMessage(Message.raw("No saved road designs yet - build one with /plotworld roads edit.")); return; }
            ctx.sendMessage(Message.raw("Saved road designs: " + String.join(", ", names)));
        }
    }

}
