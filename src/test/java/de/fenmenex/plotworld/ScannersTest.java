/*
 * Runs two server sessions once, before any test, and then checks their transcripts and the data
 * files they leave behind. Each test only reads this shared state. Session A seeds a smaller
 * creature cap and a creature-homes file. Session B rewrites the config and seeds plots, last-seen
 * times and one pending reset. Transcript.after returns only the lines printed between one typed
 * line and the next, so each assertion sees just what that command or wait produced.
 */
package de.fenmenex.plotworld;

import static de.fenmenex.plotworld.ServerRun.DATA;
import static de.fenmenex.plotworld.ServerRun.edit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The periodic scanners and tasks (jobs T1-T12), in two sessions. The first keeps the default
 * confine mode with a creature cap of 2: Alice (OP) owns plot (1,0) and bans Bob and Carol (an OP).
 * The second switches confineMode off and turns on auto-unclaim and the first-join plot, with
 * Dave's plot (2,0) last seen in 1970, Erin's plot (3,0) queued for reset and Frank's plot (4,0)
 * owned by someone never seen.
 */
class ScannersTest {

    /**
     * Creature-home ids seeded into session A. t12 expects the entry whose last field is 0 to be
     * dropped on save, and the one whose last field is 9999999999999 to be kept.
     */
    static final String STALE_HOME = "00000000-0000-0000-0000-000000000001";
    static final String FRESH_HOME = "00000000-0000-0000-0000-000000000002";
    /**
     * Owner id of plot (4,0). It gets no last-seen entry, so t8 expects the sweep to record it
     * instead of releasing the plot.
     */
    static final String FRANK = "f0000000-0000-0000-0000-000000000000";
    static Path dirA, dirB;
    static ServerRun.Transcript a, b;

    /**
     * Called only after run() has returned and the server process has ended, so it reads the files
     * as that session left them.
     */
    static String read(Path dir, String file) throws Exception {
        return Files.readString(dir.resolve(DATA + file));
    }

    @BeforeAll
    static void sessions() throws Exception {
        dirA = ServerRun.plotWorld();
        // A cap of 2 lets the three sheep placed on one claimed plot show the cap.
        edit(dirA, "\"maxCreaturesPerPlot\": 20", "\"maxCreaturesPerPlot\": 2");
        Files.writeString(dirA.resolve(DATA + "creature-homes.json"),
                "{\"" + STALE_HOME + "\":[1,65,1,0],\"" + FRESH_HOME + "\":[2,65,2,9999999999999]}");
        // Coordinates follow the default grid of 42-block plots and 7-block roads. x 0-41 is plot
        // (0,0), 42-48 is road and 49-90 is plot (1,0). So Alice claims (1,0), the sheep at 60-64
        // share her plot, the sheep at 20 is on unclaimed (0,0), and x 45/46 are road. The
        // 15-second wait gives the scanners time to act.
        a = ServerRun.run(dirA, "wait 5", "worlds",
                "@Alice join", "op Alice", "@Alice /plotworld", "@Alice goto 60 66 10", "@Alice /plot claim",
                "@Alice /plot weather rain", "@Alice /plot time night",
                "@Bob join", "@Bob /plotworld", "@Carol join", "op Carol", "@Carol /plotworld",
                "@Alice /plot ban Bob", "@Alice /plot ban Carol",
                "npc Sheep 60 65 20", "npc Sheep 62 65 20", "npc Sheep 64 65 20", "npc Sheep 20 65 20",
                "fluid plotworld 45 65 10 Fluid_Water", "fluid plotworld 60 65 30 Fluid_Water",
                "setblock plotworld 46 66 12 Rock_Stone", "setblock plotworld 49 65 20 Empty",
                "@Bob goto 60 66 12", "@Carol goto 70 66 12",
                "wait 15", "entities", "@Bob where", "@Carol where",
                "block plotworld 45 65 10", "block plotworld 60 65 30",
                "block plotworld 46 66 12", "block plotworld 49 65 20",
                "@Alice goto 20 66 20", "wait 1");

        dirB = ServerRun.plotWorld();
        // edit uses plain text replacement, so each searched string must match config.json
        // exactly, or nothing changes.
        edit(dirB, "\"confineMode\": \"active\"", "\"confineMode\": \"off\"");
        edit(dirB, "\"autoUnclaimEnabled\": false", "\"autoUnclaimEnabled\": true");
        edit(dirB, "\"firstJoinFreePlot\": false", "\"firstJoinFreePlot\": true");
        // One plots.json entry: %d, %d, %s and %s fill the key, px, owner id and owner name.
        String plot = "\"%d:0\":{\"px\":%d,\"pz\":0,\"ownerUuid\":\"%s\",\"ownerName\":\"%s\",\"claimedAt\":1}";
        Files.writeString(dirB.resolve(DATA + "plots.json"), "{" + String.format(plot, 2, 2, ServerRun.uuid("Dave"), "Dave")
                + "," + String.format(plot, 3, 3, "e0000000-0000-0000-0000-000000000000", "Erin")
                + "," + String.format(plot, 4, 4, FRANK, "Frank") + "}");
        // Only Dave gets a last-seen time, so Frank is unseen when the sweep runs.
        Files.writeString(dirB.resolve(DATA + "lastseen.json"), "{\"" + ServerRun.uuid("Dave") + "\":1000}");
        // plot (3,0): its box, then its cell key (3 << 32)
        Files.writeString(dirB.resolve(DATA + "pending-resets.json"), "[[147,0,188,41,12884901888]]");
        // Carol never joined this folder, but Alice did in the base run of ServerRun.plotWorld.
        // That difference is what t10 relies on. The stone at x 160 lies in plot (3,0): 3 × 49 =
        // 147 to 188, the box seeded above. The long wait lets t8 and t9 observe the sweep and the
        // reset.
        b = ServerRun.run(dirB, "@Alice join", "op Alice", "@Alice /plotworld", "@Carol join",
                "setblock plotworld 160 65 10 Rock_Stone", "npc Sheep 45 65 20", "npc Sheep 20 65 20",
                "wait 301", "entities", "column plotworld 160 10", "@Carol where");
    }

    @Test
    void t1_startupTickLoadsThePlotWorldUnasked() {
        assertTrue(a.after("worlds").contains("[server] plotworld"), a.text);
    }

    @Test
    void t2_creatureCapAndKeepAnimals() {
        String entities = a.after("entities");
        // plot (1,0): two of three sheep kept, their despawn timers gone; the unclaimed plot keeps its timer
        assertEquals(2, entities.split("npc Sheep at 6", -1).length - 1, a.text);
        assertFalse(entities.contains("(despawn timer) at 6"), a.text);
        assertTrue(entities.contains("npc Sheep (despawn timer) at 20 65 20"), a.text);
    }

    @Test
    void t3_roadConfinementInConfineModeOff() {
        String entities = b.after("entities");
        // x 45 is road, so that sheep goes even with confineMode off. The sheep on plot (0,0)
        // stays.
        assertFalse(entities.contains("at 45 65 20"), b.text);
        assertTrue(entities.contains("at 20 65 20"), b.text);
    }

    @Test
    void t4_liquidContainmentClearsRoadsOnly() {
        assertEquals("[server] Empty", a.after("block plotworld 45 65 10"), a.text);
        // Water inside plot (1,0) is left in place and is listed with a + suffix.
        assertTrue(a.after("block plotworld 60 65 30").contains("+Fluid_Water"), a.text);
    }

    @Test
    void t5_structureReRender() {
        assertEquals("[server] Empty", a.after("block plotworld 46 66 12"), a.text);
        // x 49 is the edge column of plot (1,0), like column 0 in StartTest. The block emptied
        // there is rebuilt as Rock_Stone.
        assertEquals("[server] Rock_Stone", a.after("block plotworld 49 65 20"), a.text);
    }

    @Test
    void t6_banEnforcementSparesOps() {
        assertTrue(a.after("wait 15").contains("[to Bob] You are banned from this plot."), a.text);
        // Bob lands at 21.50 66 21.50, the spot /plotworld leads to in WorldCommandsTest. Carol,
        // an OP, keeps her place at x 70.
        assertTrue(a.after("@Bob where").contains("Bob is in plotworld at 21.50 66 21.50"), a.text);
        assertTrue(a.after("@Carol where").contains("Carol is in plotworld at 70 66 12"), a.text);
    }

    @Test
    void t7_perPlotWeatherAndTimePackets() {
        String onPlot = a.after("wait 15");
        assertTrue(onPlot.contains("[packet Alice] UpdateWeather"), a.text);
        assertTrue(onPlot.contains("[packet Alice] UpdateEditorTimeOverride"), a.text);
        // The clear shows up only in the "wait 1" output, after Alice walked to unclaimed x 20.
        assertTrue(a.after("wait 1").contains("[packet Alice] ClearEditorTimeOverride"), a.text);
    }

    @Test
    void t8_autoUnclaimSweep() throws Exception {
        assertTrue(b.after("wait 301").contains("autoUnclaim: queued for release plot (2,0) owned by Dave"), b.text);
        // an owner never seen starts a grace period instead; an online owner's plot stays
        assertFalse(b.after("wait 301").contains("plot (4,0)"), b.text);
        assertTrue(read(dirB, "lastseen.json").contains(FRANK), read(dirB, "lastseen.json"));
        // "0:0" is Carol's first-join plot, checked in t10.
        assertTrue(read(dirB, "plots.json").contains("\"4:0\"") && read(dirB, "plots.json").contains("\"0:0\""));
    }

    @Test
    void t9_pendingResetWorker() throws Exception {
        assertFalse(read(dirB, "plots.json").contains("\"3:0\""), read(dirB, "plots.json"));
        assertFalse(read(dirB, "pending-resets.json").contains("12884901888"), read(dirB, "pending-resets.json"));
        assertFalse(b.after("column plotworld 160 10").contains("65=Rock_Stone"), b.text);
    }

    @Test
    void t10_firstJoinFreePlotSkipsSeededPlayers() throws Exception {
        assertTrue(b.after("@Carol join").contains(
                "[to Carol] Welcome! Free plot (0,0) in the plot world is yours - taking you there in a moment."), b.text);
        assertTrue(b.after("@Carol where").contains("Carol is in plotworld"), b.text);
        // Alice already joined the base folder, so she counts as served and gets no welcome.
        assertFalse(b.after("@Alice join").contains("Welcome!"), b.text);
        String served = read(dirB, "firstjoin.json");
        assertTrue(served.contains(ServerRun.uuid("Carol")) && served.contains(ServerRun.uuid("Alice")), served);
    }

    @Test
    void t11_lastSeenTracking() throws Exception {
        assertTrue(read(dirA, "lastseen.json").contains(ServerRun.uuid("Bob")), read(dirA, "lastseen.json"));
    }

    @Test
    void t12_creatureHomesSavePrunesStaleEntries() throws Exception {
        String homes = read(dirA, "creature-homes.json");
        // The sheep at 20 65 20 adds its own home, written as doubles.
        assertTrue(homes.contains(FRESH_HOME) && homes.contains("[20.0,65.0,20.0,"), homes);
        assertFalse(homes.contains(STALE_HOME), homes);
    }
}
