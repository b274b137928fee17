package de.fenmenex.plotworld;
import com.hypixel.hytale.builtin.weather.components.WeatherTracker;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.InstantData;
import com.hypixel.hytale.protocol.packets.world.ClearEditorTimeOverride;
import com.hypixel.hytale.protocol.packets.world.UpdateEditorTimeOverride;
import com.hypixel.hytale.protocol.packets.world.UpdateWeather;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;
import com.hypixel.hytale.server.core.asset.type.weather.config.Weather;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.connectedblocks.ConnectedBlocksUtil;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import org.joml.Vector3i;

/**
 * Plot-world plugin: per-plot weather and time overrides, public permission toggles, and wall and
 * underground block styles.
 */
public class FenmenexPlotWorld extends JavaPlugin {

    /** Plugin configuration. */
    private PlotConfig config = new PlotConfig();
    private PlotStore store;

    // -------------------------------------------------------------------------------------
    // Environment overrides
    // -------------------------------------------------------------------------------------
    private final Map<UUID, Integer> playerPlotWeather = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> playerPlotTime = new ConcurrentHashMap<>();
    /** Identity hashes of packets built by this plugin itself (see sendWeather/sendTimeOverride),
     *  so they can be told apart from other packets of the same type. */
    private final java.util.Set<Integer> bypassPackets = ConcurrentHashMap.newKeySet();

    /** Weather alias -> Weather asset id. */
    private static final Map<String, String> WEATHER_ALIASES = new LinkedHashMap<>();
    /** Time alias -> hour (0-23). */
    private static final Map<String, Integer> TIME_HOURS = new LinkedHashMap<>();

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

    /**
     * Per-column decision for merged groups. A non-null effectiveAction overrides the plain grid
     * classification in boundaryTopIsWall.
     */
    enum ColAction { OPEN, FRAME, ROAD, LEAVE }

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
                            Ref<EntityStore> cs = player.getReference();
                            if (cs == null) return;
                            WeatherTracker tr = cs.getStore()
                                    .getComponent(cs, WeatherTracker.getComponentType());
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
     *  through W7.setBlock. */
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
            else W7.setBlock(world, x, y, z, baseName);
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
        if (styleTokenRequired(uuid) && countToken(entityStore, ref, "FenmenexPlotWorld_StylePermit") <= 0) {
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
            consumeToken(entityStore, ref, "FenmenexPlotWorld_StylePermit");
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
                    int top = W7.getBlock(world, x, floorHeight + 1, z);
                    String letter = labelLetterAt(x, z);
                    // Label-letter columns keep their letter block on top, unrotated. Only the
                    // underground below them is restyled.
                    if (letter != null && blockId(letter) > 0) {
                        if (top != blockId(letter)) {
                            setBlockWithRotation(world, x, floorHeight + 1, z, blockId(letter), letter, 0);
                            writes++;
                        }
                        for (int y = 1; y <= floorHeight; y++) {
                            if (W7.getBlock(world, x, y, z) != underId) {
                                W7.setBlock(world, x, y, z, underName);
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
                        if (W7.getBlock(world, x, y, z) != underId) {
                            W7.setBlock(world, x, y, z, underName);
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

}
