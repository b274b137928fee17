package de.fenmenex.plotworld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Lifecycle and persistence (jobs L1-L6): a first start in an empty folder holding the legacy
 * plugin folder, and a start of an existing plot world with hand-written config, plots and roads.
 */
class LifecycleTest {

    static Path fresh;
    static Path world;
    static ServerRun.Transcript first;
    static ServerRun.Transcript run;
    static String defaultConfig;

    @BeforeAll
    static void sessions() throws Exception {
        fresh = ServerRun.folder();
        Path legacy = Files.createDirectories(fresh.resolve("plugins/FenmenexPlotWorld"));
        Files.writeString(legacy.resolve("config.json"), "{\"maxPlotsPerPlayer\": 3}");
        Files.writeString(legacy.resolve("plots.json"), "{\"3:4\": {\"px\": 3, \"pz\": 4, \"ownerUuid\": \""
                + ServerRun.uuid("Alice") + "\", \"ownerName\": \"Alice\", \"claimedAt\": 1}}");
        first = ServerRun.run(fresh, "/plotbackup", "@Alice join", "@Alice /plot list", "@Alice openpage PlotWorldMain");

        world = ServerRun.plotWorld();
        Path data = world.resolve("mods/Fenmenex_FenmenexPlotWorld");
        defaultConfig = Files.exists(data.resolve("config.json")) ? Files.readString(data.resolve("config.json")) : "";
        // blank world name, zero plot size and the legacy token switch: all repaired on load
        Files.writeString(data.resolve("config.json"), defaultConfig.replace("\"worldKey\": \"plotworld\"", "\"worldKey\": \"\"")
                .replace("\"plotSize\": 42", "\"plotSize\": 0, \"requireToken\": false"));
        Files.writeString(data.resolve("plots.json"), "{\"2:3\": {\"px\": 2, \"pz\": 3, \"ownerUuid\": \"" + ServerRun.uuid("Alice")
                + "\", \"ownerName\": \"Alice\", \"claimedAt\": 1, \"trusted\": [{\"uuid\": \"" + ServerRun.uuid("Bob")
                + "\", \"name\": \"Bob\"}]}}");
        Files.writeString(data.resolve("active-roads.json"), "{\"name\": \"t\", \"plotSize\": 42, \"roadWidth\": 7,"
                + " \"cells\": [{\"tx\": 45, \"ty\": 1, \"tz\": 21, \"block\": \"Rock_Marble_Brick\", \"rot\": 0}]}");
        run = ServerRun.run(world, "@Alice join", "op Alice", "@Alice /plotworld", "@Alice /plot list",
                "@Alice goto 120 66 170", "@Alice /plot info", "@Alice goto 10 66 10", "@Alice /plot claim",
                "@Alice place 11 65 11 Rock_Stone_Brick", "npc Cow 12 65 12", "wait 3",
                "@Bob join", "@Bob /plotworld", "@Bob goto 60 66 10", "@Bob /plot claim", "block plotworld 1025 65 1001");
    }

    @Test
    void l1_setup() {
        // commands, the page id and the saved road design are all set up before the first line
        assertTrue(first.after("/plotbackup").contains("Usage: /plotbackup list <px> <pz>"), first.text);
        assertTrue(first.after("@Alice openpage PlotWorldMain").contains("[page Alice] PlotMainPage"), first.text);
        assertTrue(Files.isDirectory(fresh.resolve("mods/Fenmenex_FenmenexPlotWorld/snapshots")));
        assertEquals("[server] Rock_Marble_Brick", run.after("block plotworld 1025 65 1001"));
    }

    @Test
    void l2_start() {
        assertTrue(first.text.contains("[FenmenexPlotWorld] action guard: Projectile=1 LaunchProjectile=1 SpawnNPC=1"), first.text);
        // the startup ticker pins the spawn chunk of the plot world
        assertTrue(run.text.contains("Pinned plot-world spawn chunk - world stays loaded."), run.text);
    }

    @Test
    void l3_shutdown() throws Exception {
        // both were only in memory until the stop (their own timers run every 30 s and 60 s)
        Path data = world.resolve("mods/Fenmenex_FenmenexPlotWorld");
        assertTrue(Files.readString(data.resolve("creature-homes.json")).contains("[12.0,65.0,12.0,"));
        JsonObject plots = JsonParser.parseString(Files.readString(data.resolve("plots.json"))).getAsJsonObject();
        assertTrue(plots.getAsJsonObject("0:0").get("changedAt").getAsLong() > 0, plots.toString());
    }

    @Test
    void l4_legacyMigration() throws Exception {
        assertEquals("{\"maxPlotsPerPlayer\": 3}", Files.readString(fresh.resolve("mods/Fenmenex_FenmenexPlotWorld/config.json")));
        assertTrue(Files.exists(fresh.resolve("plugins/FenmenexPlotWorld_migrated/plots.json")));
        assertFalse(Files.exists(fresh.resolve("plugins/FenmenexPlotWorld")));
        assertTrue(first.after("@Alice /plot list").contains("1. (3,4)"), first.text);
        assertTrue(first.after("@Alice openpage PlotWorldMain").contains("You own 1 of 3 plots."), first.text);
    }

    @Test
    void l5_configLoad() {
        // a missing config.json is written from the defaults
        assertTrue(defaultConfig.contains("\"plotSize\": 42") && defaultConfig.contains("\"wallStyles\""), defaultConfig);
        // Bob is no OP and holds no deed: the legacy requireToken=false fills claimRequiresToken
        assertTrue(run.after("@Bob /plot claim").contains("Plot (1,0) claimed"), run.text);
    }

    @Test
    void l6_plotStore() throws Exception {
        assertTrue(run.after("@Alice /plot list").contains("1. (2,3)"), run.text);
        assertTrue(run.after("@Alice /plot info").contains("Trusted: Bob"), run.text);
        JsonObject plots = JsonParser.parseString(Files.readString(world.resolve("mods/Fenmenex_FenmenexPlotWorld/plots.json")))
                .getAsJsonObject();
        assertEquals("Bob", plots.getAsJsonObject("2:3").getAsJsonArray("trusted").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals("Alice", plots.getAsJsonObject("0:0").get("ownerName").getAsString());
        assertEquals(ServerRun.uuid("Bob"), plots.getAsJsonObject("1:0").get("ownerUuid").getAsString());
    }
}
