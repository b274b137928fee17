/*
 * Shows a menu page that lists five visitor permissions for one plot, each with an on/off button,
 * and applies the player's clicks. build lays out the shared list page, hides its add row, adds a
 * Back button and draws the rows from PERMS against the plot's current flags. Clicks come back as
 * PlotEvent actions. Back reopens the manage page. TogglePerm checks ownership or operator rights,
 * flips the named flag through setPublicPerm and redraws only the rows. The plot is looked up
 * again from plotKey on each build and event, so a deleted plot is noticed.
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

class PlotPublicPermsPage extends InteractiveCustomUIPage<PlotEvent> {

    private static final String PAGE_UI = "Pages/PlotWorldList.ui";

    /**
     * Each entry pairs the internal name, which is sent in events and matched by state, with the
     * label shown to the player; row i on the page belongs to entry i.
     */
    private static final String[][] PERMS = {
        {"build", "Build"}, {"break", "Break"}, {"interact", "Interact (doors/chests)"},
        {"entities", "Damage entities (animals)"}, {"drop", "Drop items"}
    };

    /**
     * Kept as the key string rather than as PlotData, so every lookup sees what the store
     * currently holds.
     */
    private final String plotKey;

    public PlotPublicPermsPage(@Nonnull PlayerRef playerRef, @Nonnull String plotKey) {
        super(playerRef, CustomPageLifetime.CanDismiss, PlotEvent.CODEC);
        this.plotKey = plotKey;
    }

    /**
     * Returns null when the key does not parse or the store has no plot at those two coordinates;
     * callers treat null as a missing plot.
     */
    private PlotData plot(FenmenexPlotWorld plugin) {
        int[] k = PlotPageUtil.parseKey(plotKey);
        return k == null ? null : plugin.store().get(k[0], k[1]);
    }

    /**
     * An unknown name reads as false, so toggling it asks setPublicPerm for true.
     */
    private static boolean state(PlotData d, String name) {
        return switch (name) {
            case "build" -> d.pubBuild;
            case "break" -> d.pubBreak;
            case "interact" -> d.pubInteract;
            case "entities" -> d.pubDamageEntities;
            case "drop" -> d.pubDropItems;
            default -> false;
        };
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder cmd,
                      @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        cmd.append(PAGE_UI);
        cmd.set("#AddRow.Visible", false);
        cmd.set("#PageTitle.Text", "Public Permissions");
        cmd.set("#SubTitle.Text", "What EVERYONE (not just trusted) may do here. Trusted players always have full access.");
        cmd.set("#ListHeader.Text", "Visitors may");
        cmd.append("#BackSlot", PlotPageUtil.BTN_UI);
        cmd.set("#BackSlot[0].TextSpans", Message.raw("< Back"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#BackSlot[0]",
            EventData.of("Action", "Back"), false);
        renderRows(cmd, events, plot(FenmenexPlotWorld.get()));
    }

    private void renderRows(UICommandBuilder cmd, UIEventBuilder events, PlotData d) {
        // Clearing first stops a redraw from appending a second set of rows; with a null plot the
        // list stays empty.
        cmd.clear("#Rows");
        if (d == null) return;
        for (int i = 0; i < PERMS.length; i++) {
            // Rows are appended in loop order after the clear, so the selector index matches: the
            // third entry lands at "#Rows[2]".
            String sel = "#Rows[" + i + "]";
            boolean on = state(d, PERMS[i][0]);
            cmd.append("#Rows", PlotPageUtil.ROW_UI);
            // Produces text such as "Build: ON", passed through escapeUI before display.
            cmd.set(sel + " #Name.Text", PlotPageUtil.escapeUI(PERMS[i][1] + ": " + (on ? "ON" : "OFF")));

            cmd.append(sel + " #Btn1Slot", PlotPageUtil.BTN_UI);
            cmd.set(sel + " #Btn1Slot[0].TextSpans", Message.raw(on ? "Turn off" : "Turn on"));
            // The event carries the internal name, not the label, so handleDataEvent can pass it
            // straight to state and setPublicPerm.
            events.addEventBinding(CustomUIEventBindingType.Activating, sel + " #Btn1Slot[0]",
                EventData.of("Action", "TogglePerm")
                    .append("Name", PERMS[i][0]), false);
        }
    }

    /**
     * Sends only the rebuilt rows as a partial update. Any exception is swallowed, because by then
     * the flag has already changed and the player has had the message.
     */
    private void rerender(PlotData d) {
        try {
            UICommandBuilder cmd = new UICommandBuilder();
            UIEventBuilder events = new UIEventBuilder();
            renderRows(cmd, events, d);
            sendUpdate(cmd, events, false);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull PlotEvent data) {
        FenmenexPlotWorld plugin = FenmenexPlotWorld.get();
        PlayerRef pr = store.getComponent(ref, PlayerRef.getComponentType());
        if (pr == null || data.action == null) return;

        // Handled before the plot lookup, so Back still works after the plot is gone.
        if ("Back".equals(data.action)) {
            PlotPageUtil.openPage(ref, store, new PlotManagePage(pr, plotKey));
            return;
        }

        PlotData d = plot(plugin);
        if (d == null) { pr.sendMessage(Message.raw("This plot no longer exists.")); return; }
        // The owner is matched by UUID string; operators pass whatever the owner.
        if (!d.isOwner(pr.getUuid().toString()) && !plugin.isOp(pr.getUuid())) {
            pr.sendMessage(Message.raw("This isn't your plot."));
            return;
        }

        if ("TogglePerm".equals(data.action) && data.name != null) {
            // The new value is the negation of the current flag. The string setPublicPerm returns
            // is shown to the player, and the rows are then redrawn from the same PlotData object.
            pr.sendMessage(Message.raw(plugin.setPublicPerm(d, data.name, !state(d, data.name))));
            rerender(d);
        }
    }
}
