package de.fenmenex.plotworld;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.io.adapter.PacketFilter;
import com.hypixel.hytale.server.core.modules.entity.DespawnComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.server.OpenCustomUIInteraction;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public class FenmenexPlotWorld extends JavaPlugin {

    /** /plotworld: enters the plot world; setup and roads are sub-commands. */
    public static class PlotWorldCommand extends AbstractPlayerCommand {
        private final FenmenexPlotWorld plugin;

        public PlotWorldCommand(FenmenexPlotWorld plugin) {
            super("plotworld", "Enter the plot grid world");
            requireNoPermission();
            this.plugin = plugin;
            addSubCommand(new PlotWorldSetupCommand(plugin));
            addSubCommand(new PlotRoadsCommand(plugin));
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            plugin.enterPlotWorld(context, store, ref, playerRef, world);
        }
    }

    private static final String LEGACY_DIR = "plugins/FenmenexPlotWorld";
    private static final int CHUNK = 32;

    private Path dataDir;

    /** Persisted creature homes. Wired in setup(). */
    private PlotCreatureHomes creatureHomes;

    /** 30s save tick for the homes map. */
    private ScheduledFuture<?> homesSaveTask;

    private Path configFile;
    private Path plotsFile;

    private Path templatesDir;

    private Path activeTemplateFile;

    private volatile PlotRoadTemplate activeTemplateRaw;

    private volatile PlotRoadTemplate.Resolved activeTemplate;

    private volatile UUID wizardAdmin;

    /** One-shot guard: set once road creation has been requested. */
    private final AtomicBoolean creationRequested = new AtomicBoolean(false);

    /** Blocks painted per tick. */
    private static final int PAINT_BLOCKS_PER_TICK = 800;

    /** Radius, in chunks, painted around spawn. */
    private static final int SPAWN_PAINT_RADIUS_CHUNKS = 2;

    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    private PlotConfig config = new PlotConfig();

    private PlotSnapshotService snapshots;

    /** Armed delete confirmations per player. */
    private final Map<UUID, Object[]> deleteArmed = new ConcurrentHashMap<>();

    private PlotStore store;

    private ScheduledFuture<?> banScannerTask;

    private ScheduledExecutorService scheduler;

    /** One-shot guard for installing the chunk generator into the plotworld. */
    private final AtomicBoolean generatorInstalled = new AtomicBoolean(false);

    private final AtomicBoolean spawnPainted = new AtomicBoolean(false);

    /** One-shot guard for requesting the world load. */
    private final AtomicBoolean worldLoadRequested = new AtomicBoolean(false);

    /** One-shot guard for pinning the spawn chunk. */
    private final AtomicBoolean spawnPinned = new AtomicBoolean(false);

    /** The pinned spawn chunk. */
    private volatile WorldChunk pinnedSpawnChunk;
    /** How many attempts it took to pin spawn. */
    private int pinAttempts = 0;
    /** Give up after this many attempts if the spawn chunk never becomes available. */
    private static final int PIN_MAX_ATTEMPTS = 40;

    /** player -> chosen plot weather. */
    private final Map<UUID, Integer> playerPlotWeather = new ConcurrentHashMap<>();
    /** player -> chosen plot time hour. */
    private final Map<UUID, Integer> playerPlotTime = new ConcurrentHashMap<>();
    /** Packets let through the environment packet filter. */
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

    /** The plugin instance, assigned in setup(). */
    private static FenmenexPlotWorld INSTANCE;

    /* Rescue tunables. */
    static final int RESCUE_RADIUS = 2;
    static final long RESCUE_MIN_AGE_GAME_SECONDS = 120L;

    private static final long LIQUID_BUDGET_NANOS = 4000000L;
    private int liquidScanCursor = 0;
    private int structScanCursor = 0;
    private final HashMap<Long, int[]> structSectionCtr = new HashMap<>();
    private static final int STRUCT_CTR_CACHE_CAP = 200000;
    private static final long STRUCT_REASSERT_BUDGET_NANOS = 4000000L;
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
    private volatile Set<Integer> wallStyleIds;
    private volatile Set<Integer> underStyleIds;
    private final HashMap<String, int[]> styleAcceptCache = new HashMap<>();
    private Path lastSeenFile;
    private Path pendingResetsFile;
    /** player uuid -> last seen time. */
    private final Map<String, Long> lastSeen = new ConcurrentHashMap<>();
    private final List<long[]> pendingResets = Collections.synchronizedList(new ArrayList<>());
    private final AtomicBoolean resetWorkerBusy = new AtomicBoolean(false);
    private ScheduledFuture<?> autoUnclaimTask;
    private Path firstJoinFile;
    private final Set<String> firstJoinGranted = ConcurrentHashMap.newKeySet();
    private final Set<String> firstJoinInFlight = ConcurrentHashMap.newKeySet();
    private static final int LABEL_ROT = 0;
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
        W7.disableWorldEventsIn(this,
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
            }, 30, 30, TimeUnit.SECONDS);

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
            commandRegistry.registerCommand(new FenmenexPlotWorld.PlotWorldCommand(this));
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

}
