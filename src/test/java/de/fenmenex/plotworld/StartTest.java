/*
 * Runs one session on a copied plot world and checks claiming, the generated ground, a non-OP
 * claim refusal and break protection. A second session in the same folder then shows the claim
 * read back from plots.json.
 */
package de.fenmenex.plotworld;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The typed session of the start: create, enter, claim, protect, stop, start again. */
class StartTest {

    @Test
    void claimProtectAndRestart() throws Exception {
        Path dir = ServerRun.plotWorld();
        // x 10 lies inside plot (0,0) and x 0 on its edge, where y 65 is stone. Bob walks onto
        // Alice's plot before trying to break her grass at 10 64 10.
        ServerRun.Transcript run = ServerRun.run(dir, "@Alice join", "op Alice", "@Alice /plotworld",
                "@Alice goto 10 66 10", "@Alice /plot claim", "column plotworld 10 10", "column plotworld 0 10",
                "@Bob join", "@Bob /plotworld", "@Bob goto 60 66 10", "@Bob /plot claim",
                "@Bob goto 12 66 12", "@Bob break 10 64 10", "block plotworld 10 64 10");
        assertTrue(run.after("@Alice /plot claim").contains("Plot (0,0) claimed"), run.text);
        assertTrue(run.after("column plotworld 10 10").contains("64=Soil_Grass"), run.text);
        assertTrue(run.after("column plotworld 0 10").contains("65=Rock_Stone"), run.text);
        assertTrue(run.after("@Bob /plot claim").contains("You need a Plot Deed"), run.text);
        assertTrue(run.after("@Bob break 10 64 10").contains("You can't break here."), run.text);
        assertTrue(run.after("block plotworld 10 64 10").contains("Soil_Grass"), run.text);
        assertTrue(Files.readString(dir.resolve("mods/Fenmenex_FenmenexPlotWorld/plots.json")).contains("\"0:0\""));

        ServerRun.Transcript again = ServerRun.run(dir, "@Alice join", "@Alice /plot list");
        assertTrue(again.after("@Alice /plot list").contains("1. (0,0)"), again.text);
    }
}
