/*
 * Interactive page for finding and visiting another player's plots. build draws the static page
 * from PlotWorldList.ui with Search and Back buttons and an empty #Rows list. A Search event
 * carries the typed name to handleDataEvent, which calls renderResults to push one row per
 * MenuEntry through sendUpdate. Each row's Visit button sends that entry's plotKey;
 * handleDataEvent parses it back into coordinates, looks the plot up in the plugin's store, checks
 * bans, closes the page and teleports.
 */
package de.fenmenex.plotworld;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;

/** "Visit a Plot": enter a player name, Search, then visit any of their plots from the list. */
class PlotVisitPage extends InteractiveCustomUIPage<PlotEvent> {

    private static final String PAGE_UI = "Pages/PlotWorldList.ui";

    public PlotVisitPage(@Nonnull PlayerRef player) {
        super(player, CustomPageLifetime.CanDismiss, PlotEvent.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events,
                      @Nonnull Store<EntityStore> store) {
        cmd.append(PAGE_UI);
        cmd.set("#PageTitle.Text", "Visit a Plot");
        cmd.set("#SubTitle.Text", "Type a player's name, then Search to list their plots.");
        cmd.set("#ListHeader.Text", "Results");

        cmd.append("#AddSlot", PlotPageUtil.BTN_UI);
        cmd.set("#AddSlot[0].TextSpans", Message.raw("Search"));
        // The @PlayerName entry takes the current #NameInput value when Search is activated, and
        // the Search branch reads it as data.playerName.
        events.addEventBinding(CustomUIEventBindingType.Activating, "#AddSlot[0]",
                EventData.of("Action", "Search").append("@PlayerName", "#NameInput.Value"), false);
        cmd.append("#BackSlot", PlotPageUtil.BTN_UI);
        cmd.set("#BackSlot[0].TextSpans", Message.raw("< Back"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#BackSlot[0]", EventData.of("Action", "Back"), false);
        // The result list starts empty, and rows only appear after a Search.
        cmd.clear("#Rows");
    }

    /**
     * Runs outside build, so it sends its own update. The selector #Rows[i] relies on i counting
     * appended rows from zero right after the clear; the third row appended is #Rows[2].
     */
    private void renderResults(String playerName) {
        FenmenexPlotWorld plugin = FenmenexPlotWorld.get();
        List<FenmenexPlotWorld.MenuEntry> entries = plugin.entriesFor(plugin.plotsOfPlayer(playerName));
        UICommandBuilder cmd = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        // Clearing first removes the previous search's rows, so a new search replaces the list
        // instead of extending it.
        cmd.clear("#Rows");
        int i = 0;
        for (FenmenexPlotWorld.MenuEntry entry : entries) {
            String row = "#Rows[" + i + "]";
            cmd.append("#Rows", PlotPageUtil.ROW_UI);
            cmd.set(row + " #Name.Text", PlotPageUtil.escapeUI(entry.label));
            cmd.append(row + " #Btn1Slot", PlotPageUtil.BTN_UI);
            cmd.set(row + " #Btn1Slot[0].TextSpans", Message.raw("Visit"));
            events.addEventBinding(CustomUIEventBindingType.Activating, row + " #Btn1Slot[0]",
                    EventData.of("Action", "VisitPlot").append("Plot", entry.plotKey), false);
            i++;
        }
        try { sendUpdate(cmd, events, false); } catch (Exception ignored) {}
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull PlotEvent data) {
        FenmenexPlotWorld plugin = FenmenexPlotWorld.get();
        PlayerRef player = store.getComponent(ref, PlayerRef.getComponentType());
        // Events from an entity without a PlayerRef, or with no action, are ignored.
        if (player == null || data.action == null) {
            return;
        }
        World world = store.getExternalData().getWorld();
        switch (data.action) {
            case "Back" -> PlotPageUtil.openPage(ref, store, new PlotMainPage(player));
            case "Search" -> {
                // A missing name is treated like an empty one, and surrounding spaces are trimmed
                // before the lookup.
                String name = data.playerName != null ? data.playerName.trim() : "";
                if (name.isEmpty()) {
                    player.sendMessage(Message.raw("Type a player name into the field, then click Search."));
                    return;
                }
                // renderResults still runs when nothing is found; it clears #Rows and appends no
                // rows, so stale results from an earlier search disappear.
                if (plugin.plotsOfPlayer(name).isEmpty()) {
                    player.sendMessage(Message.raw("No plots found for '" + name + "'."));
                }
                renderResults(name);
            }
            case "VisitPlot" -> {
                int[] p = PlotPageUtil.parseKey(data.plot);
                // A key that parseKey cannot read gives null and the click is dropped without a
                // message. Otherwise p[0] and p[1] are the coordinates used for both the store
                // lookup and the teleport.
                if (p == null) return;
                PlotData plot = plugin.store().get(p[0], p[1]);
                // The plot can be gone between drawing the list and clicking Visit, so it is
                // looked up again here.
                if (plot == null) {
                    player.sendMessage(Message.raw("That plot no longer exists."));
                    return;
                }
                if (plot.isBanned(player.getUuid().toString()) && !plugin.isOp(player.getUuid())) {
                    player.sendMessage(Message.raw("You are banned from that plot."));
                    return;
                }
                // The page is closed before the teleport, and the ban check above must pass first.
                PlotPageUtil.closePage(ref, store);
                plugin.teleportToPlot(store, ref, world, p[0], p[1]);
                player.sendMessage(Message.raw("Visiting plot (" + p[0] + ", " + p[1] + ")."));
            }
            // Unknown action names are ignored.
            default -> {}
        }
    }
}
