/*
 * Checks the rules behind the plugin without a running server: grid classification, config repair,
 * plot caps, the columns a merge opens or frames, snapshot run coding, road template lookup, UI
 * key parsing and escaping, plots.json persistence and two-press delete confirmation. Most tests
 * call static helpers directly. The store and delete tests build real objects on temporary
 * folders, and the delete test reaches the private deleteArmed map by reflection to age its
 * entries.
 */
package de.fenmenex.plotworld;

import static de.fenmenex.plotworld.FenmenexPlotWorld.ColAction.FRAME;
import static de.fenmenex.plotworld.FenmenexPlotWorld.ColAction.LEAVE;
import static de.fenmenex.plotworld.FenmenexPlotWorld.ColAction.OPEN;
import static de.fenmenex.plotworld.FenmenexPlotWorld.ColAction.ROAD;
import static de.fenmenex.plotworld.FenmenexPlotWorld.cell;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.ToIntFunction;

import org.junit.jupiter.api.Test;

/** The rules the world-generation, backup and lifecycle jobs rest on, run in-process. */
class RulesTest {

    @Test
    void plotMath_classifyAtEdgesAndNegativeCoordinates() {
        // x from -50 to 50 along z = 10 with plotSize 42 and roadWidth 7 (period 49)
        int[] xs = {-50, -49, -48, -9, -8, -7, -1, 0, 1, 40, 41, 42, 48, 49, 50};
        // R, W and P are the first letters of the Column names returned. The offset of x is x mod
        // 49, rounded down, so -50 gives 48 (road 42-48), -49 gives 0 (wall), -8 gives 41 (wall)
        // and -1 gives 48 (road); negative coordinates follow the same pattern as positive ones.
        String want = "RWPPWRRWPPWRRWP";
        StringBuilder got = new StringBuilder();
        for (int x : xs) got.append(PlotMath.classify(x, 10, 42, 7).name().charAt(0));
        assertEquals(want, got.toString());
        // z -1 has offset 48, so the column is road even though its x lies inside a plot.
        assertEquals(PlotMath.Column.ROAD, PlotMath.classify(10, -1, 42, 7));
        assertEquals(PlotMath.Column.WALL, PlotMath.classify(10, 41, 42, 7));
        // Plot indices round down: -1 falls in plot -1, and -50 falls in plot -2 because -50 =
        // -2×49 + 48.
        assertEquals(-1, PlotMath.plotX(-1, 42, 7));
        assertEquals(-2, PlotMath.plotZ(-50, 42, 7));
        // no roads: neighbouring plots' walls touch
        assertEquals(PlotMath.Column.WALL, PlotMath.classify(42, 10, 42, 0));
    }

    @Test
    void plotConfig_applyDefaultsRepairsAndKeeps() {
        PlotConfig c = new PlotConfig();
        c.worldKey = " ";
        c.workshopWorldKey = "plotworld";      // equals the repaired world name
        c.plotSize = 0;
        c.roadWidth = 0;                       // kept: plots may touch
        c.floorHeight = -3;
        c.environment = "";                    // only null is replaced
        c.maxPlotsPerPlayer = -1;              // unlimited, kept
        c.snapshotIntervalHours = 0;           // off, kept
        c.snapshotKeep = 0;
        c.templateMaxHeight = 100;
        c.confineIntervalMs = 10;
        c.confineMode = " OFF ";
        c.plotLimitMode = " Permissions ";
        c.wallStyles = List.of();
        c.applyDefaults();
        // The blank worldKey becomes plotworld; the workshop key then equals it, so it is moved to
        // plotworld_workshop.
        assertEquals("plotworld", c.worldKey);
        assertEquals("plotworld_workshop", c.workshopWorldKey);
        // plotSize 0 and floorHeight -3 are replaced by 42 and 64.
        assertEquals(List.of(42, 0, 64), List.of(c.plotSize, c.roadWidth, c.floorHeight));
        assertEquals("", c.environment);
        // snapshotKeep 0 becomes 12, templateMaxHeight 100 comes back as 64, and confineIntervalMs
        // 10 comes back as 33.
        assertEquals(List.of(-1, 0, 12, 64, 33), List.of(c.maxPlotsPerPlayer, c.snapshotIntervalHours,
                c.snapshotKeep, c.templateMaxHeight, c.confineIntervalMs));
        // These values show that case and surrounding spaces are ignored: ' OFF ' becomes off, and
        // ' Permissions ' is taken as rank.
        assertEquals("off", c.confineMode);
        assertEquals("rank", c.plotLimitMode);
        // The empty wallStyles list is refilled with the defaults.
        assertEquals(PlotConfig.defaultWallStyles(), c.wallStyles);

        PlotConfig d = new PlotConfig();
        d.roadWidth = -1;
        d.maxPlotsPerPlayer = 0;
        d.snapshotIntervalHours = -2;
        d.templateMaxHeight = 0;
        d.confineMode = "sometimes";
        d.plotLimitMode = "ranked";
        d.applyDefaults();
        // Negative roadWidth, a zero cap and a negative snapshot interval fall back to 7, 9 and 6,
        // and templateMaxHeight 0 becomes 16.
        assertEquals(List.of(7, 9, 6, 16), List.of(d.roadWidth, d.maxPlotsPerPlayer, d.snapshotIntervalHours, d.templateMaxHeight));
        // Mode words that are not recognised fall back: 'sometimes' to active and 'ranked' to
        // fixed.
        assertEquals("active", d.confineMode);
        assertEquals("fixed", d.plotLimitMode);
    }

    @Test
    void plotConfig_legacyTokenAndRecipeFields() {
        PlotConfig c = new Gson().fromJson("{\"mergeRequiresToken\": true, \"requireToken\": false,"
                + " \"recipeEnabled\": false}", PlotConfig.class);
        c.applyDefaults();
        assertFalse(c.claimRequiresToken);    // filled from the legacy field
        assertTrue(c.mergeRequiresToken);     // an explicit value wins
        // recipeEnabled false turns off both the claim and the merge recipe.
        assertFalse(c.claimRecipeEnabled);
        assertFalse(c.mergeRecipeEnabled);
        PlotConfig none = new Gson().fromJson("{}", PlotConfig.class);
        none.applyDefaults();
        assertTrue(none.claimRequiresToken);  // neither set: required
    }

    @Test
    void resolvePlotCap_fixedAndRankModes() {
        Set<String> held = Set.of("fenmenex.plots.max.3", "fenmenex.plots.max.10", "fenmenex.plots.max.201");
        // Fixed mode returns the flat value whatever nodes are held.
        assertEquals(9, FenmenexPlotWorld.resolvePlotCap("fixed", 9, held::contains));
        // A null mode also gives the flat value, even when every node is held.
        assertEquals(9, FenmenexPlotWorld.resolvePlotCap(null, 9, n -> true));
        // Rank mode takes the highest numbered node held that is at most 200: of 3, 10 and 201
        // that is 10.
        assertEquals(10, FenmenexPlotWorld.resolvePlotCap("rank", 9, held::contains));
        // 'Perm' also counts as rank mode, and the node's 2 wins even though it is below the flat
        // 9.
        assertEquals(2, FenmenexPlotWorld.resolvePlotCap("Perm", 9, "fenmenex.plots.max.2"::equals));
        // The unlimited node maps to -1.
        assertEquals(-1, FenmenexPlotWorld.resolvePlotCap("rank", 9, "fenmenex.plots.max.unlimited"::equals));
        // no node, or only one above 200: the flat value
        assertEquals(9, FenmenexPlotWorld.resolvePlotCap("rank", 9, "fenmenex.plots.max.201"::equals));
    }

    /**
     * Shorthand for columnAction on the 42/7 grid.
     */
    static FenmenexPlotWorld.ColAction at(int x, int z, Set<Long> group) {
        return FenmenexPlotWorld.columnAction(x, z, group, 42, 7);
    }

    @Test
    void columnActionAndWasOpenBefore_forAMerge() {
        // cell turns plot coordinates into the Long keys that a merge group is made of.
        Set<Long> pair = Set.of(cell(0, 0), cell(1, 0));
        // For the merged pair (0,0) and (1,0): 10,10 is inside a plot (LEAVE), 41,10 is the shared
        // wall and 45,10 the road between (OPEN), and 0,10, 41,0 and 45,0 lie on the group's outer
        // edge (FRAME). 45,45 is the crossing beyond the pair on z, and 100,10 lies in (2,0)
        // outside the group; both are LEAVE.
        assertEquals(List.of(LEAVE, OPEN, FRAME, FRAME, OPEN, FRAME, LEAVE, LEAVE),
                List.of(at(10, 10, pair), at(41, 10, pair), at(0, 10, pair), at(41, 0, pair),
                        at(45, 10, pair), at(45, 0, pair), at(45, 45, pair), at(100, 10, pair)));
        Set<Long> square = Set.of(cell(0, 0), cell(1, 0), cell(0, 1), cell(1, 1));
        // With all four plots of a square merged, the crossing 45,45 and the walls around it open
        // as well.
        assertEquals(List.of(OPEN, OPEN, OPEN), List.of(at(45, 45, square), at(41, 41, square), at(45, 41, square)));
        Set<Long> three = Set.of(cell(0, 0), cell(1, 0), cell(0, 1));
        // With only three of the four plots, the crossing 45,45 stays ROAD and the inner corner
        // 41,41 becomes FRAME.
        assertEquals(List.of(ROAD, FRAME), List.of(at(45, 45, three), at(41, 41, three)));
        // the same rules below zero: the road between (-1,-1) and (0,-1)
        assertEquals(OPEN, at(-3, -10, Set.of(cell(-1, -1), cell(0, -1))));

        // A null list of earlier groups means nothing was open before.
        assertFalse(FenmenexPlotWorld.wasOpenBefore(45, 10, null, 42, 7));
        List<Set<Long>> before = List.of(Set.of(cell(5, 5)), pair);
        // 45,10 was OPEN under the earlier pair, so it counts; 45,0 was only FRAME, so it does
        // not; the unrelated group at (5,5) affects neither.
        assertTrue(FenmenexPlotWorld.wasOpenBefore(45, 10, before, 42, 7));
        assertFalse(FenmenexPlotWorld.wasOpenBefore(45, 0, before, 42, 7));
    }

    @Test
    void snapshotRuns_encodeThenExpand() {
        int[] slots = {3, 3, 0, 5, 5, -1, -1, 0, 0};
        int[] rots = {1, 1, 0, 2, 3, 0, 9, 0, 0};
        int[] runs = PlotSnapshot.rle(slots, rots);
        // a run breaks on a new block or rotation; filler keeps no rotation; trailing air is dropped
        assertArrayEquals(new int[]{2, 3, 1, 1, 0, 0, 1, 5, 2, 1, 5, 3, 2, -1, 0}, runs);
        int[] s = new int[9];
        int[] r = new int[9];
        // The targets start full of 7, so the asserts prove that expand writes every position,
        // including the two tail slots the runs left out, which come back as 0.
        Arrays.fill(s, 7);
        Arrays.fill(r, 7);
        PlotSnapshot.expand(runs, s, r);
        assertArrayEquals(slots, s);
        // Rotations come back as given, except the 9 on the filler slot, which encoding dropped.
        assertArrayEquals(new int[]{1, 1, 0, 2, 3, 0, 0, 0, 0}, r);
        // A column of nothing but 0 slots encodes to no runs at all.
        assertEquals(0, PlotSnapshot.rle(new int[4], new int[4]).length);
    }

    @Test
    void roadTemplate_resolve() {
        PlotRoadTemplate t = new PlotRoadTemplate();
        t.plotSize = 42;
        t.roadWidth = 7;
        t.maxHeight = 3;
        // Cells are built as x, y, z, but Resolved.id, rot and name take x, z, y, so this cell is
        // read back as id(45, 21, 0).
        t.cells.add(new PlotRoadTemplate.Cell(45, 0, 21, "A", 0));
        t.cells.add(new PlotRoadTemplate.Cell(45, 2, 21, "B", 2));
        t.cells.add(new PlotRoadTemplate.Cell(45, 5, 21, "C", 0));        // above maxHeight
        t.cells.add(new PlotRoadTemplate.Cell(60, 1, 0, "A", 0));         // outside the 49-block tile
        t.cells.add(new PlotRoadTemplate.Cell(44, 1, 21, "Unknown", 0));  // no block id
        t.cells.add(null);
        // Maps the three known names to block ids and every other name to -1.
        ToIntFunction<String> known = n -> Map.of("A", 1, "B", 2, "C", 3).getOrDefault(n, -1);
        // The template was recorded for plotSize 42, so asking for size 40 gives null.
        assertNull(t.resolve(40, 7, known));
        PlotRoadTemplate.Resolved r = t.resolve(42, 7, known);
        // maxH keeps the template's maxHeight of 3.
        assertEquals(3, r.maxH);
        assertEquals(1, r.id(45, 21, 0));
        assertEquals(List.of(2, 2, "B"), List.of(r.id(45, 21, 2), r.rot(45, 21, 2), r.name(45, 21, 2)));
        // y 3 is at maxH and gives no block. x 11 is where 60 would land if it were folded into
        // the 49-wide tile (60 - 49), so this shows an out-of-tile cell is dropped rather than
        // wrapped. The Unknown cell at 44 has no id.
        assertEquals(List.of(-1, -1, -1), List.of(r.id(45, 21, 3), r.id(11, 0, 1), r.id(44, 21, 1)));
        t.cells = null;
        // A template with no cell list still resolves, with height 0.
        assertEquals(0, t.resolve(42, 7, known).maxH);
    }

    @Test
    void pageUtil_parseKeyAndEscapeUI() {
        // Keys are x:z; spaces around the parts are allowed and parts after the second are
        // ignored, while a single number, a non-number or null gives null.
        assertArrayEquals(new int[]{3, -2}, PlotPageUtil.parseKey("3:-2"));
        assertArrayEquals(new int[]{3, 4}, PlotPageUtil.parseKey(" 3 : 4 "));
        assertArrayEquals(new int[]{1, 2}, PlotPageUtil.parseKey("1:2:3"));
        assertNull(PlotPageUtil.parseKey("3"));
        assertNull(PlotPageUtil.parseKey("a:1"));
        assertNull(PlotPageUtil.parseKey(null));
        assertEquals("", PlotPageUtil.escapeUI(null));
        // The double quotes and the backslash each gain a leading backslash.
        assertEquals("say \\\"hi\\\" C:\\\\x", PlotPageUtil.escapeUI("say \"hi\" C:\\x"));
    }

    @Test
    void plotsJson_roundTrip() throws Exception {
        Path dir = Files.createTempDirectory("plots");
        PlotStore store = new PlotStore(dir.resolve("plots.json"));
        PlotData a = new PlotData(-3, 2, "u1", "Ann", 20);
        a.trusted.add(new PlotData.Entry("u2", "Bo"));
        a.mergeGroup = "g";
        a.pubBuild = true;
        a.weather = "Zone1_Rain";
        a.weatherIndex = 5;
        a.timeHour = 12;
        a.hasSpawn = true;
        a.spawnYaw = 1.5f;
        PlotData b = new PlotData(-2, 2, "u1", "Ann", 10);
        b.mergeGroup = "g";
        store.put(a);
        store.put(b);
        store.put(new PlotData(0, 0, "u3", "Cy", 5));
        store.save();
        // save leaves no .tmp file behind in the folder.
        assertFalse(Files.exists(dir.resolve("plots.json.tmp")));

        PlotStore back = new PlotStore(dir.resolve("plots.json"));
        back.load();
        PlotData a2 = back.get(-3, 2);
        assertEquals("Bo", a2.trusted.get(0).name);
        // weatherIndex was set to 5 but reads back as 0, so it is not carried through save and
        // load; the other fields survive unchanged.
        assertEquals(List.of("g", true, "Zone1_Rain", 0, 12, true, 1.5f),
                List.of(a2.mergeGroup, a2.pubBuild, a2.weather, a2.weatherIndex, a2.timeHour, a2.hasSpawn, a2.spawnYaw));
        // ownedBy lists u1's two plots in the order -2:2, then -3:2.
        assertEquals(List.of("-2:2", "-3:2"), back.ownedBy("u1").stream().map(PlotData::key).toList());
        // mergeGroup returns every plot that shares the group, and a plot without one counts as a
        // group of one.
        assertEquals(2, back.mergeGroup(a2).size());
        assertEquals(1, back.mergeGroup(back.get(0, 0)).size());

        // null lists are repaired; an unreadable file leaves the store empty...
        Files.writeString(dir.resolve("plots.json"), "{\"1:1\": {\"px\": 1, \"pz\": 1, \"trusted\": null, \"weather\": null}}");
        back.load();
        // The null trusted list loads as empty, and the null weather loads as an empty string.
        assertEquals(List.of(0, ""), List.of(back.get(1, 1).trusted.size(), back.get(1, 1).weather));
        Files.writeString(dir.resolve("plots.json"), "{\"1:1\": ");
        back.load();
        // The truncated file loads as no plots at all.
        assertTrue(back.all().isEmpty());
        // ...and is kept beside it, so the next save does not lose its plots
        back.save();
        // The kept copy matches the broken text exactly.
        assertEquals("{\"1:1\": ", Files.readString(dir.resolve("plots.json.unreadable")));
    }

    @Test
    @SuppressWarnings("unchecked")
    void confirmDelete_within30Seconds() throws Exception {
        FenmenexPlotWorld plugin = new FenmenexPlotWorld(new JavaPluginInit(Files.createTempDirectory("del")));
        UUID u = UUID.randomUUID();
        // A first press for a user and key only arms and returns false; a second matching press
        // confirms.
        assertFalse(plugin.confirmDelete(u, "0:0"));
        assertTrue(plugin.confirmDelete(u, "0:0"));
        assertFalse(plugin.confirmDelete(u, "0:0"));   // a third press arms again
        assertFalse(plugin.confirmDelete(u, "1:0"));   // another plot re-arms...
        assertFalse(plugin.confirmDelete(u, "0:0"));   // ...so the first no longer confirms
        // Arming is kept per user, so another user's first press only arms.
        assertFalse(plugin.confirmDelete(UUID.randomUUID(), "0:0"));

        // The private map holds, per user, the armed key and the time it was armed in
        // milliseconds; writing to it directly ages the arm without waiting.
        Field f = FenmenexPlotWorld.class.getDeclaredField("deleteArmed");
        f.setAccessible(true);
        Map<UUID, Object[]> armed = (Map<UUID, Object[]>) f.get(plugin);
        armed.put(u, new Object[]{"0:0", System.currentTimeMillis() - 31_000L});
        // Armed 31 seconds ago is past the 30-second window, so this press does not confirm.
        assertFalse(plugin.confirmDelete(u, "0:0"));
        armed.put(u, new Object[]{"0:0", System.currentTimeMillis() - 29_000L});
        // Armed 29 seconds ago is still inside the window, so this press confirms.
        assertTrue(plugin.confirmDelete(u, "0:0"));
    }
}
