/*
 * Runs three sessions once, then checks their transcripts and files. The long run on a copied plot
 * world works through the road workshop and /plotbackup. A restart of that folder shows the
 * workshop keeping its blocks. The third run uses a folder with only a plots.json and no plot
 * world yet. Lines without an @name run at the console. Checks use ServerRun.has, which prints the
 * whole transcript when a part is missing.
 */
package de.fenmenex.plotworld;

import static de.fenmenex.plotworld.ServerRun.has;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The world commands (jobs C28-C39): /plotworld, its setup and road designer, and /plotbackup. */
class WorldCommandsTest {

    private static final String DATA = "mods/Fenmenex_FenmenexPlotWorld";
    private static ServerRun.Transcript run;
    private static ServerRun.Transcript fresh;
    private static ServerRun.Transcript again;
    /**
     * Data folder of the long run, where templates, snapshots and active-roads.json are read back.
     */
    private static Path data;

    @BeforeAll
    static void sessions() throws Exception {
        Path dir = ServerRun.plotWorld();
        data = dir.resolve(DATA);
        // Written before the run, "wide" is the only design listed at first. Its 30-block plot
        // size makes apply refuse it later.
        Files.createDirectories(data.resolve("templates"));
        Files.writeString(data.resolve("templates/wide.json"),
                "{\"name\":\"wide\",\"plotSize\":30,\"roadWidth\":7,\"maxHeight\":16,\"cells\":[]}");
        // The order carries the checks. The first /plotbackup list runs before any copy exists,
        // and "roads save early" before the workshop loads. Two bricks go into the workshop before
        // the save. After the copy, Alice places stone at 10 65 10 and gives the plot to Bob. So
        // restore 2 is out of range, restore 1 is refused for the new owner, and only the forced
        // restore goes through, removing that stone.
        run = ServerRun.run(dir, "@Alice join", "op Alice", "@Alice /plotworld", "@Bob join",
                "@Alice goto 10 66 10", "@Alice /plot claim", "/plotbackup", "/plotbackup list 0 0",
                "/plotbackup save 3 3", "/plotbackup save 0 0",
                "@Bob /plotworld setup", "@Bob /plotworld roads", "@Bob /plotworld roads list",
                "@Bob /plotbackup list 0 0", "@Alice /plotworld roads list", "@Alice /plotworld roads save early",
                "@Alice /plotworld roads edit", "wait 70", "@Alice where",
                "column plotworld_workshop 45 21", "column plotworld_workshop -30 -30", "@Alice /plotworld roads help",
                "@Alice place 45 65 21 Rock_Stone_Brick", "setblock plotworld_workshop 44 66 20 Rock_Stone_Brick",
                "@Alice /plotworld roads save my.road", "@Alice /plotworld roads save !!!",
                "@Alice /plotworld roads list", "@Alice /plotworld roads apply nope",
                "@Alice /plotworld roads apply wide", "@Alice /plotworld roads apply myroad",
                "@Alice /plotworld", "wait 1", "@Alice where",
                "/plotbackup list 0 0", "setblock plotworld 10 65 10 Rock_Stone", "@Alice /plot transfer Bob",
                "/plotbackup restore 0 0 2", "/plotbackup restore 0 0 1", "wait 1",
                "/plotbackup restore 0 0 1 --force=true", "@Alice /plotworld setup", "wait 4",
                "block plotworld 10 65 10", "column plotworld 45 21");
        // Same folder again: reopening the workshop must show the brick placed in the first run.
        again = ServerRun.run(dir, "@Alice join", "op Alice", "@Alice /plotworld roads edit", "wait 70",
                "block plotworld_workshop 45 65 21");

        Path empty = ServerRun.folder();
        Files.createDirectories(empty.resolve(DATA));
        // One claim but no plot world, so the world commands find nothing loaded.
        Files.writeString(empty.resolve(DATA + "/plots.json"), "{\"0:0\":{\"px\":0,\"pz\":0,\"ownerUuid\":\"u-1\","
                + "\"ownerName\":\"Carol\",\"trusted\":[],\"banned\":[]}}");
        // Bob isn't OP and Alice is; she creates the world through the setup page's default slot.
        fresh = ServerRun.run(empty, "@Bob join", "@Bob /plotworld", "/plotbackup save 0 0",
                "@Alice join", "op Alice", "@Alice /plotworld", "@Alice /plotworld roads list",
                "@Alice /plotworld setup", "@Alice click #DefaultSlot[0]", "wait 4", "worlds");
    }

    @Test
    void c28_plotworldTeleportsToPlotZero() {
        has(run, run.after("@Alice /plotworld"), "Entering the plot world...");
        // entered again from the workshop: a move between worlds
        has(run, run.after("@Alice /plotworld", 2), "Entering the plot world...");
        has(run, run.after("@Alice where", 2), "Alice is in plotworld at 21.50 66 21.50");
    }

    @Test
    void c28_c29_beforeTheWorldExists() {
        has(fresh, fresh.after("@Bob /plotworld"), "hasn't been created yet. Ask an admin to set it up.");
        has(fresh, fresh.after("@Alice /plotworld"), "hasn't been created yet. Run /plotworld setup to create it.");
        has(fresh, fresh.after("@Alice /plotworld setup"), "No plot world yet.", "#DefaultSlot.Visible = true");
        has(fresh, fresh.after("@Alice click #DefaultSlot[0]"), "Creating the plot world... ready in a few seconds.");
        has(fresh, fresh.after("worlds"), "[server] plotworld ");
    }

    @Test
    void c29_setupOpensTheSetupMenu() {
        // Alice's only setup command in this run, made once the world exists.
        String page = run.after("@Alice /plotworld setup");
        has(run, page, "[page Alice] PlotSetupPage", "Your plot world ALREADY EXISTS",
                "#ApplyNote1.Visible = true", "#CustomSlot[0].TextSpans = Open the road workshop");
    }

    @Test
    void c30_roadsPrintsUsageToAnyone() {
        has(run, run.after("@Bob /plotworld roads"), "/plotworld roads edit - go to the road workshop",
                "/plotworld roads apply <name> - restyle EVERY road", "/plotworld roads help - show the workshop manual");
    }

    @Test
    void c31_roadsHelpSendsTheManual() {
        has(run, run.after("@Alice /plotworld roads help"), "=== ROAD WORKSHOP ===",
                "up to 16 blocks high", "Save your design with: /plotworld roads save <name>");
    }

    @Test
    void c32_roadsEditOpensTheWorkshop() {
        has(run, run.after("@Alice /plotworld roads edit"), "Opening the road workshop...");
        // The manual arrives during the wait, once the workshop has loaded.
        has(run, run.after("wait 70"), "=== ROAD WORKSHOP ===");
        has(run, run.after("@Alice where"), "Alice is in plotworld_workshop at 45.50 66 21.50");
        // the one road piece under the spawn, the stage around it; a workshop made before keeps its design
        has(run, run.after("column plotworld_workshop 45 21"), "0=Rock_Bedrock 1=Soil_Dirt", "63=Soil_Dirt 64=Rock_Sandstone");
        // A column away from the road piece keeps the stage's bedrock top at 64.
        has(run, run.after("column plotworld_workshop -30 -30"), "63=Soil_Dirt 64=Rock_Bedrock");
        has(again, again.after("block plotworld_workshop 45 65 21"), "Rock_Stone_Brick");
    }

    @Test
    void c33_roadsSaveWritesTheDesign() throws Exception {
        // The dot is dropped from my.road, giving myroad. The 2 blocks are the two bricks placed
        // in the workshop.
        has(run, run.after("@Alice /plotworld roads save my.road"), "Road design 'myroad' saved (2 blocks).",
                "run: /plotworld roads apply myroad");
        String file = Files.readString(data.resolve("templates/myroad.json"));
        // ty 1 and 2 are y 65 and 66 counted from 64, the sandstone top of the workshop road
        // column.
        has(run, file, "\"tx\": 45", "\"ty\": 1", "\"ty\": 2", "Rock_Stone_Brick");
    }

    @Test
    void c34_roadsApplyRestylesTheRoads() throws Exception {
        has(run, run.after("@Alice /plotworld roads apply myroad"), "Road design 'myroad' applied");
        has(run, Files.readString(data.resolve("active-roads.json")), "\"name\": \"myroad\"");
        // x 45 is road in plotworld, and the design's brick now sits at 65 on the sandstone at 64.
        has(run, run.after("column plotworld 45 21"), "64=Rock_Sandstone 65=Rock_Stone_Brick");
    }

    @Test
    void c35_roadsListNamesTheDesigns() {
        has(run, run.after("@Alice /plotworld roads list"), "Saved road designs: wide");
        // The second listing, after the save, adds myroad.
        has(run, run.after("@Alice /plotworld roads list", 2), "Saved road designs: myroad, wide");
        has(fresh, fresh.after("@Alice /plotworld roads list"), "No saved road designs yet");
    }

    @Test
    void roadDesignNamesAndGridAreChecked() {
        has(run, run.after("@Alice /plotworld roads save early"), "The workshop isn't loaded - go there first");
        has(run, run.after("@Alice /plotworld roads save !!!"), "Template names: letters/digits/-/_ only, max 32 chars.");
        has(run, run.after("@Alice /plotworld roads apply nope"), "No template named 'nope'.");
        // Only the plot size differs (30 against 42), and that alone stops apply.
        has(run, run.after("@Alice /plotworld roads apply wide"),
                "Template 'wide' was built for plotSize=30/roadWidth=7, but the config says 42/7.");
    }

    @Test
    void opOnlyCommandsRefusePlayers() {
        for (String line : new String[] {"@Bob /plotworld setup", "@Bob /plotworld roads list", "@Bob /plotbackup list 0 0"}) {
            // Each of Bob's three lines gets the same refusal.
            has(run, run.after(line), "[to Bob] This is an OP-only command.");
        }
    }

    @Test
    void c36_plotbackupPrintsUsage() {
        has(run, run.after("/plotbackup"), "[console] Usage: /plotbackup list <px> <pz> | save <px> <pz> | restore");
    }

    @Test
    void c37_plotbackupListsCopies() {
        has(run, run.after("/plotbackup list 0 0", 2), "Saved copies of plot (0,0), newest first:",
                "1) ", "manual, 1 plot, owner Alice");
    }

    @Test
    void c38_plotbackupSavesACopy() throws Exception {
        has(run, run.after("/plotbackup save 0 0"), "[console] Saving a copy of plot (0,0)...");
        has(run, run.text, "[console] plot (0,0) saved (manual, ");
        has(run, Files.readString(data.resolve("snapshots/p0_0/index.json")), "\"reason\": \"manual\"");
    }

    @Test
    void c39_plotbackupRestoresACopy() {
        // After the transfer only --force=true gets past the owner check.
        has(run, run.after("/plotbackup restore 0 0 1 --force=true"), "[console] Loading copy 1 (");
        has(run, run.text, "[console] Restoring 1 plot(s) for Alice...", "[console] Restored plot (0,0) from ");
        // The stone was placed after the copy was taken, so the restore removes it.
        has(run, run.after("block plotworld 10 65 10"), "[server] Empty");
    }

    @Test
    void backupCommandsCheckTheirArguments() {
        // First listing, before "/plotbackup save 0 0" wrote any copy.
        has(run, run.after("/plotbackup list 0 0"), "No saved copies of plot (0,0).");
        has(run, run.after("/plotbackup save 3 3"), "Plot (3,3) is not claimed.");
        // Only one copy exists at that point, so 2 is out of range.
        has(run, run.after("/plotbackup restore 0 0 2"), "Pick a copy number between 1 and 1.");
        has(run, run.text, "Plot (0,0) now belongs to Bob. Add --force=true to overwrite it.");
        // No plot world is loaded in the empty run, so even a claimed plot can't be copied.
        has(fresh, fresh.after("/plotbackup save 0 0"), "The plot world is not loaded right now.");
    }
}
