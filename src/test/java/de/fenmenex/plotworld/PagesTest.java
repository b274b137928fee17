/*
 * Runs two scripted server sessions once and checks their transcripts. In the first, set in a
 * ready plot world, Alice (made an OP) and Bob click through the main, manage, trust, ban, public
 * permission, transfer, time, style and visit pages. The second starts in an empty folder and
 * walks the world setup page. Each test picks the output of one scripted line with
 * Transcript.after and checks it with ServerRun.has. The script order therefore decides what every
 * page shows, because later lines see the claim, spawn point, trust, ban, transfer and delete made
 * by earlier ones.
 */
package de.fenmenex.plotworld;

import static de.fenmenex.plotworld.ServerRun.has;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The custom pages (jobs P1-P10), opened and clicked through the way a player does. */
class PagesTest {

    /**
     * Transcript of the main plot-world session; every test except p10_setupPage reads from it.
     */
    private static ServerRun.Transcript run;
    /**
     * Transcript of the session started in an empty folder, read only by p10_setupPage.
     */
    private static ServerRun.Transcript setup;

    /**
     * Both sessions run once before any test, and the tests only read the transcripts, so their
     * order does not matter. Moving or adding a script line does matter, because it shifts the
     * occurrence counts passed to out.
     */
    @BeforeAll
    static void sessions() throws Exception {
        // The lines build on each other. Alice claims plot (0, 0), sets its spawn to 5 66 30,
        // trusts and untrusts Bob, bans and unbans him, and transfers the plot to Bob. She then
        // takes it back with /plot transfer Alice and deletes it while Bob still has its manage
        // page open.
        run = ServerRun.run(ServerRun.plotWorld(), "@Alice join", "op Alice", "@Alice /plotworld",
                "@Bob join", "@Bob /plot", "@Bob /plotworld",
                "@Alice goto 45 66 10", "@Alice /plot", "@Alice goto 10 66 10",
                "@Alice openpage PlotWorldMain", "@Alice click #ClaimSlot[0]",
                "@Alice /plot", "@Alice click #MergeSlot[0]",
                "@Alice /plot", "@Alice goto 100 66 100", "@Alice click #Rows[0] #Btn1Slot[0]", "@Alice where",
                "@Bob goto 12 66 12", "@Bob /plot",
                "@Alice /plot", "@Alice click #Rows[0] #Btn2Slot[0]", "@Alice goto 5 66 30",
                "@Alice click #SetSpawnSlot[0]",
                "@Alice click #TrustSlot[0]", "@Alice click #AddSlot[0]", "@Alice click #AddSlot[0] @PlayerName=Bob",
                "@Alice click #Rows[0] #Btn1Slot[0]", "@Alice click #BackSlot[0]",
                "@Alice click #PermsSlot[0]", "@Alice click #Rows[0] #Btn1Slot[0]", "@Alice click #BackSlot[0]",
                "@Alice click #TimeSlot[0]", "@Alice click #Rows[1] #Btn1Slot[0]",
                "@Alice click #WallStyleSlot[0]", "@Alice click #Rows[10] #Btn1Slot[0]",
                "@Alice click #Rows[0] #Btn1Slot[0]", "wait 1", "block plotworld 0 65 10",
                "@Alice click #BanSlot[0]", "@Alice click #AddSlot[0] @PlayerName=Bob",
                "@Bob goto 100 66 100", "@Bob /plot", "@Bob click #VisitSlot[0]", "@Bob click #AddSlot[0]",
                "@Bob click #AddSlot[0] @PlayerName=Nobody", "@Bob click #AddSlot[0] @PlayerName=Alice",
                "@Bob click #Rows[0] #Btn1Slot[0]",
                "@Alice click #Rows[0] #Btn1Slot[0]", "@Bob click #Rows[0] #Btn1Slot[0]", "@Bob where",
                "@Alice click #BackSlot[0]", "@Alice click #TransferSlot[0]",
                "@Alice click #AddSlot[0] @PlayerName=Bob",
                "@Bob /plot", "@Bob click #Rows[0] #Btn2Slot[0]",
                "@Alice goto 10 66 10", "@Alice /plot transfer Alice", "@Bob click #SetSpawnSlot[0]",
                "@Alice /plot", "@Alice click #Rows[0] #Btn2Slot[0]",
                "@Alice click #DeleteSlot[0]", "@Alice click #DeleteSlot[0]", "@Bob click #ClearSlot[0]",
                "@Alice click #AutoSlot[0]");

        // A fresh folder has no plot world yet, so /plotworld setup shows the create choices
        // instead of the existing-world page.
        Path empty = ServerRun.folder();
        setup = ServerRun.run(empty, "@Alice join", "op Alice", "@Alice /plotworld setup",
                "@Alice click #CustomSlot[0]", "wait 4", "@Alice where",
                "@Alice place 45 65 21 Rock_Stone_Brick", "@Alice /plotworld roads save first",
                "@Alice /plotworld setup");
    }

    private static String out(String typed, int n) {
        return run.after(typed, n);
    }

    @Test
    void p1_mainPage() {
        // Alice stands at 10 66 10 with no plot yet, so the banner offers plot (0, 0) and the
        // Claim button is bound to the Claim action.
        has(run, out("@Alice openpage PlotWorldMain", 1), "[page Alice] PlotMainPage",
                "#SubTitle.Text = Plot (0, 0) is free - claim it!", "bind Activating #ClaimSlot[0] {Action=Claim}");
        has(run, out("@Alice click #ClaimSlot[0]", 1), "Plot (0,0) claimed - build away!", "[page Alice] closed");
        // The third /plot comes after the claim and the merge attempt, so plot (0, 0) now heads
        // Alice's list.
        has(run, out("@Alice /plot", 3), "#SubTitle.Text = Your plot (0, 0).", "#Rows[0] #Name.Text = (0, 0)");
        // This where follows the first Rows[0] Btn1 click, made at 100 66 100 before any spawn
        // point was set.
        has(run, out("@Alice where", 1), "Alice is in plotworld at 21.50 66 21.50");
        // This is the last scripted line. Plot (0, 0) was just deleted, so Auto claims some free
        // plot, whose coordinates are left unchecked.
        has(run, out("@Alice click #AutoSlot[0]", 1), "Claimed plot (", "teleporting you there.");
    }

    @Test
    void p1_bannerAndButtonsFollowWhereThePlayerIs() {
        // Bob's first /plot comes before he enters the world, so only his plot count shows.
        has(run, out("@Bob /plot", 1), "You own 0 of 9 plots. Use /plotworld to enter the world.");
        // Alice's first /plot is typed at 45 66 10, which lies on a road.
        has(run, out("@Alice /plot", 1), "You're on a road. Stand on a plot to claim or manage it.");
        // Bob's second /plot is at 12 66 12, inside Alice's plot. He owns nothing, so there are no
        // rows and no merge button.
        String other = out("@Bob /plot", 2);
        has(run, other, "Plot (0, 0) belongs to Alice.", "#MergeSlot.Visible = false");
        assertFalse(other.contains("#Rows[0]"), run.text);
        // Alice owns only plot (0, 0) at this point, so Merge has no neighbour to join.
        has(run, out("@Alice click #MergeSlot[0]", 1), "No adjacent plot of yours to merge with.");
    }

    @Test
    void p2_managePage() {
        has(run, out("@Alice click #Rows[0] #Btn2Slot[0]", 1), "[page Alice] PlotManagePage",
                "#PageTitle.Text = Plot (0, 0)", "#SubTitle.Text = Owner: Alice  -  Animals: 0 / 20");
        has(run, out("@Alice click #SetSpawnSlot[0]", 1), "Spawn point set - Home/Visit will now drop here.");
        // Delete needs two clicks: the first only arms it, and the second, within 30 seconds,
        // unclaims the plot and reopens the main page.
        has(run, out("@Alice click #DeleteSlot[0]", 1), "Click Delete again within 30 seconds to confirm.");
        has(run, out("@Alice click #DeleteSlot[0]", 2), "Plot (0, 0) unclaimed.", "[page Alice] PlotMainPage",
                "Plot (0, 0) is free - claim it!");
    }

    @Test
    void p2_refusesAPlotThatChangedOwnerOrWasDeleted() {
        // Bob opened this manage page while he owned the plot. Alice has since taken it back, so
        // the click is checked against the current owner.
        has(run, out("@Bob click #SetSpawnSlot[0]", 1), "[to Bob] This isn't your plot (owner: Alice).");
        // Bob's page still points at the plot Alice deleted just before, so Clear finds nothing.
        has(run, out("@Bob click #ClearSlot[0]", 1), "[to Bob] This plot no longer exists.");
    }

    @Test
    void p3_trustPage() {
        has(run, out("@Alice click #TrustSlot[0]", 1), "[page Alice] PlotTrustPage", "#PageTitle.Text = Trusted Players");
        // @PlayerName=Bob fills the name field for this click. Both players get a message, and the
        // list gains Bob.
        has(run, out("@Alice click #AddSlot[0] @PlayerName=Bob", 1), "[to Alice] Bob can now build here.",
                "[to Bob] Alice trusted you", "#Rows[0] #Name.Text = Bob");
        has(run, out("@Alice click #Rows[0] #Btn1Slot[0]", 2), "Bob is no longer trusted.");
    }

    @Test
    void p4_banPage() {
        has(run, out("@Alice click #BanSlot[0]", 1), "[page Alice] PlotBanPage", "#PageTitle.Text = Banned Players");
        // The second named Add click is on the ban page, and the new row's button reads Unban.
        has(run, out("@Alice click #AddSlot[0] @PlayerName=Bob", 2), "Bob is banned from this plot.",
                "#Rows[0] #Btn1Slot[0].TextSpans = Unban");
        // The fifth Rows[0] Btn1 click by Alice lifts the ban, after Bob's first visit attempt was
        // refused.
        has(run, out("@Alice click #Rows[0] #Btn1Slot[0]", 5), "Bob is no longer banned.");
    }

    @Test
    void p5_publicPermissionsPage() {
        // The page lists fixed permission rows, so the add-name row is hidden and build starts
        // off.
        has(run, out("@Alice click #PermsSlot[0]", 1), "[page Alice] PlotPublicPermsPage",
                "#AddRow.Visible = false", "#Rows[0] #Name.Text = Build: OFF");
        // The third Rows[0] Btn1 click by Alice toggles row 0, build, on.
        has(run, out("@Alice click #Rows[0] #Btn1Slot[0]", 3), "Public build: ON.", "#Rows[0] #Name.Text = Build: ON");
    }

    @Test
    void p6_transferPage() {
        has(run, out("@Alice click #TransferSlot[0]", 1), "[page Alice] PlotTransferPage", "Transfer Plot");
        // The third named Add click is on the transfer page. Bob is told, and Alice falls back to
        // the main page.
        has(run, out("@Alice click #AddSlot[0] @PlayerName=Bob", 3), "Transferred this plot to Bob.",
                "[to Bob] You received this plot", "[page Alice] PlotMainPage");
        has(run, out("@Bob click #Rows[0] #Btn2Slot[0]", 1), "Owner: Bob");
    }

    @Test
    void p7_weatherAndTimePage() {
        // Row 0 hands time back to the world, so named times start at row 1.
        has(run, out("@Alice click #TimeSlot[0]", 1), "[page Alice] PlotEnvPickerPage", "#PageTitle.Text = Time of Day",
                "#Rows[0] #Name.Text = Follow world (off)", "#Rows[1] #Name.Text = dawn");
        has(run, out("@Alice click #Rows[1] #Btn1Slot[0]", 1), "Time set to dawn", "[page Alice] PlotManagePage",
                "#TimeSlot[0].TextSpans = Time: dawn");
    }

    @Test
    void p8_stylePickerPage() {
        // Row 0 of page 1 keeps the default look; the wall blocks fill six pages.
        has(run, out("@Alice click #WallStyleSlot[0]", 1), "[page Alice] PlotStylePickerPage",
                "#ListHeader.Text = Wall block  -  page 1 / 6", "#Rows[0] #Name.Text = Default look");
        // Row 10 on page 1 moves on a page, and on page 2 row 10 leads back.
        has(run, out("@Alice click #Rows[10] #Btn1Slot[0]", 1), "page 2 / 6",
                "#Rows[0] #Name.Text = Rock Marble Cobble Wall", "#Rows[10] #Name.Text = Previous page");
        // The fourth Rows[0] Btn1 click by Alice picks the first block on page 2. The read of 0 65
        // 10 after wait 1 shows it on the wall.
        has(run, out("@Alice click #Rows[0] #Btn1Slot[0]", 4), "Wall style set to Rock Marble Cobble Wall.",
                "[page Alice] PlotManagePage");
        has(run, out("block plotworld 0 65 10", 1), "Rock_Marble_Cobble_Wall");
    }

    @Test
    void p9_visitPage() {
        has(run, out("@Bob click #VisitSlot[0]", 1), "[page Bob] PlotVisitPage", "#PageTitle.Text = Visit a Plot");
        // Searching by owner name lists Alice's plot with a VisitPlot action keyed 0:0.
        has(run, out("@Bob click #AddSlot[0] @PlayerName=Alice", 1), "#Rows[0] #Name.Text = (0, 0)",
                "{Action=VisitPlot, Plot=0:0}");
        // Bob's second Rows[0] Btn1 click follows Alice's unban, so the visit goes through.
        has(run, out("@Bob click #Rows[0] #Btn1Slot[0]", 2), "Visiting plot (0, 0).", "[page Bob] closed");
        // lands on the spawn point Alice set on the manage page
        has(run, out("@Bob where", 1), "Bob is in plotworld at 5 66 30");
    }

    @Test
    void namePagesRefuseMissingNamesUnknownPlayersAndBannedVisitors() {
        // Alice's first Add click on the trust page carries no name. Bob's on the Visit page words
        // the hint with Search instead of Add.
        has(run, out("@Alice click #AddSlot[0]", 1), "Type a player name into the field, then click Add.");
        has(run, out("@Bob click #AddSlot[0]", 1), "Type a player name into the field, then click Search.");
        has(run, out("@Bob click #AddSlot[0] @PlayerName=Nobody", 1), "No plots found for 'Nobody'.");
        // Bob's first visit click comes while he is still banned.
        has(run, out("@Bob click #Rows[0] #Btn1Slot[0]", 1), "You are banned from that plot.");
    }

    @Test
    void p10_setupPage() {
        has(setup, setup.after("@Alice /plotworld setup"), "[page Alice] PlotSetupPage",
                "No plot world yet. Pick how you want to create it:", "#DefaultSlot[0].TextSpans = Create now (default roads)",
                "#CustomSlot[0].TextSpans = Create with custom roads");
        // Custom roads send Alice to the road workshop world, as where shows after wait 4.
        has(setup, setup.after("@Alice click #CustomSlot[0]"), "Opening the road workshop...", "[page Alice] closed");
        has(setup, setup.after("@Alice where"), "Alice is in plotworld_workshop");
        // the admin who started with custom roads gets the first design applied at once
        has(setup, setup.after("@Alice /plotworld roads save first"), "Road design 'first' applied",
                "Your new plot world is ready");
        // The second setup call finds the world built from the saved design and hides the
        // default-create button.
        has(setup, setup.after("@Alice /plotworld setup", 2), "Your plot world ALREADY EXISTS",
                "#DefaultSlot.Visible = false", "Open the road workshop");
    }
}
