/*
 * Runs two scripted server sessions once and checks their transcripts and saved plot data. In the
 * first, Alice, an OP, and Bob claim, merge, unmerge, restyle, clear, back up, restore and delete
 * plots, and try each refusal. The second uses a one-cell road design to check what a merge leaves
 * at a road crossing. Tests pick lines with Transcript.after, passing an occurrence count when a
 * command was typed more than once. They read blocks through the scripted block lines, and stored
 * plot records through home and PlotCommandsTest.plot once the session is over.
 */
package de.fenmenex.plotworld;

import static de.fenmenex.plotworld.PlotCommandsTest.has;
import static de.fenmenex.plotworld.PlotCommandsTest.plot;
import static de.fenmenex.plotworld.ServerRun.DATA;
import static de.fenmenex.plotworld.ServerRun.edit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

/**
 * The /plot commands that change a plot's blocks and settings and save copies (C12, C13, C15-C20,
 * C23-C25), in one session without copies before resets: Alice is an OP, Bob is not.
 */
class PlotChangeCommandsTest {

    /**
     * Data folder of the main session, read again by home and the backup checks.
     */
    static Path dir;
    static ServerRun.Transcript run;
    /**
     * Transcript of the road-design session.
     */
    static ServerRun.Transcript roads;

    @BeforeAll
    static void session() throws Exception {
        dir = ServerRun.plotWorld();
        // With copies before resets off, /plot clear saves nothing. The first /plot backups
        // therefore finds no copies, and the one manual backup becomes copy 1 of 1.
        edit(dir, "\"snapshotBeforeReset\": true", "\"snapshotBeforeReset\": false");
        // Alice claims (0, 0) at 10 66 10 and (1, 0) at 60 66 10. The block lines after wait 10
        // read the merged border, and the same two after the second unmerge and wait 3 read it
        // rebuilt. The final four deletes alternate between the plots so that only the last pair
        // confirms.
        run = ServerRun.run(dir, "@Alice join", "op Alice", "@Alice /plotworld", "@Bob join", "@Bob /plotworld",
                "@Alice goto 10 66 10", "@Alice /plot claim", "@Alice goto 60 66 10", "@Alice /plot claim",
                "@Alice /plot unmerge", "@Alice /plot merge", "@Alice /plot style wall Rock_Marble_Brick", "@Alice /plot ban Bob", "@Alice /plot weather rain",
                "@Alice /plot give Bob", "@Bob goto 10 66 60", "@Bob /plot claim", "@Bob /plot merge",
                "@Alice /plot give Bob merge", "@Bob /plot merge", "@Bob /plot style wall Rock_Stone_Brick_Wall",
                "@Bob /plot backup", "@Bob /plot backups", "@Bob /plot restore 1", "@Bob inv",
                "wait 10", "block plotworld 41 65 10", "block plotworld 45 64 10", "block plotworld 0 65 10",
                "block plotworld 90 65 10", "@Alice /plot unmerge", "wait 3", "block plotworld 41 65 10", "block plotworld 45 64 10",
                "@Alice goto 10 66 10", "@Alice /plot weather purple", "@Alice /plot weather off",
                "@Alice /plot weather rain", "@Alice /plot time 24", "@Alice /plot time 7", "@Alice /plot time noon",
                "@Alice /plot public fly on", "@Alice /plot public kill on",
                "@Alice /plot public build on", "@Alice /plot public interact maybe",
                "@Alice place 10 65 10 Rock_Stone", "npc Cow 12 65 12", "@Alice /plot clear",
                "@Alice /plot style roof x", "@Alice /plot style wall Nonsense",
                "@Alice /plot style wall Rock_Stone_Brick_Wall", "@Alice /plot style wall rock_stone_brick_wall",
                "@Alice /plot backups", "wait 3", "block plotworld 10 65 10", "block plotworld 20 65 41", "entities",
                "@Alice /plot backup", "wait 3", "wait 1", "@Alice /plot backups", "@Alice place 10 65 10 Rock_Stone",
                "@Alice /plot restore 2", "@Alice /plot restore 1", "wait 3", "block plotworld 10 65 10",
                "@Alice goto 60 66 10", "@Alice /plot delete", "@Alice goto 10 66 10", "@Alice /plot delete",
                "@Alice goto 60 66 10", "@Alice /plot delete", "@Alice /plot delete");

        // a road design with a surface block at the middle of each crossing, as the grid shows it
        Path designed = ServerRun.plotWorld();
        edit(designed, "\"protectStructure\": true", "\"protectStructure\": false");
        Files.writeString(designed.resolve(DATA + "active-roads.json"), "{\"name\": \"t\", \"plotSize\": 42, \"roadWidth\": 7,"
                + " \"cells\": [{\"tx\": 45, \"ty\": 0, \"tz\": 45, \"block\": \"Rock_Stone_Brick\", \"rot\": 0}]}");
        // (0, 0) and (1, 0) are merged first, then (1, 1) is claimed at 60 66 60. setblock puts
        // the design's block at 45 64 45, the layer that turns to grass between merged plots at 45
        // 64 10. The read after the second merge therefore shows whether the crossing kept it.
        roads = ServerRun.run(designed, "@Alice join", "op Alice", "@Alice /plotworld", "@Alice goto 10 66 10", "@Alice /plot claim",
                "@Alice goto 60 66 10", "@Alice /plot claim", "@Alice /plot merge", "@Alice goto 60 66 60", "@Alice /plot claim",
                "setblock plotworld 45 64 45 Rock_Stone_Brick", "@Alice /plot merge", "wait 10", "block plotworld 45 64 45");
    }

    /**
     * Stored record of plot (0, 0) from the session's plots.json, as returned by
     * PlotCommandsTest.plot.
     */
    static JsonObject home() throws Exception {
        return plot(dir, "0:0");
    }

    @Test
    @DisplayName("C15 /plot merge opens the wall and road between two of your plots, then shows the wall style")
    void c15_plotMerge() {
        // The first merge joins (0, 0) and (1, 0), and wait 10 lets the work finish before any
        // block is read.
        has(run.after("@Alice /plot merge"), "Merged with 1 adjacent plot(s) - the walls are opening up.");
        // The wall at 41 65 10 is now air and the road at 45 64 10 is grass. The outer walls at x
        // 0 and 90 keep the Rock_Marble_Brick style set after the merge.
        assertEquals("[server] Empty", run.after("block plotworld 41 65 10"));
        assertEquals("[server] Soil_Grass", run.after("block plotworld 45 64 10"));
        assertEquals("[server] Rock_Marble_Brick", run.after("block plotworld 0 65 10"));
        assertEquals("[server] Rock_Marble_Brick", run.after("block plotworld 90 65 10"));
        // the crossing among three merged plots stays road and keeps the road design's block
        has(roads.after("@Alice /plot merge", 2), "Merged with 2 adjacent plot(s)");
        assertEquals("[server] Rock_Stone_Brick", roads.after("block plotworld 45 64 45"));
    }

    @Test
    @DisplayName("C16 /plot unmerge rebuilds the wall and road")
    void c16_plotUnmerge() {
        has(run.after("@Alice /plot unmerge", 2), "Unmerged - the walls and roads are being rebuilt");
        // The second unmerge puts wall and road blocks back at the same two places.
        assertEquals("[server] Rock_Stone", run.after("block plotworld 41 65 10", 2));
        assertEquals("[server] Rock_Sandstone", run.after("block plotworld 45 64 10", 2));
    }

    @Test
    @DisplayName("C17 /plot weather sets the plot's weather")
    void c17_plotWeather() throws Exception {
        // The second weather rain is typed on (0, 0) after the unmerge, so it sets that plot
        // alone; the stored id is Zone1_Rain.
        has(run.after("@Alice /plot weather rain", 2), "Weather set to rain.");
        assertEquals("Zone1_Rain", home().get("weather").getAsString());
    }

    @Test
    @DisplayName("C18 /plot time freezes the plot's time")
    void c18_plotTime() throws Exception {
        has(run.after("@Alice /plot time noon"), "Time set to noon.");
        assertEquals(12, home().get("timeHour").getAsInt());
    }

    @Test
    @DisplayName("C19 /plot public sets a visitor permission")
    void c19_plotPublic() throws Exception {
        has(run.after("@Alice /plot public build on"), "Public build: ON.");
        assertTrue(home().get("pubBuild").getAsBoolean());
    }

    @Test
    @DisplayName("C12 /plot clear wipes the interior and removes animals")
    void c12_plotClear() {
        // One cow was spawned at 12 65 12 and Rock_Stone placed at 10 65 10 just before the clear,
        // and both are gone.
        has(run.after("@Alice /plot clear"), "Clearing plot (0,0) - removed 1 animal(s)");
        assertEquals("[server] Empty", run.after("block plotworld 10 65 10"));
        assertFalse(run.after("entities").contains("Cow"), run.text);
    }

    @Test
    @DisplayName("C20 /plot style repaints the wall")
    void c20_plotStyle() throws Exception {
        has(run.after("@Alice /plot style wall Rock_Stone_Brick_Wall"), "Wall style set to Rock Stone Brick Wall.");
        // 20 65 41 is on the wall of plot (0, 0), read after wait 3.
        assertEquals("[server] Rock_Stone_Brick_Wall", run.after("block plotworld 20 65 41"));
        assertEquals("Rock_Stone_Brick_Wall", home().get("wallStyle").getAsString());
    }

    @Test
    @DisplayName("C25 /plot backup saves a copy now")
    void c25_plotBackup() throws Exception {
        has(run.after("@Alice /plot backup"), "Saving a copy of plot (0,0)...");
        // The count 1764 equals 42 × 42, one column for each block of a 42-wide plot.
        has(run.text, "[to Alice] plot (0,0) saved (manual, 1764 columns");
        try (Stream<Path> files = Files.list(dir.resolve(DATA + "snapshots/p0_0"))) {
            assertTrue(files.anyMatch(f -> f.getFileName().toString().endsWith("_manual.json.gz")));
        }
    }

    @Test
    @DisplayName("C23 /plot backups lists the copies of the plot underfoot")
    void c23_plotBackups() {
        // The second backups call follows the manual backup, so one copy is listed.
        has(run.after("@Alice /plot backups", 2),
                "Saved copies of plot (0,0), newest first - restore one with /plot restore <number>:",
                "[to Alice] 1) ", " - manual, 1 plot, owner Alice, ");
    }

    @Test
    @DisplayName("C24 /plot restore puts a copy back")
    void c24_plotRestore() {
        // Rock_Stone was placed at 10 65 10 after the backup. Restoring copy 1, taken while that
        // spot was air, clears it again.
        has(run.after("@Alice /plot restore 1"), "Loading copy 1 (", ", manual)...");
        has(run.text, "Restoring 1 plot for Alice - you'll get a message when it's done.");
        assertEquals("[server] Empty", run.after("block plotworld 10 65 10", 2));
    }

    @Test
    @DisplayName("C13 /plot delete unclaims on the second run")
    void c13_plotDelete() throws Exception {
        has(run.after("@Alice /plot delete"), "This gives up plot (1,0) and wipes every build on it. "
                + "Run /plot delete again within 30 seconds to confirm.");
        // The fourth delete is the second in a row on (1, 0), so it confirms, and the stored
        // record goes away.
        has(run.after("@Alice /plot delete", 4), "Plot (1,0) unclaimed.");
        assertNull(plot(dir, "1:0"));
    }

    @Test
    @DisplayName("C13 a delete on another plot re-arms instead of confirming")
    void deleteConfirmsOnlyTheSamePlot() throws Exception {
        // The second delete, on (0, 0), re-arms for that plot instead of confirming (1, 0). The
        // third, back on (1, 0), re-arms again, so (0, 0) keeps its owner.
        has(run.after("@Alice /plot delete", 2), "This gives up plot (0,0)");
        has(run.after("@Alice /plot delete", 3), "This gives up plot (1,0)");
        assertEquals("Alice", home().get("ownerName").getAsString());
    }

    @Test
    @DisplayName("C10/C15/C16/C17 a merge shares bans and settings; unmerge needs a merge")
    void mergeGroup() {
        // The first unmerge comes before any merge. The ban and weather lines are typed while (0,
        // 0) and (1, 0) are merged, so they apply to the group.
        has(run.after("@Alice /plot unmerge"), "This plot isn't merged.");
        has(run.after("@Alice /plot ban Bob"), "Bob is banned from the whole merge.");
        has(run.after("@Alice /plot weather rain"), "Weather set to rain (whole merge).");
    }

    @Test
    @DisplayName("C15/C20 a non-OP needs a permit; a merge without a neighbour keeps it")
    void permits() {
        // Bob's first merge is refused for lack of a permit. After Alice runs /plot give Bob
        // merge, his second merge finds no neighbour, and inv shows the permit still held.
        has(run.after("@Bob /plot merge"), "You need a Merge Permit to merge");
        has(run.after("@Bob /plot merge", 2), "No adjacent plot of yours to merge with. Claim a neighbour first.");
        has(run.after("@Bob inv"), "FenmenexPlotWorld_MergePermit x1");
        has(run.after("@Bob /plot style wall Rock_Stone_Brick_Wall"), "You need a Style Permit");
    }

    @Test
    @DisplayName("C17/C18/C19 off, bare hours, aliases, unknown names; any other word turns a permission off")
    void settingRules() throws Exception {
        // Off hands weather back to the world, a bare hour from 0 to 23 is accepted, and kill is
        // stored as pubDamageEntities.
        has(run.after("@Alice /plot weather off"), "Weather now follows the world.");
        has(run.after("@Alice /plot time 7"), "Time set to 7.");
        has(run.after("@Alice /plot public kill on"), "Public damage entities: ON.");
        assertTrue(home().get("pubDamageEntities").getAsBoolean());
        has(run.after("@Alice /plot weather purple"), "Unknown weather 'purple'. Options: sunny, cloudy,");
        // 24 lies outside 0-23 and fly is no permission. Interact maybe still turns the permission
        // off.
        has(run.after("@Alice /plot time 24"), "Unknown time '24'. Options: midnight,", "0-23, off.");
        has(run.after("@Alice /plot public fly on"), "Unknown permission 'fly'. Use build|break|interact|entities|drop.");
        has(run.after("@Alice /plot public interact maybe"), "Public interact: OFF.");
    }

    @Test
    @DisplayName("C20 refusals: part, unknown style, style already set (any case)")
    void styleRefusals() {
        // Only wall and under are accepted parts. Names match regardless of case, so the
        // lower-case name equals the style just set.
        has(run.after("@Alice /plot style roof x"), "First argument must be 'wall' or 'under'.");
        has(run.after("@Alice /plot style wall Nonsense"), "Unknown style 'Nonsense'. Pick one from the menu (/plot).");
        has(run.after("@Alice /plot style wall rock_stone_brick_wall"), "Wall style is already Rock Stone Brick Wall.");
    }

    @Test
    @DisplayName("C23/C24/C25 OP-only, no copies yet, copy number out of range")
    void backupRefusals() {
        // Bob is not an OP, so all three copy commands are refused.
        for (String line : new String[]{"@Bob /plot backup", "@Bob /plot backups", "@Bob /plot restore 1"})
            has(run.after(line), "This is an OP-only command.");
        // This backups call comes after the clear but before the manual backup, so no copy exists
        // yet.
        has(run.after("@Alice /plot backups"), "No saved copies of plot (0,0).");
        // Only one copy exists when restore 2 is typed, so the allowed range is 1 to 1.
        has(run.after("@Alice /plot restore 2"), "Pick a copy number between 1 and 1 (see /plot backups).");
    }
}
