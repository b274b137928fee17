package de.fenmenex.plotworld;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

public class FenmenexPlotWorld extends JavaPlugin {

    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private PlotConfig config = new PlotConfig();
    private PlotSnapshotService snapshots;
    private PlotStore store;

    // Reset worker: pending resets are processed one at a time.
    private final List<long[]> pendingResets =
            Collections.synchronizedList(new ArrayList<>());
    /**
     * Only one reset runs at a time. Both the completion path and the failure path clear this
     * flag.
     */
    private final AtomicBoolean resetWorkerBusy =
            new AtomicBoolean(false);

    private Path firstJoinFile;
    private final Set<String> firstJoinGranted = ConcurrentHashMap.newKeySet();
    private final Set<String> firstJoinInFlight = ConcurrentHashMap.newKeySet();

    public enum PlotAction { BUILD, BREAK, INTERACT }

    // Resolved letter block ids; resolved again while still empty.
    private Set<Integer> letterIdCache = null;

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
                int[] spot = findNextFreePlot();
                // A full grid returns without marking the player as granted, so every later join
                // tries again until a plot frees up.
                if (spot == null) {
                    log("firstJoinFreePlot: no free plot available for " + ref.getUsername());
                    return;
                }
                PlotData d = new PlotData(spot[0], spot[1], uuid, ref.getUsername(),
                        System.currentTimeMillis());
                // The plot is stored and saved before the grant is recorded. If the process stops
                // in between, the next join finds the owned plot and only records the grant.
                store.put(d);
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
                            World w = ((EntityStore) es.getExternalData()).getWorld();
                            if (w == null) return;
                            w.execute(() -> {
                                try { teleportToPlot(es, r, w, d.px, d.pz); } catch (Exception ignored2) { }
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
        return W7.getChunk(world, ChunkUtil.indexChunkFromBlock(x, z)) == null ? 0
                : W7.getRotationIndex(world, x, y, z);
    }

    /** Reset worker: once the chunks have loaded, continue on the world thread. */
    private void _lambda$processNextPendingReset$1(World world, List<Long> chunks, long[] batch,
                                   Set<Long> cells, int minFx, int minFz, int maxFx, int maxFz,
                                   Void ignored, Throwable err) {
        // The error is not inspected. Processing always moves on to the world thread once chunk
        // loading completes.
        world.execute(() -> _lambda$processNextPendingReset$2(chunks, world, batch, cells, minFx, minFz, maxFx, maxFz));
    }

    /** Keeps the chunks loaded, captures a snapshot first when enabled, then unclaims the
     * plots and wipes the union; the chunks are released when the wipe completes. */
    private void _lambda$processNextPendingReset$2(List<Long> chunks, World world, long[] batch,
                                Set<Long> cells, int minFx, int minFz, int maxFx, int maxFz) {
        List<WorldChunk> wcs = new ArrayList<>();
        for (long idx : chunks) {
            try {
                WorldChunk wc = world.getChunkStore().<WorldChunk>getChunkComponent(idx,
                        WorldChunk.getComponentType());
                if (wc != null) {
                    // The chunks stay pinned until the release runnable runs after the wipe, so
                    // they cannot unload while the snapshot or delete is still running.
                    wc.addKeepLoaded(); wc.resetKeepAlive();
                    wcs.add(wc);
                }
            } catch (Exception ignored) { }
        }
        Runnable release = () -> _lambda$processNextPendingReset$3(wcs, batch);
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
                    new int[]{minFx, minFz, maxFx, maxFz}, cells, "autounclaim", wipe);
        } else {
            wipe.run();
        }
    }

    private void _lambda$processNextPendingReset$3(List<WorldChunk> wcs, long[] batch) {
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
    private void _lambda$processNextPendingReset$0(World world, Throwable err) {
        resetWorkerBusy.set(false);
        if (world != null) {
            // retry the queue later
            HytaleServer.SCHEDULED_EXECUTOR.schedule(this::processNextPendingReset, 3, TimeUnit.SECONDS);
        }
    }

    enum ColAction { OPEN, FRAME, ROAD, LEAVE }

    enum BlockMode { MERGE, UNMERGE, DELETE, CLEAR }

    public static class MenuEntry {
        public final String label;
        public final String plotKey;

        public MenuEntry(String label, String plotKey) { this.label = label; this.plotKey = plotKey; }
    }

    // ---------- Commands -------------------------------------------------------------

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
