/*
 * Builds one plot history in a copied plot world: a manual copy, a repeat that is skipped, a copy
 * taken by /plot clear, and a restore. It then edits plots.json and the clear copy on disk and
 * starts the server again, so each restore refusal is hit in turn. A third run in a fresh copy
 * places a block during a capture for the change-tracking check. b3 drives the periodic sweep
 * directly on an in-process plugin through reflection.
 */
package de.fenmenex.plotworld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Snapshots and backups (jobs B1-B6): one session, then a restart with the plot taken over. */
class SnapshotTest {

    /**
     * Plugin data folder shared by the first two runs; copies() lists the snapshot files in it.
     */
    static Path data;
    static ServerRun.Transcript run;
    static ServerRun.Transcript again;
    /**
     * plots.json as the first run left it, before the edits below, so b4 sees the real timestamps.
     */
    static String plotsAfterRun;
    static Path during;

    @BeforeAll
    static void sessions() throws Exception {
        Path dir = ServerRun.plotWorld();
        data = dir.resolve("mods/Fenmenex_FenmenexPlotWorld");
        // Order matters here. The brick goes into the first backup, and the second backup finds
        // nothing changed. /plot clear writes its clear copy before wiping the plot. Restoring
        // copy 1, the newest and the clear copy, brings the brick back. The last place makes the
        // plot changed again.
        run = ServerRun.run(dir, "@Alice join", "op Alice", "@Alice /plotworld", "@Alice goto 10 66 10",
                "@Alice /plot claim", "@Alice place 11 65 11 Rock_Stone_Brick", "wait 2",
                "@Alice /plot backup", "@Alice /plot backup", "@Alice /plot clear", "wait 2", "wait 1",
                "block plotworld 11 65 11", "@Alice /plot backups", "@Alice /plot restore 1", "wait 3",
                "block plotworld 11 65 11", "@Alice place 12 65 12 Rock_Stone_Brick");
        plotsAfterRun = Files.readString(data.resolve("plots.json"));

        // Bob now owns (0,0), merged with his (1,0); the newest copy says it was cut on another grid
        JsonObject plots = JsonParser.parseString(plotsAfterRun).getAsJsonObject();
        JsonObject p00 = plots.getAsJsonObject("0:0");
        // A random id makes the owner differ from Alice, which triggers the ownership refusal.
        p00.addProperty("ownerUuid", UUID.randomUUID().toString());
        p00.addProperty("ownerName", "Bob");
        p00.addProperty("mergeGroup", "g");
        // deepCopy gives (1,0) its own object with the same owner and merge group; only px is
        // changed.
        JsonObject p10 = p00.deepCopy();
        p10.addProperty("px", 1);
        plots.add("1:0", p10);
        Files.writeString(data.resolve("plots.json"), plots.toString());
        // Turning plotSize into 40 in the clear copy, which is copy 1, makes its grid differ from
        // the config's 42.
        for (Path clear : copies("_clear.json.gz")) {
            String snap = new String(new GZIPInputStream(Files.newInputStream(clear)).readAllBytes(), StandardCharsets.UTF_8);
            try (GZIPOutputStream out = new GZIPOutputStream(Files.newOutputStream(clear))) {
                out.write(snap.replace("\"plotSize\":42", "\"plotSize\":40").getBytes(StandardCharsets.UTF_8));
            }
        }
        // Each restore stops at the next check. Copy 1 fails on its grid, copy 2 on the new owner,
        // and copy 2 with --force on the merge with (1,0). The list runs before anyone joins.
        again = ServerRun.run(dir, "/plotbackup list 0 0", "@Alice join", "/plotbackup restore 0 0 1",
                "/plotbackup restore 0 0 2", "/plotbackup restore 0 0 2 --force=true");

        // a block placed while the copy is still being read
        during = ServerRun.plotWorld();
        ServerRun.run(during, "@Alice join", "op Alice", "@Alice /plotworld", "@Alice goto 10 66 10", "@Alice /plot claim",
                "@Alice /plot backup", "wait 0.3", "@Alice place 11 65 11 Rock_Stone", "wait 3");
    }

    /**
     * Returns the files in plot (0,0)'s snapshot folder whose names end in suffix, or an empty
     * list if that folder doesn't exist. The try-with-resources closes the Files.list stream.
     */
    static List<Path> copies(String suffix) throws Exception {
        if (!Files.isDirectory(data.resolve("snapshots/p0_0"))) return List.of();
        try (Stream<Path> files = Files.list(data.resolve("snapshots/p0_0"))) {
            return files.filter(f -> f.toString().endsWith(suffix)).collect(Collectors.toList());
        }
    }

    @Test
    void b1_capture() throws Exception {
        assertTrue(run.after("@Alice /plot backup").contains("Saving a copy of plot (0,0)..."), run.text);
        // 1764 = 42 × 42, every column of one plot.
        assertTrue(run.text.contains("[to Alice] plot (0,0) saved (manual, 1764 columns"), run.text);
        // the second copy equals the first, so it is not written
        assertTrue(run.text.contains("[to Alice] plot (0,0) unchanged since "), run.text);
        assertEquals(1, copies("_manual.json.gz").size());
        assertTrue(Files.readString(data.resolve("snapshots/p0_0/index.json")).contains("\"reason\": \"manual\""));
    }

    @Test
    void b2_copyBeforeReset() throws Exception {
        assertTrue(run.text.contains("backup: plot (0,0) saved (clear, "), run.text);
        assertEquals(1, copies("_clear.json.gz").size());
        assertEquals("[server] Empty", run.after("block plotworld 11 65 11"));   // the clear ran after the copy
    }

    @Test
    void b3_periodicSweep() throws Exception {
        Path dir = Files.createTempDirectory("sweep");
        // The plugin lives in its own temp folder, and its store field is replaced by reflection,
        // so the sweep sees exactly these four plots.
        FenmenexPlotWorld plugin = new FenmenexPlotWorld(new JavaPluginInit(dir));
        PlotStore store = new PlotStore(dir.resolve("plots.json"));
        // A plot counts as changed when changedAt > snapshotAt (5 > 1). That gives (0,0) plus the
        // (4,0)/(5,0) group, 2 in all.
        store.put(plot(0, 0, 5, 1, null));   // changed since its last copy
        store.put(plot(2, 0, 1, 5, null));   // unchanged
        store.put(plot(4, 0, 1, 5, "g"));    // a merge with one changed member counts once
        store.put(plot(5, 0, 5, 1, "g"));
        Field storeField = FenmenexPlotWorld.class.getDeclaredField("store");
        storeField.setAccessible(true);
        storeField.set(plugin, store);
        plugin.config().worldKey = "sweep-" + UUID.randomUUID();
        // The key carries a random UUID, so this world can't clash with one added by another call.
        Universe.get().addWorld(plugin.config().worldKey, new WorldConfig(UUID.randomUUID(), 0));
        PlotSnapshotService service = new PlotSnapshotService(plugin, dir.resolve("snapshots"));
        Field last = PlotSnapshotService.class.getDeclaredField("lastSweep");
        last.setAccessible(true);
        // A lastSweep of 0 makes the first enabled call due at once.
        last.setLong(service, 0L);
        Method sweep = PlotSnapshotService.class.getDeclaredMethod("sweepIfDue");
        sweep.setAccessible(true);

        // Interval 0 disables the sweep even though it would be due.
        plugin.config().snapshotIntervalHours = 0;   // off
        assertFalse(printed(() -> sweep.invoke(service)).contains("periodic sweep"));
        plugin.config().snapshotIntervalHours = 6;
        assertTrue(printed(() -> sweep.invoke(service))
                .contains("backup: periodic sweep - 2 plots/merges changed since their last copy"));
        // the interval now counts from this sweep
        assertFalse(printed(() -> sweep.invoke(service)).contains("periodic sweep"));
    }

    /**
     * Sets just the fields the sweep compares; the rest come from the constructor.
     */
    static PlotData plot(int px, int pz, long changedAt, long snapshotAt, String group) {
        PlotData p = new PlotData(px, pz, "u", "U", 1);
        p.changedAt = changedAt;
        p.snapshotAt = snapshotAt;
        p.mergeGroup = group;
        return p;
    }

    /**
     * Like Runnable, but able to throw the checked exceptions of Method.invoke.
     */
    interface Call {
        void run() throws Exception;
    }

    /**
     * Collects what call prints to System.out, decoded as UTF-8. The finally restores the old
     * stream even when call throws.
     */
    static String printed(Call call) throws Exception {
        PrintStream before = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            call.run();
        } finally {
            System.setOut(before);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void b4_changeTracking() throws Exception {
        // restore sets changedAt = snapshotAt; Alice's later block makes the plot changed again
        JsonObject p = JsonParser.parseString(plotsAfterRun).getAsJsonObject().getAsJsonObject("0:0");
        assertTrue(p.get("changedAt").getAsLong() > p.get("snapshotAt").getAsLong(), p.toString());
        // a copy counts from the start of its capture, so an edit made while it ran is copied later
        JsonObject q = PlotCommandsTest.plot(during, "0:0");
        assertTrue(q.get("changedAt").getAsLong() > q.get("snapshotAt").getAsLong(), q.toString());
    }

    @Test
    void b5_restore() {
        assertTrue(run.after("@Alice /plot restore 1").contains("Loading copy 1 ("), run.text);
        assertTrue(run.text.contains("[to Alice] Restoring 1 plot for Alice"), run.text);
        assertTrue(run.text.contains("[to Alice] Restored plot (0,0) from "), run.text);
        // The second "block plotworld 11 65 11", typed after the restore, finds the brick again.
        assertEquals("[server] Rock_Stone_Brick", run.after("block plotworld 11 65 11", 2));
    }

    @Test
    void b5_restoreRefusals() {
        // One refusal per restore attempt in the second run, in the order they were typed.
        assertTrue(again.text.contains("This copy was taken with a different grid (plot 40/road 7) - cannot restore."), again.text);
        assertTrue(again.text.contains("Plot (0,0) now belongs to Bob. Add --force=true to overwrite it."), again.text);
        assertTrue(again.text.contains("Plot (0,0) is merged with (1,0) outside this copy - unmerge that first."), again.text);
    }

    @Test
    void b6_listing() {
        String list = run.after("@Alice /plot backups");
        assertTrue(list.contains("Saved copies of plot (0,0), newest first"), list);
        // (?s) lets .* cross line breaks. The pattern requires copy 1 (clear) before copy 2
        // (manual), newest first.
        assertTrue(list.matches("(?s).*1\\) \\S+ \\S+ - clear, 1 plot, owner Alice, \\d+ KB.*"
                + "2\\) \\S+ \\S+ - manual, 1 plot, owner Alice, \\d+ KB.*"), list);
        // read back from the index files at the next start
        String listed = again.after("/plotbackup list 0 0");
        assertTrue(listed.contains("1) ") && listed.contains("- clear,") && listed.contains("2) "), again.text);
    }
}
