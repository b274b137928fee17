package de.fenmenex.plotworld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** World generation and road templates (jobs W1-W7), in one session on a fresh plot world. */
class WorldGenTest {

    static Path dir;
    static ServerRun.Transcript run;

    @BeforeAll
    static void session() throws Exception {
        dir = ServerRun.plotWorld();
        run = ServerRun.run(dir, "@Alice join", "op Alice", "@Alice /plotworld",
                "column plotworld 1000 1000", "column plotworld -1 -50", "column plotworld -49 -8",
                "@Alice goto 10 66 10", "@Alice /plot claim", "@Alice goto 60 66 10", "@Alice /plot claim", "wait 2",
                "block plotworld 41 65 0", "block plotworld 37 65 0", "block plotworld 36 65 0",
                "@Alice /plot merge", "wait 3",
                "block plotworld 41 65 10", "block plotworld 41 64 10", "block plotworld 45 64 10",
                "block plotworld 45 65 0", "block plotworld 45 64 45", "block plotworld 41 65 0",
                "@Alice /plot style wall Rock_Stone_Brick_Wall", "@Alice /plot style under Rock_Marble", "wait 2",
                "block plotworld 20 65 41", "block plotworld 0 65 20", "block plotworld 20 30 41",
                "@Alice /plotworld roads edit", "wait 1", "@Alice where",
                "block plotworld_workshop 98 64 70", "block plotworld_workshop 98 65 70",
                "block plotworld_workshop 98 30 70",
                "setblock plotworld_workshop 45 65 21 Rock_Marble_Brick",
                "setblock plotworld_workshop 44 64 21 Soil_Grass",
                "setblock plotworld_workshop 10 65 10 Rock_Marble_Brick",
                "@Alice /plotworld roads save main", "@Alice /plotworld roads list",
                "@Alice /plotworld roads apply main",
                "block plotworld 1025 65 1001", "block plotworld 1024 64 1001", "block plotworld 1010 65 1001");
    }

    static String block(String at, int n) {
        return run.after("block " + at, n).replace("[server] ", "");
    }

    static String block(String at) {
        return block(at, 1);
    }

    @Test
    void w1_gridGenerator() {
        assertTrue(run.after("@Alice /plotworld").contains("Installed plot-grid generator on world plotworld"), run.text);
        // far-off plot interior: bedrock, filling, floor, nothing above
        String plot = run.after("column plotworld 1000 1000");
        assertTrue(plot.startsWith("[server] column 1000 1000: 0=Rock_Bedrock 1=Soil_Dirt "), plot);
        assertTrue(plot.endsWith("63=Soil_Dirt 64=Soil_Grass"), plot);
        // negative side: road at local 48, wall ring at local 0 with the under-boundary below it
        assertTrue(run.after("column plotworld -1 -50").endsWith("63=Soil_Dirt 64=Rock_Sandstone"), run.text);
        String wall = run.after("column plotworld -49 -8");
        assertTrue(wall.contains(" 1=Rock_Stone ") && wall.endsWith("64=Rock_Stone 65=Rock_Stone"), wall);
    }

    @Test
    void w2_worldCreatedOnDisk() throws Exception {
        assertTrue(run.after("@Alice /plotworld roads edit").contains("Created world on disk: plotworld_workshop"), run.text);
        String cfg = Files.readString(dir.resolve("universe/worlds/plotworld_workshop/config.json"));
        assertTrue(cfg.contains("\"IsSpawningNPC\": false") && cfg.contains("\"DeleteOnRemove\": false")
                && cfg.contains("\"GameMode\": \"Adventure\"") && cfg.contains("\"$binary\""), cfg);
    }

    @Test
    void w3_roadWorkshop() {
        assertTrue(run.after("@Alice where").contains("Alice is in plotworld_workshop at 45.50 66 21.50"), run.text);
        // a wall column of another cell: flat stage, no wall, no under-boundary
        assertEquals("Rock_Bedrock", block("plotworld_workshop 98 64 70"));
        assertEquals("Empty", block("plotworld_workshop 98 65 70"));
        assertEquals("Soil_Dirt", block("plotworld_workshop 98 30 70"));
    }

    @Test
    void w4_roadTemplates() throws Exception {
        // the road cell at level 1 and the swapped surface are kept; the plot column is not
        assertTrue(run.after("@Alice /plotworld roads save main").contains("Road design 'main' saved (2 blocks)."), run.text);
        assertTrue(run.after("@Alice /plotworld roads list").contains("Saved road designs: main"), run.text);
        assertTrue(run.after("@Alice /plotworld roads apply main").contains("Road design 'main' applied"), run.text);
        Path data = dir.resolve("mods/Fenmenex_FenmenexPlotWorld");
        assertTrue(Files.readString(data.resolve("active-roads.json")).contains("Rock_Marble_Brick"));
        assertTrue(Files.exists(data.resolve("templates/main.json")));
        // a chunk made after the apply carries the design on every road tile (1025 = 45 + 20 * 49)
        assertEquals("Rock_Marble_Brick", block("plotworld 1025 65 1001"));
        assertEquals("Soil_Grass", block("plotworld 1024 64 1001"));
        assertEquals("Empty", block("plotworld 1010 65 1001"));
    }

    @Test
    void w5_ownerLabels() {
        // "ALICE" from the max-X corner of the min-Z wall row toward -X, then plain wall
        assertEquals("FenmenexLetter_A", block("plotworld 41 65 0"));
        assertEquals("FenmenexLetter_E", block("plotworld 37 65 0"));
        assertEquals("Rock_Stone", block("plotworld 36 65 0"));
        // merged with (1,0): only the group's carrier, the eastmost plot of the min-Z row, keeps one
        assertEquals("Rock_Stone", block("plotworld 41 65 0", 2));
    }

    @Test
    void w6_mergeGeometry() {
        assertTrue(run.after("@Alice /plot merge").contains("Merged with 1 adjacent plot(s)"), run.text);
        assertEquals("Empty", block("plotworld 41 65 10"));        // shared wall opened
        assertEquals("Soil_Grass", block("plotworld 41 64 10"));
        assertEquals("Soil_Grass", block("plotworld 45 64 10"));   // road between them is floor now
        assertEquals("Rock_Stone", block("plotworld 45 65 0"));    // outer edge of that road is framed
        assertEquals("Rock_Sandstone", block("plotworld 45 64 45")); // crossing of two members stays road
    }

    @Test
    void w7_wallAndUnderStyles() {
        assertEquals("Rock_Stone_Brick_Wall", block("plotworld 20 65 41"));
        assertEquals("Rock_Stone_Brick_Wall@1", block("plotworld 0 65 20")); // connected wall turned along X
        assertEquals("Rock_Marble", block("plotworld 20 30 41"));
    }
}
