/*
 * Tries each protected action in one scripted session: first as the stranger Bob on Alice's
 * claimed plot, then under trust, the public flags, roads and an unclaimed plot. Afterwards it
 * checks the transcript, the saved creature homes and the entity list. Every session test reads
 * the shared transcript, so the script order decides what each one sees; run.after(line, 2) reads
 * a line that is repeated later in the script. The separate canMoveBlock test builds its own
 * plugin in-process from a plots.json it writes by hand.
 */
package de.fenmenex.plotworld;

import static de.fenmenex.plotworld.ServerRun.DATA;
import static de.fenmenex.plotworld.ServerRun.edit;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.server.core.plugin.JavaPluginInit;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The protection systems and guards (jobs S1-S13). Alice (OP) owns plot (0,0), Bob is a stranger
 * there, Carol gets trusted later; the config switches the Plot Deed recipe off. Entity 3 is the
 * sheep on Alice's plot (entities 0-2 are the players).
 */
class ProtectionTest {

    /**
     * Server folder; its data folder holds creature-homes.json, which the confinement test reads.
     */
    static Path dir;
    static ServerRun.Transcript run;

    @BeforeAll
    static void session() throws Exception {
        dir = ServerRun.plotWorld();
        // The replacement keeps plotSize at 42 and puts claimRecipeEnabled right after it in the
        // config JSON.
        edit(dir, "\"plotSize\": 42", "\"plotSize\": 42, \"claimRecipeEnabled\": false");
        // Bob stands at 12 66 12 inside Alice's (0,0) while his actions are refused. Later lines
        // turn on trust and public flags and move players onto the road at x 45, onto the
        // unclaimed (1,0) at x 60 and near Alice's wall at x 41. The script ends by firing two
        // projectiles and waiting before it lists entities.
        run = ServerRun.run(dir, "@Alice join", "op Alice", "@Alice /plotworld", "worlds",
                "@Alice goto 10 66 10", "@Alice /plot claim",
                "@Bob join", "@Bob /plotworld", "@Carol join", "@Carol /plotworld", "@Bob goto 12 66 12",
                "@Bob damage 10 64 10", "@Alice damage 10 64 10",
                "@Bob break 10 64 10", "block plotworld 10 64 10",
                "@Bob place 10 65 10 Rock_Stone", "@Bob use 10 64 10",
                "npc Sheep 20 65 20", "@Bob hit 3",
                "@Bob hold Rock_Stone", "@Bob drop Rock_Stone",
                "@Bob hold Ingredient_Life_Essence_Greater 8",
                "@Bob craft FenmenexPlotWorld_Deed", "@Bob craft FenmenexPlotWorld_MergePermit",
                "@Bob shoot", "@Bob spawnnpc 20 64 20 Sheep",
                "@Bob hold Container_Bucket", "@Bob pour 10 64 10",
                "fluid plotworld 12 65 14 Fluid_Water", "@Bob look 12 65 14", "@Bob scoop",
                // rules: trusted, public flags, OP on roads and unclaimed plots
                "@Alice /plot trust Carol", "@Carol goto 14 66 14", "@Carol place 11 65 11 Rock_Stone",
                "@Alice /plot public interact on", "@Bob use 10 64 10",
                "@Alice /plot public entities on", "@Bob hit 3",
                "@Alice break 45 64 20", "@Alice place 60 65 10 Rock_Stone", "@Bob place 60 65 11 Rock_Stone",
                // rules: shooting, spawning and pouring
                "@Bob goto 60 66 12", "@Bob shoot",
                "@Alice goto 45 66 20", "@Alice shoot",
                "@Alice goto 38 66 20", "@Alice hold Container_Bucket", "@Alice pour 41 65 20",
                "@Alice spawnnpc 30 64 30 Sheep",
                "@Bob goto 45 66 30", "@Bob hold Rock_Stone", "@Bob drop Rock_Stone",
                // projectiles and creatures
                "projectile 20 66 20 20 0 0", "projectile 45 66 5 0 0 20",
                "npc FenmenexPets_Pet 45 65 60",
                "wait 2", "entities");
    }

    private static String out(String line) {
        return run.after(line);
    }

    @Test
    void s1_blockDamageGuard() {
        // The same block is damaged by Bob and then by Alice: the guard cancels the stranger and
        // lets the owner through.
        assertTrue(out("@Bob damage 10 64 10").contains("Bob's damage at 10 64 10 was cancelled"), run.text);
        assertTrue(out("@Alice damage 10 64 10").contains("Alice damaged Soil_Grass"), run.text);
    }

    @Test
    void s2_blockBreakGuard() {
        assertTrue(out("@Bob break 10 64 10").contains("[to Bob] You can't break here."), run.text);
        // The block still reads Soil_Grass afterwards, so the cancelled break left it in place.
        assertTrue(out("block plotworld 10 64 10").contains("Soil_Grass"), run.text);
    }

    @Test
    void s3_blockPlaceGuard() {
        String placed = out("@Bob place 10 65 10 Rock_Stone");
        // Both the message to the player and the cancelled event must appear in the output.
        assertTrue(placed.contains("[to Bob] You can't build here.") && placed.contains("was cancelled"), run.text);
    }

    @Test
    void s4_blockUseGuard() {
        assertTrue(out("@Bob use 10 64 10").contains("[to Bob] You can't interact here."), run.text);
    }

    @Test
    void s5_entityDamageGuard() {
        assertTrue(out("@Bob hit 3").contains("Bob's hit on entity 3 was cancelled"), run.text);
    }

    @Test
    void s6_itemDropGuard() {
        assertTrue(out("@Bob drop Rock_Stone").contains("[to Bob] You can't drop items here."), run.text);
    }

    @Test
    void s7_tokenRecipeToggles() {
        // The config edit switches off only the Plot Deed recipe; the Merge Permit still crafts
        // from the same held ingredient.
        assertTrue(out("@Bob craft FenmenexPlotWorld_Deed").contains("craft of FenmenexPlotWorld_Deed was cancelled"), run.text);
        assertTrue(out("@Bob craft FenmenexPlotWorld_MergePermit").contains("Bob crafted 1x FenmenexPlotWorld_MergePermit"), run.text);
    }

    @Test
    void s8_projectileBorderDespawn() {
        // Both checked positions are the start plus twice the velocity: 20 + 2×20 = 60 on x for
        // the first projectile, and 5 + 2×20 = 45 on z for the second. The first crossed Alice's
        // wall at x 41, while the second started and stayed on road x 45.
        String entities = out("entities");
        // the one shot across the road is gone; the one flying along the road stays
        assertFalse(entities.contains("projectile at 60 66 20"), run.text);
        assertTrue(entities.contains("projectile at 45 66 45"), run.text);
    }

    @Test
    void s9_npcConfinementRecordsHomesAndSparesExemptRoles() throws Exception {
        // The sheep placed by 'npc' at 20 65 20 is saved as 20.0,65.0,20.0, and Alice's 'spawnnpc
        // 30 64 30' is saved as 30.5,65.0,30.5: one block up and half a block over on x and z. The
        // trailing comma leaves any further fields unchecked.
        String homes = Files.readString(dir.resolve(DATA + "creature-homes.json"));
        assertTrue(homes.contains("[20.0,65.0,20.0,") && homes.contains("[30.5,65.0,30.5,"), homes);
        // The pet stands on road x 45, yet it is listed with a despawn timer.
        assertTrue(out("entities").contains("npc FenmenexPets_Pet (despawn timer) at 45 65 60"), run.text);
    }

    @Test
    void s10_projectileLaunchAndSpawnGuard() {
        String shot = out("@Bob shoot");
        // Both refusals happen on Alice's plot; Bob's second shot, fired later from the unclaimed
        // (1,0), succeeds.
        assertTrue(shot.contains("[to Bob] You can't shoot or throw here.") && shot.contains("Bob's shoot failed"), run.text);
        assertTrue(out("@Bob spawnnpc 20 64 20 Sheep").contains("[to Bob] You can't spawn creatures here."), run.text);
    }

    @Test
    void s11_fluidPlaceAndScoopGuard() {
        // The water for the scoop is placed directly with 'fluid' at 12 65 14, and Bob looks at it
        // first.
        assertTrue(out("@Bob pour 10 64 10").contains("[to Bob] You can't pour fluids here."), run.text);
        assertTrue(out("@Bob scoop").contains("[to Bob] You can't take fluids here."), run.text);
    }

    @Test
    void s12_worldEventsOffInPlotWorldOnly() {
        String worlds = out("worlds");
        // (?s) lets .* span line breaks, so each pattern finds its world anywhere in the listing;
        // \\d+ accepts any player count.
        assertTrue(worlds.matches("(?s).*plotworld players=\\d+ worldEvents=off.*"), run.text);
        assertTrue(worlds.matches("(?s).*default players=\\d+ worldEvents=on.*"), run.text);
    }

    /** S13 has no caller in the server; it is a public static hook, called here in-process. */
    @Test
    void s13_canMoveBlockHook() throws Exception {
        // A fresh data folder apart from the session, so this test decides exactly which plots
        // exist.
        Path data = ServerRun.folder();
        // Plots (0,0) and (1,0) share owner u and merge group g, which makes the road between them
        // at x 42-48 part of one merged area.
        String plot = "{\"px\":%d,\"pz\":0,\"ownerUuid\":\"u\",\"ownerName\":\"A\",\"mergeGroup\":\"g\"}";
        Files.writeString(data.resolve("plots.json"),
                "{\"0:0\":" + String.format(plot, 0) + ",\"1:0\":" + String.format(plot, 1) + "}");
        FenmenexPlotWorld plugin = new FenmenexPlotWorld(new JavaPluginInit(data));
        // shutdownPlugin sits in finally, so the plugin stops even when an assertion fails.
        plugin.setupPlugin();
        try {
            // From column 10,10 in (0,0): z 60 lies in (0,1), which is outside the group, and z 45
            // is the road toward it, which the merge does not open.
            assertFalse(FenmenexPlotWorld.canMoveBlock("plotworld", 10, 10, 10, 60), "into another plot");
            assertFalse(FenmenexPlotWorld.canMoveBlock("plotworld", 10, 10, 10, 45), "onto a plain road");
            // This is checked between the refused and the allowed moves, so any changedAt set
            // later comes from the allowed ones.
            assertTrue(plugin.store().get(0, 0).changedAt == 0, "refused moves flag nothing");
            // x 60 lies in the merged (1,0), and x 45 on the road between the two merged plots.
            assertTrue(FenmenexPlotWorld.canMoveBlock("plotworld", 10, 10, 60, 10), "across the merge");
            assertTrue(FenmenexPlotWorld.canMoveBlock("plotworld", 10, 10, 45, 10), "into the open gap");
            // Outside plotworld the hook allows the same move it refused there.
            assertTrue(FenmenexPlotWorld.canMoveBlock("default", 10, 10, 10, 45), "other worlds");
            // The allowed moves mark both plots of the group as changed.
            assertTrue(plugin.store().get(0, 0).changedAt > 0 && plugin.store().get(1, 0).changedAt > 0);
        } finally {
            plugin.shutdownPlugin();
        }
    }

    @Test
    void rights_trustedPublicFlagsAndOpLimits() {
        // Carol is trusted by then, and the second '@Bob use' and '@Bob hit 3' come after the
        // public interact and entities flags are turned on.
        assertTrue(out("@Carol place 11 65 11 Rock_Stone").contains("Carol placed Rock_Stone"), run.text);
        assertTrue(run.after("@Bob use 10 64 10", 2).contains("Bob used"), run.text);
        assertTrue(run.after("@Bob hit 3", 2).contains("Bob hit entity 3"), run.text);
        // even an OP can't edit a road; an unclaimed plot is open to OPs only
        assertTrue(out("@Alice break 45 64 20").contains("[to Alice] You can't break here."), run.text);
        // x 60 lies in the unclaimed (1,0): the OP may place there, and Bob may not.
        assertTrue(out("@Alice place 60 65 10 Rock_Stone").contains("Alice placed"), run.text);
        assertTrue(out("@Bob place 60 65 11 Rock_Stone").contains("[to Bob] You can't build here."), run.text);
        // items may be dropped where no plot is
        assertTrue(run.after("@Bob drop Rock_Stone", 2).contains("Bob dropped 1x Rock_Stone"), run.text);
    }

    @Test
    void interactions_unclaimedShotsRoadShotsOwnSpawnsAndFaceShiftedPour() {
        // Bob's second shot is fired from 60 66 12 on the unclaimed (1,0), where shooting is
        // allowed; Alice is refused on road x 45 even though she is an OP.
        assertTrue(run.after("@Bob shoot", 2).contains("Bob shot entity"), run.text);
        assertTrue(out("@Alice shoot").contains("[to Alice] You can't shoot or throw on roads or plot borders."), run.text);
        // 30 64 30 lies inside Alice's own (0,0).
        assertTrue(out("@Alice spawnnpc 30 64 30 Sheep").contains("Alice spawned entity"), run.text);
        // clicking the wall from inside the plot pours into the plot column beside it
        assertTrue(out("@Alice pour 41 65 20").contains("Alice poured Fluid_Water at 40 65 20"), run.text);
    }
}
