/*
 * Shows a form with a name field and a Transfer button that hands the plot to the typed player.
 * build sets only fixed text and the two buttons, then clears the row list. handleDataEvent first
 * handles Back. Otherwise it checks that the plot still exists and that the caller owns it or is
 * an operator, calls transferPlot, and then reads the plot again to choose the next page.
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

/** Transfer the plot: ownership goes to a named player and you lose it. */
class PlotTransferPage extends InteractiveCustomUIPage<PlotEvent> {
    private static final String PAGE_UI = "Pages/PlotWorldList.ui";

    private final String plotKey;

    public PlotTransferPage(@Nonnull PlayerRef ref, @Nonnull String plotKey) {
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
        cmd.append(PAGE_UI);
        cmd.set("#PageTitle.Text", "Transfer Plot");
        cmd.set("#SubTitle.Text", "Type a player's name, then Transfer. They become the owner (the whole merge if merged) and you lose it. Trust, permissions, weather and time are kept.");
        // No rows are listed, so the header is set to a single space.
        cmd.set("#ListHeader.Text", " ");

        cmd.append("#AddSlot", PlotPageUtil.BTN_UI);
        cmd.set("#AddSlot[0].TextSpans", Message.raw("Transfer"));
        // The field's content is sent with the click and arrives in handleDataEvent as
        // evt.playerName.
        ev.addEventBinding(CustomUIEventBindingType.Activating, "#AddSlot[0]",
                EventData.of("Action", "DoTransfer").append("@PlayerName", "#NameInput.Value"), false);

        cmd.append("#BackSlot", PlotPageUtil.BTN_UI);
        cmd.set("#BackSlot[0].TextSpans", Message.raw("< Back"));
        ev.addEventBinding(CustomUIEventBindingType.Activating, "#BackSlot[0]",
                EventData.of("Action", "Back"), false);
        // The shared list layout gets no rows on this page.
        cmd.clear("#Rows");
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
        // Every action except Back goes through this existence check and the ownership check
        // below.
        if (data == null) { playerRef.sendMessage(Message.raw("This plot no longer exists.")); return; }
        if (!data.isOwner(playerRef.getUuid().toString()) && !plugin.isOp(playerRef.getUuid())) {
            playerRef.sendMessage(Message.raw("This isn't your plot.")); return;
        }
        if ("DoTransfer".equals(evt.action)) {
            // A null or blank name only produces a hint, and no transfer is attempted.
            String name = evt.playerName == null ? "" : evt.playerName.trim();
            if (name.isEmpty()) {
                playerRef.sendMessage(Message.raw("Type a player name into the field, then click Transfer."));
            } else {
                playerRef.sendMessage(Message.raw(plugin.transferPlot(data, name)));
                // If we no longer own it after the transfer -> main menu.
                PlotData now = plot(plugin);
                // The plot is looked up again after the transfer, and the manage page reopens only
                // if the caller still owns it. An operator acting on someone else's plot therefore
                // always lands on the main menu.
                if (now == null || !now.isOwner(playerRef.getUuid().toString())) {
                    PlotPageUtil.openPage(ref, store, new PlotMainPage(playerRef));
                } else {
                    PlotPageUtil.openPage(ref, store, new PlotManagePage(playerRef, plotKey));
                }
            }
        }
    }
}
