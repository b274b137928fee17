/*
 * Shows and edits one plot's ban list in a dismissible page. build() fills a shared list layout
 * with a name field, a Ban button, a Back button and one Unban row per entry. Clicks come back as
 * PlotEvent objects that handleDataEvent dispatches on their action. The plot is looked up again
 * from plotKey on every build and event, and after a ban or unban only the rows are rebuilt and
 * sent as an update.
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
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Ban list: players banned from a plot. Type a player's name and click <b>Ban</b>; each row has an
 * <b>Unban</b> button. Banned players are bounced off the plot.
 */
class PlotBanPage extends InteractiveCustomUIPage<PlotEvent> {

    /**
     * The layout is shared with other list pages, so build() sets the title, subtitle and header
     * text for this page.
     */
    private static final String PAGE_UI = "Pages/PlotWorldList.ui";

    /**
     * Kept as a string and parsed on each use; if PlotPageUtil.parseKey cannot parse it, plot()
     * returns null and the page acts as if the plot were gone.
     */
    private final String plotKey;

    public PlotBanPage(@Nonnull PlayerRef playerRef, @Nonnull String plotKey) {
        // PlotEvent.CODEC decodes each click into the action, playerName and name fields that
        // handleDataEvent reads.
        super(playerRef, CustomPageLifetime.CanDismiss, PlotEvent.CODEC);
        this.plotKey = plotKey;
    }

    /**
     * Not cached, so a plot deleted while the page is open yields null here; k[0] and k[1] are the
     * two grid coordinates the store is keyed by.
     */
    private PlotData plot(FenmenexPlotWorld plugin) {
        int[] k = PlotPageUtil.parseKey(plotKey);
        return k == null ? null : plugin.store().get(k[0], k[1]);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder ui,
            @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        FenmenexPlotWorld plugin = FenmenexPlotWorld.get();

        ui.append(PAGE_UI);
        ui.set("#PageTitle.Text", "Banned Players");
        ui.set("#SubTitle.Text", "Type a player's name, then Ban. Banned players are bounced off this plot.");
        ui.set("#ListHeader.Text", "Banned");

        ui.append("#AddSlot", PlotPageUtil.BTN_UI);
        ui.set("#AddSlot[0].TextSpans", Message.raw("Ban"));
        // The Add event also carries the current #NameInput value, which arrives as ev.playerName.
        events.addEventBinding(CustomUIEventBindingType.Activating, "#AddSlot[0]",
                EventData.of("Action", "Add").append("@PlayerName", "#NameInput.Value"), false);

        ui.append("#BackSlot", PlotPageUtil.BTN_UI);
        ui.set("#BackSlot[0].TextSpans", Message.raw("< Back"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#BackSlot[0]", EventData.of("Action", "Back"),
                false);

        renderRows(ui, events, plot(plugin));
    }

    private void renderRows(UICommandBuilder ui, UIEventBuilder events, PlotData plot) {
        // Clearing first restarts row indexes at 0, so calls from rerender replace the old rows
        // instead of appending after them.
        ui.clear("#Rows");
        if (plot == null) return;
        int i = 0;
        for (PlotData.Entry e : plot.banned) {
            // The i-th appended ROW_UI child is addressed as #Rows[i], so i must advance in step
            // with the append; the third entry is "#Rows[2]".
            String row = "#Rows[" + i + "]";
            ui.append("#Rows", PlotPageUtil.ROW_UI);
            // Falls back to the UUID when no name is stored; the text is escaped for display,
            // while the event value below is not.
            ui.set(row + " #Name.Text", PlotPageUtil.escapeUI(e.name != null ? e.name : e.uuid));
            ui.append(row + " #Btn1Slot", PlotPageUtil.BTN_UI);
            ui.set(row + " #Btn1Slot[0].TextSpans", Message.raw("Unban"));
            events.addEventBinding(CustomUIEventBindingType.Activating, row + " #Btn1Slot[0]",
                    EventData.of("Action", "Remove").append("Name", e.name != null ? e.name : e.uuid), false);
            i++;
        }
    }

    private void rerender(PlotData plot) {
        // Fresh builders carry only the rows section; any exception is swallowed, so a failed
        // refresh cannot undo or interrupt a ban change that was already applied.
        try { UICommandBuilder ui = new UICommandBuilder(); UIEventBuilder ev = new UIEventBuilder();
            renderRows(ui, ev, plot); sendUpdate(ui, ev, false);
        } catch (Exception ignored) { }
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull PlotEvent ev) {
        FenmenexPlotWorld plugin = FenmenexPlotWorld.get();
        PlayerRef player = store.getComponent(ref, PlayerRef.getComponentType());
        if (player == null || ev.action == null) return;
        // Back is handled before the plot lookup and owner check, so it still works if the plot
        // was deleted.
        if ("Back".equals(ev.action)) { PlotPageUtil.openPage(ref, store, new PlotManagePage(player, plotKey)); return; }

        PlotData plot = plot(plugin);
        if (plot == null) { player.sendMessage(Message.raw("This plot no longer exists.")); return; }
        // Ownership is checked on every event, not only when the page opens; operators pass
        // regardless of owner.
        if (!plot.isOwner(player.getUuid().toString()) && !plugin.isOp(player.getUuid())) {
            player.sendMessage(Message.raw("This isn't your plot.")); return;
        }

        switch (ev.action) {
            case "Add": {
                // Null, empty and whitespace-only input are all treated as no name.
                String name = ev.playerName == null ? "" : ev.playerName.trim();
                if (name.isEmpty()) { player.sendMessage(Message.raw("Type a player name into the field, then click Ban.")); return; }
                // banAdd returns the feedback text, which is passed straight to the player.
                player.sendMessage(Message.raw(plugin.banAdd(plot, name)));
                rerender(plot);
                break;
            }
            case "Remove":
                // A Remove event without a name is ignored without a message.
                if (ev.name != null && !ev.name.isEmpty()) {
                    player.sendMessage(Message.raw(plugin.banRemove(plot, ev.name)));
                    rerender(plot);
                }
                break;
            default: break;
        }
    }
}
