/*
 * Lists a plot's trusted players and lets the owner add one by typed name or remove one from the
 * list. build draws the header and the Add and Back buttons, then renderRows fills #Rows from the
 * plot's trusted entries. After Add or Remove, rerender rebuilds only the rows and sends them as
 * an update to the open page instead of reopening it. Both actions need the plot to exist and the
 * caller to own it or be an operator.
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

/** Per-plot trusted-players list: type a name then Add, or Remove a listed player. */
class PlotTrustPage extends InteractiveCustomUIPage<PlotEvent> {
    private static final String PAGE_UI = "Pages/PlotWorldList.ui";

    private final String plotKey;

    public PlotTrustPage(@Nonnull PlayerRef ref, @Nonnull String plotKey) {
        super(ref, CustomPageLifetime.CanDismiss, PlotEvent.CODEC);
        this.plotKey = plotKey;
    }

    private PlotData plot(FenmenexPlotWorld plugin) {
        int[] k = PlotPageUtil.parseKey(plotKey);
        return k == null ? null : plugin.store().get(k[0], k[1]);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder cmd,
                      @Nonnull UIEventBuilder ev, @Nonnull Store<EntityStore> store) {
        FenmenexPlotWorld plugin = FenmenexPlotWorld.get();
        cmd.append(PAGE_UI);
        cmd.set("#PageTitle.Text", "Trusted Players");
        cmd.set("#SubTitle.Text", "Type a player's name, then Add. Trusted players can build on this plot.");
        cmd.set("#ListHeader.Text", "Trusted");

        cmd.append("#AddSlot", PlotPageUtil.BTN_UI);
        cmd.set("#AddSlot[0].TextSpans", Message.raw("Add"));
        ev.addEventBinding(CustomUIEventBindingType.Activating, "#AddSlot[0]",
                EventData.of("Action", "Add").append("@PlayerName", "#NameInput.Value"), false);

        cmd.append("#BackSlot", PlotPageUtil.BTN_UI);
        cmd.set("#BackSlot[0].TextSpans", Message.raw("< Back"));
        ev.addEventBinding(CustomUIEventBindingType.Activating, "#BackSlot[0]",
                EventData.of("Action", "Back"), false);

        renderRows(cmd, ev, plot(plugin));
    }

    private void renderRows(UICommandBuilder cmd, UIEventBuilder ev, PlotData data) {
        // Clearing first makes an update replace the old rows instead of adding to them, and a
        // null plot leaves the list empty.
        cmd.clear("#Rows");
        if (data == null) return;
        int row = 0;
        for (PlotData.Entry t : data.trusted) {
            String base = "#Rows[" + row++ + "]";
            cmd.append("#Rows", PlotPageUtil.ROW_UI);
            // Entries without a name show their UUID, and that same value is sent as the Remove
            // name, so trustRemove then receives a UUID string.
            cmd.set(base + " #Name.Text", PlotPageUtil.escapeUI(t.name != null ? t.name : t.uuid));
            cmd.append(base + " #Btn1Slot", PlotPageUtil.BTN_UI);
            cmd.set(base + " #Btn1Slot[0].TextSpans", Message.raw("Remove"));
            ev.addEventBinding(CustomUIEventBindingType.Activating, base + " #Btn1Slot[0]",
                    EventData.of("Action", "Remove").append("Name", t.name != null ? t.name : t.uuid), false);
        }
    }

    /**
     * Rebuilds rows from the PlotData instance read before the change, so the list shows the
     * change only if trustAdd or trustRemove changed that same object.
     */
    private void rerender(PlotData data) {
        try {
            UICommandBuilder cmd = new UICommandBuilder();
            UIEventBuilder ev = new UIEventBuilder();
            renderRows(cmd, ev, data);
            sendUpdate(cmd, ev, false);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull PlotEvent evt) {
        FenmenexPlotWorld plugin = FenmenexPlotWorld.get();
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || evt.action == null) return;
        if ("Back".equals(evt.action)) {
            PlotPageUtil.openPage(ref, store, new PlotManagePage(playerRef, plotKey));
            return;
        }

        PlotData data = plot(plugin);
        if (data == null) { playerRef.sendMessage(Message.raw("This plot no longer exists.")); return; }
        if (!data.isOwner(playerRef.getUuid().toString()) && !plugin.isOp(playerRef.getUuid())) {
            playerRef.sendMessage(Message.raw("This isn't your plot.")); return;
        }
        // Actions other than Add and Remove pass through with no effect.
        switch (evt.action) {
            case "Add" -> {
                String name = evt.playerName == null ? "" : evt.playerName.trim();
                // An empty or blank name only produces a hint and returns without redrawing.
                if (name.isEmpty()) { playerRef.sendMessage(Message.raw("Type a player name into the field, then click Add.")); return; }
                playerRef.sendMessage(Message.raw(plugin.trustAdd(data, playerRef, name)));
                rerender(data);
            }
            case "Remove" -> {
                // A Remove event without a name is ignored silently.
                if (evt.name == null || evt.name.isEmpty()) return;
                playerRef.sendMessage(Message.raw(plugin.trustRemove(data, evt.name)));
                rerender(data);
            }
        }
    }
}
