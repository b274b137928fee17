/*
 * Drives one scripted server session through the /plot commands and then checks its transcript and
 * the saved plots.json. The session runs once in the @BeforeAll method, and every test only reads
 * the shared transcript or the file, so test methods may run in any order. What each expectation
 * sees is set by the script order: later lines meet the claims, trusts, bans, transfers and leaves
 * made by earlier ones. Output is matched by fragments through has(), not by whole lines.
 */
package de.fenmenex.plotworld;

import static de.fenmenex.plotworld.ServerRun.DATA;
import static de.fenmenex.plotworld.ServerRun.edit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

/**
 * The /plot commands that claim, find and share plots (C1-C11, C14, C21, C22, C26, C27), in one
 * session with a plot cap of 1 by rank: Alice is an OP, Bob and Carol are not, Erin may own 2.
 */
class PlotCommandsTest {

    /**
     * Server folder built by ServerRun.plotWorld(); plot() reads plots.json from it after the run.
     */
    static Path dir;
    /**
     * Transcript of the whole scripted session, shared by every test below.
     */
    static ServerRun.Transcript run;

    @BeforeAll
    static void session() throws Exception {
        dir = ServerRun.plotWorld();
        // A cap of 1 is what makes Bob's /plot auto and the transfer to Bob refuse with 'plot
        // limit (1)'.
        edit(dir, "\"maxPlotsPerPlayer\": 9", "\"maxPlotsPerPlayer\": 1");
        // Rank mode lets the fenmenex.plots.max.2 node given to Erin later raise her cap to 2;
        // RulesTest shows fixed mode returns the flat value whatever nodes are held.
        edit(dir, "\"plotLimitMode\": \"fixed\"", "\"plotLimitMode\": \"rank\"");
        // With plotSize 42 and roadWidth 7, a plot plus its road spans 49 blocks, so x 10 is in
        // plot 0, x 45 is on a road and x 60 is in plot 1. Alice is refused on the road at 45 66
        // 10 before claiming (0,0). Bob needs a Plot Deed from Alice before he can claim (1,0),
        // and then hits his cap. Alice moves to (1,1) at 60 66 60 before transferring it to Carol.
        // Bob leaves before Alice visits him, so that visit relies on his saved name.
        run = ServerRun.run(dir, "@Alice join", "op Alice", "@Alice /plotworld", "@Bob join", "@Bob /plotworld",
                "@Carol join", "@Alice /plot", "@Alice /plot help", "@Alice /plot list", "@Alice /plot home",
                "@Alice goto 45 66 10", "@Alice /plot claim", "@Alice /plot info",
                "@Alice goto 10 66 10", "@Alice /plot info", "@Alice /plot claim",
                "@Bob goto 60 66 10", "@Bob /plot claim", "@Bob /plot give Alice", "@Alice /plot give Bob crown",
                "@Alice /plot give Bob", "@Bob inv", "@Bob /plot claim", "@Bob inv", "@Bob /plot auto",
                "@Bob goto 10 66 10", "@Bob /plot claim", "@Bob /plot trust Carol",
                "@Alice /plot auto", "@Alice where", "@Alice /plot list", "@Alice /plot home 3",
                "@Alice /plot home", "@Alice where",
                "@Alice goto 12 66 30", "@Alice /plot setspawn", "@Alice goto 30 66 5", "@Alice /plot home",
                "@Alice where",
                "@Alice /plot trust Dave", "@Alice /plot trust Alice", "@Alice /plot trust Bob",
                "@Alice /plot trust bob", "@Alice /plot info", "@Alice /plot untrust BOB", "@Alice /plot untrust Bob",
                "@Alice /plot trust Bob", "@Alice /plot ban Bob", "@Alice /plot ban Bob", "@Alice /plot ban Alice",
                "@Alice /plot ban Dave", "@Alice /plot info", "@Bob /plot visit Alice",
                "@Alice /plot unban bob", "@Alice /plot unban bob", "@Bob /plot visit alice 2", "@Bob where",
                "@Bob /plot visit Alice 3", "@Bob /plot visit Nobody",
                "@Alice /plot transfer Bob", "@Alice /plot transfer Alice", "@Alice /plot transfer Dave",
                "@Alice goto 60 66 60", "@Alice /plot transfer Carol", "@Alice /plot info",
                "@Bob leave", "@Alice /plot visit bob", "@Alice where",
                "@Carol /plot lettertest", "@Alice goto 10 66 20", "@Alice /plot lettertest",
                "block plotworld 12 66 20", "block plotworld 14 66 20", "block plotworld 13 66 23",
                "@Erin join", "perm Erin fenmenex.plots.max.2", "@Alice /plot give Erin", "@Alice /plot give Erin",
                "@Erin /plot auto", "wait 5", "column default 41 49", "block plotworld 41 65 49", "@Erin /plot auto", "@Erin /plot auto");
    }

    /** The saved plots.json entry of plot {@code key} ("px:pz"), or null. */
    static JsonObject plot(Path dir, String key) throws Exception {
        // Reads and parses the whole file on every call, so each lookup sees what the session last
        // wrote to disk.
        return JsonParser.parseString(Files.readString(dir.resolve(DATA + "plots.json")))
                .getAsJsonObject().getAsJsonObject(key);
    }

    static void has(String text, String... parts) {
        // Each fragment is checked on its own, and the whole slice goes into the failure message
        // so a miss shows everything that was printed.
        for (String part : parts) assertTrue(text.contains(part), "missing <" + part + "> in:\n" + text);
    }

    @Test
    @DisplayName("C1 /plot opens the plot menu")
    void c01_plotMenu() {
        // Nothing is claimed yet at this point in the script, so the menu offers (0, 0); the menu
        // puts a space after the comma, but the chat replies do not.
        has(run.after("@Alice /plot"), "[page Alice] PlotMainPage", "Plot (0, 0) is free - claim it!");
    }

    @Test
    @DisplayName("C27 /plot help lists the sub-commands")
    void c27_plotHelp() {
        String help = run.after("@Alice /plot help");
        // Every line addressed to Alice in the slice is counted, so any header line counts as
        // well; any change to the length of the help text changes the expected 26.
        assertEquals(26, help.lines().filter(l -> l.startsWith("[to Alice] ")).count(), help);
        has(help, "/plot claim - claim the plot you stand on", "/plot backup - (OP) save a copy of this plot now");
    }

    @Test
    @DisplayName("C2 /plot claim claims the plot underfoot, taking a non-OP's Plot Deed")
    void c02_plotClaim() throws Exception {
        // The first '@Alice /plot claim' was made on the road at 45 66 10; the 2 points at the one
        // made at 10 66 10.
        has(run.after("@Alice /plot claim", 2), "Plot (0,0) claimed - build away!");
        // Bob's first claim failed for lack of a deed; this second one comes after Alice gave him
        // one.
        has(run.after("@Bob /plot claim", 2), "Plot (1,0) claimed - build away!");
        // The exact comparison proves the inventory listing is empty after the claim, so the deed
        // was used up; strip() removes surrounding whitespace first.
        assertEquals("[server] Bob has:", run.after("@Bob inv", 2).strip());
        // Key 1:0 is plot x 1, z 0, the cell that holds x 60.
        assertEquals("Bob", plot(dir, "1:0").get("ownerName").getAsString());
    }

    @Test
    @DisplayName("C3 /plot auto claims the next free plot and goes there")
    void c03_plotAuto() throws Exception {
        // Alice already owns (0,0) and Bob owns (1,0) when she asks; 70.50 lies inside plot 1,
        // which covers x and z 49 to 90.
        has(run.after("@Alice /plot auto"), "Claimed plot (1,1) - teleporting you there.");
        has(run.after("@Alice where"), "plotworld at 70.50 66 70.50");
        // This is Erin's first auto, made after she received two deeds; (0,0), (1,0) and (1,1) are
        // all owned by then.
        has(run.after("@Erin /plot auto"), "Claimed plot (0,1) - teleporting you there.");
        // The exact comparison means the column query in the default world prints nothing after
        // its header.
        assertEquals("[server] column 41 49:", run.after("column default 41 49"));
        // 41 65 49 lies on the walls of plot (0,1): x 41 is the last column of plot 0, and z 49 is
        // the first of plot 1.
        assertEquals("[server] FenmenexLetter_E", run.after("block plotworld 41 65 49"));
    }

    @Test
    @DisplayName("C4 /plot home goes to your plot, at its spawn once set")
    void c04_plotHome() {
        // The first '/plot home' ran before Alice owned anything and was refused; this second one
        // runs before any spawn is set.
        has(run.after("@Alice /plot home", 2), "Teleporting to your plot #1 (0,0).");
        // Without a spawn, home puts her at 21.50 66 21.50 inside (0,0); after setspawn, the third
        // 'where' reads 12 66 30 instead.
        has(run.after("@Alice where", 2), "plotworld at 21.50 66 21.50");
    }

    @Test
    @DisplayName("C5 /plot list numbers your plots")
    void c05_plotList() {
        // The two entries arrive as separate messages, so the expected text spans the line break
        // and the next '[to Alice]' prefix.
        has(run.after("@Alice /plot list", 2), "=== Your plots (2) - use /plot home <number> ===",
                "  1. (0,0)\n[to Alice]   2. (1,1)");
    }

    @Test
    @DisplayName("C6 /plot info shows owner, trusted and banned")
    void c06_plotInfo() {
        // The third '/plot info' comes after Bob was trusted and before he is untrusted.
        has(run.after("@Alice /plot info", 3), "=== Plot (0,0) ===", "Owner: Alice", "Trusted: Bob", "Banned: -");
    }

    @Test
    @DisplayName("C7 /plot visit goes to another player's n-th plot")
    void c07_plotVisit() {
        // The lower-case name still finds Alice, and the 2 selects her second plot in list order,
        // (1,1).
        has(run.after("@Bob /plot visit alice 2"), "Visiting Alice's plot #2 (1,1).");
        has(run.after("@Bob where"), "plotworld at 70.50 66 70.50");
    }

    @Test
    @DisplayName("C8 /plot trust lets a player build and tells them")
    void c08_plotTrust() {
        // This reads the first '/plot trust Bob', the one that succeeds; the repeat after the
        // untrust is checked by the ban test.
        has(run.after("@Alice /plot trust Bob"), "[to Alice] Bob can now build here.",
                "[to Bob] Alice trusted you on their plot.");
        has(run.after("@Alice /plot info", 3), "Trusted: Bob");
    }

    @Test
    @DisplayName("C9 /plot untrust removes a trusted name, any case")
    void c09_plotUntrust() {
        // BOB matches the stored 'Bob' entry regardless of case; the second untrust then finds no
        // entry and quotes the name as typed.
        has(run.after("@Alice /plot untrust BOB"), "Bob is no longer trusted.");
        has(run.after("@Alice /plot untrust Bob"), "'Bob' is not trusted here.");
    }

    @Test
    @DisplayName("C10 /plot ban bans a player, drops their trust and keeps them out")
    void c10_plotBan() {
        // The ban follows a second trust of Bob, and the fourth info shows that the ban removed
        // his trust entry.
        has(run.after("@Alice /plot ban Bob"), "Bob is banned from this plot.");
        has(run.after("@Alice /plot info", 4), "Trusted: -", "Banned: Bob");
        // A banned player cannot even visit by name.
        has(run.after("@Bob /plot visit Alice"), "You are banned from that plot.");
    }

    @Test
    @DisplayName("C11 /plot unban lifts a ban")
    void c11_plotUnban() {
        has(run.after("@Alice /plot unban bob"), "Bob is no longer banned.");
        // The second unban finds no entry and quotes 'bob' exactly as typed.
        has(run.after("@Alice /plot unban bob", 2), "'bob' is not banned here.");
    }

    @Test
    @DisplayName("C14 /plot setspawn sets where home drops you")
    void c14_plotSetSpawn() throws Exception {
        has(run.after("@Alice /plot setspawn"), "Spawn point set for plot (0,0). /plot home will now drop you here.");
        // Alice walked to 30 66 5 after setting the spawn, so the third 'where' showing 12 66 30
        // proves that home returned her to the spawn.
        has(run.after("@Alice where", 3), "plotworld at 12 66 30");
        // The spawn flag is also written to the plot's entry in plots.json.
        assertTrue(plot(dir, "0:0").get("hasSpawn").getAsBoolean());
    }

    @Test
    @DisplayName("C21 /plot give hands a token to a player")
    void c21_plotGive() {
        has(run.after("@Alice /plot give Bob"), "[to Alice] Gave a Plot Deed to Bob.", "[to Bob] You received a Plot Deed.");
        // This is the first '@Bob inv', read right after the gift and before his claim uses the
        // deed up.
        has(run.after("@Bob inv"), "FenmenexPlotWorld_Deed x1");
    }

    @Test
    @DisplayName("C22 /plot transfer gives the plot to an online player")
    void c22_plotTransfer() throws Exception {
        // Alice stands at 60 66 60 in (1,1) here; the earlier transfer refusals were made while
        // she stood on (0,0).
        has(run.after("@Alice /plot transfer Carol"), "[to Alice] Transferred this plot to Carol.",
                "[to Carol] You received this plot in the plot world.");
        // The fifth info is read after the transfer, still standing on (1,1).
        has(run.after("@Alice /plot info", 5), "=== Plot (1,1) ===", "Owner: Carol");
        assertEquals("Carol", plot(dir, "1:1").get("ownerName").getAsString());
    }

    @Test
    @DisplayName("C26 /plot lettertest places rotated letter samples beside the OP")
    void c26_plotLetterTest() {
        // Alice stands at 10 66 20, and the three block probes after the command read positions
        // next to her.
        has(run.after("@Alice /plot lettertest"), "Placed 4x Letter A (rotations 0-3");
        assertEquals("[server] FenmenexLetter_A", run.after("block plotworld 12 66 20"));
        // The second sample, two blocks further along x, carries @1, the first rotation after 0 in
        // the 0-3 set.
        assertEquals("[server] FenmenexLetter_A@1", run.after("block plotworld 14 66 20"));
        assertEquals("[server] FenmenexLetter_E", run.after("block plotworld 13 66 23"));
    }

    @Test
    @DisplayName("C2/C3 refusals: road, taken plot, no Plot Deed, plot cap")
    void claimRefusals() {
        // Each refusal here is the first output of its line, except Bob's third claim, made on
        // Alice's (0,0), and Erin's third auto, which reports her cap of 2 from the permission
        // node.
        has(run.after("@Alice /plot claim"), "Stand on a plot (not a road) to claim it.");
        has(run.after("@Bob /plot claim"), "You need a Plot Deed to claim");
        has(run.after("@Bob /plot claim", 3), "This plot is already claimed by Alice.");
        has(run.after("@Bob /plot auto"), "You've reached your plot limit (1).");
        has(run.after("@Erin /plot auto", 3), "You've reached your plot limit (2).");
    }

    @Test
    @DisplayName("plot under feet: road, unclaimed, someone else's")
    void standingChecks() {
        // Alice's first info is on the road at 45 66 10 and her second is on (0,0) before she
        // claims it; Bob tries to trust Carol while he stands on Alice's (0,0).
        has(run.after("@Alice /plot info"), "Stand on a plot (not a road) first.");
        has(run.after("@Alice /plot info", 2), "This plot is not claimed.");
        has(run.after("@Bob /plot trust Carol"), "This isn't your plot (owner: Alice).");
    }

    @Test
    @DisplayName("C4/C5/C7 no plots, numbers out of range, unknown player")
    void listAndNumberChecks() {
        // Alice's first list and home run before she owns anything; 'home 3' is asked while she
        // owns two plots.
        has(run.after("@Alice /plot list"), "You don't own any plots.");
        has(run.after("@Alice /plot home"), "You don't own a plot yet. Use /plot auto.");
        has(run.after("@Alice /plot home 3"), "You have 2 plot(s). Use /plot home 1..2 (see /plot list).");
        // Visit numbers are checked against the owner's plot count, which is 2 for Alice.
        has(run.after("@Bob /plot visit Alice 3"), "Alice has 2 plot(s). Use /plot visit Alice 1..2.");
        has(run.after("@Bob /plot visit Nobody"), "No plots found for 'Nobody'.");
    }

    @Test
    @DisplayName("C7 visit finds an offline player's plots by saved name")
    void visitOfflineOwner() {
        // Bob has left by now, so his plot is found from the owner name saved with it; 70.50 66
        // 21.50 lies in (1,0).
        has(run.after("@Alice /plot visit bob"), "Visiting Bob's plot #1 (1,0).");
        has(run.after("@Alice where", 4), "plotworld at 70.50 66 21.50");
    }

    @Test
    @DisplayName("C8/C10 refusals: offline, owner, already listed")
    void trustAndBanRefusals() {
        // Trust and ban need the target online, and Dave never joins in this script.
        has(run.after("@Alice /plot trust Dave"), "Player 'Dave' must be online to be trusted.");
        has(run.after("@Alice /plot trust Alice"), "Alice owns this plot.");
        // The lower-case 'bob' hits the existing 'Bob' entry, so the duplicate check ignores case.
        has(run.after("@Alice /plot trust bob"), "Bob is already trusted.");
        has(run.after("@Alice /plot ban Bob", 2), "Bob is already banned.");
        has(run.after("@Alice /plot ban Alice"), "You can't ban the owner.");
        has(run.after("@Alice /plot ban Dave"), "Player 'Dave' must be online to ban.");
    }

    @Test
    @DisplayName("C21/C26 OP-only, unknown token")
    void opOnlyAndTokens() {
        has(run.after("@Bob /plot give Alice"), "This is an OP-only command.");
        has(run.after("@Carol /plot lettertest"), "This is an OP-only command.");
        // 'crown' is not one of the three token names that the reply lists.
        has(run.after("@Alice /plot give Bob crown"), "Unknown token 'crown' - use claim, merge or style.");
    }

    @Test
    @DisplayName("C22 refusals: receiver's plot cap, owner already, offline")
    void transferRefusals() {
        // Bob already owns (1,0) under a cap of 1; Carol owns nothing and receives (1,1) later in
        // the script.
        has(run.after("@Alice /plot transfer Bob"), "Bob would exceed their plot limit (1). Transfer cancelled.");
        has(run.after("@Alice /plot transfer Alice"), "Alice already owns this.");
        has(run.after("@Alice /plot transfer Dave"), "Player 'Dave' must be online to receive a plot.");
    }
}
