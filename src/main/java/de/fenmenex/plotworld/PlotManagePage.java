/*
 * Builds the per-plot management menu and handles its clicks. build looks up the plot by its
 * "px:pz" key, fills in the title and summary, and adds one button per action. Each button is
 * bound to an event carrying an Action name and the plot key, which handleDataEvent receives as a
 * PlotEvent. Actions either call the plugin and report the result in chat, or replace this page
 * with a sub-page for the same key. Every action except Back is rechecked against the current
 * owner on each click.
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
 * The plot-actions menu: summary plus one button per management action. Buttons either run the
 * action directly, open a sub-page ({@link PlotTrustPage}, {@link PlotTransferPage}, ...) or a
 * picker ({@link PlotEnvPickerPage} / {@link PlotStylePickerPage}); delete needs a second click to
 * confirm.
 */
class PlotManagePage extends InteractiveCustomUIPage<PlotEvent> {

    /**
     * Layout appended first in build; the selectors set below refer to elements of this layout.
     */
    private static final String PAGE_UI = "Pages/PlotWorldManage.ui";

    /**
     * Only the key is kept, not a PlotData, so each build and each click looks the plot up again
     * and sees it if it has been deleted or changed.
     */
    private final String plotKey;

    public PlotManagePage(@Nonnull PlayerRef ref, @Nonnull String plotKey) {
        // CanDismiss lets the player close the page; PlotEvent.CODEC decodes the Action/Plot data
        // bound in button and addBack.
        super(ref, CustomPageLifetime.CanDismiss, PlotEvent.CODEC);
        this.plotKey = plotKey;
    }

    /**
     * Null when the key does not parse (parseKey returns null) or the store holds nothing there;
     * for example "3:-2" becomes store.get(3, -2).
     */
    private PlotData plot(FenmenexPlotWorld plugin) {
        int[] c = PlotPageUtil.parseKey(plotKey);
        return c == null ? null : plugin.store().get(c[0], c[1]);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder cmd,
            @Nonnull UIEventBuilder evt, @Nonnull Store<EntityStore> store) {
        FenmenexPlotWorld plugin = FenmenexPlotWorld.get();
        PlotData p = plot(plugin);
        cmd.append(PAGE_UI);

        // A missing plot still gets a page with a working Back button, so the viewer is not stuck
        // on an empty screen.
        if (p == null) {
            cmd.set("#PageTitle.Text", "Manage Plot");
            cmd.set("#SubTitle.Text", "This plot no longer exists.");
            addBack(cmd, evt);
            return;
        }

        cmd.set("#PageTitle.Text", "Plot (" + p.px + ", " + p.pz + ")");
        // A plot counts as merged when mergeGroup is non-blank; Unmerge and Delete use the same
        // test.
        boolean merged = p.mergeGroup != null && !p.mergeGroup.isBlank();
        int animals = plugin.countCreaturesOnPlot(store, p);
        int cap = plugin.creatureCapFor(p);
        // A negative cap leaves the limit off: 4 animals with cap 10 shows "Animals: 4 / 10", and
        // with cap -1 just "Animals: 4". The owner name is player text, so escapeUI escapes
        // backslashes and quotes before it reaches the UI string.
        cmd.set("#SubTitle.Text", PlotPageUtil.escapeUI("Owner: " + p.ownerName
                + (merged ? "  -  merged" : "") + "  -  Animals: " + animals
                + (cap < 0 ? "" : " / " + cap)));

        button(cmd, evt, "#SetSpawnSlot", "Set spawn at my location", "SetSpawn");
        button(cmd, evt, "#ClearSlot", "Clear this plot (build + animals)", "Clear");
        button(cmd, evt, "#MergeSlot", "Merge with adjacent plots", "Merge");
        button(cmd, evt, "#UnmergeSlot", "Unmerge (rebuild walls)", "Unmerge");
        button(cmd, evt, "#TrustSlot", "Manage trusted players...", "OpenTrust");
        button(cmd, evt, "#BanSlot", "Manage banned players...", "OpenBan");
        button(cmd, evt, "#PermsSlot", "Public permissions...", "OpenPerms");
        // The weather, time and style labels are read from the plot when the page is built.
        button(cmd, evt, "#WeatherSlot", "Weather: " + plugin.weatherLabel(p), "OpenWeather");
        button(cmd, evt, "#TimeSlot", "Time: " + plugin.timeLabel(p), "OpenTime");
        button(cmd, evt, "#WallStyleSlot", "Wall style: " + plugin.styleLabel(p.wallStyle), "OpenWallStyle");
        button(cmd, evt, "#UnderStyleSlot", "Underground: " + plugin.styleLabel(p.underStyle), "OpenUnderStyle");
        button(cmd, evt, "#TransferSlot", "Transfer to player...", "OpenTransfer");
        button(cmd, evt, "#DeleteSlot", "Delete (unclaim) this plot", "Delete");
        addBack(cmd, evt);
    }

    /**
     * Appends the shared button template into the slot, then addresses the new element as slot +
     * "[0]" for both its text and its Activating binding, which sends the action plus this page's
     * plot key.
     */
    private void button(UICommandBuilder cmd, UIEventBuilder evt, String slot, String text, String action) {
        cmd.append(slot, PlotPageUtil.BTN_UI);
        cmd.set(slot + "[0].TextSpans", Message.raw(text));
        evt.addEventBinding(CustomUIEventBindingType.Activating, slot + "[0]",
                EventData.of("Action", action).append("Plot", plotKey), false);
    }

    /**
     * The Back event carries no Plot key, because handleDataEvent handles Back before any plot
     * lookup.
     */
    private void addBack(UICommandBuilder cmd, UIEventBuilder evt) {
        cmd.append("#BackSlot", PlotPageUtil.BTN_UI);
        cmd.set("#BackSlot[0].TextSpans", Message.raw("< Back"));
        evt.addEventBinding(CustomUIEventBindingType.Activating, "#BackSlot[0]",
                EventData.of("Action", "Back"), false);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
            @Nonnull PlotEvent ev) {
        FenmenexPlotWorld plugin = FenmenexPlotWorld.get();
        PlayerRef player = store.getComponent(ref, PlayerRef.getComponentType());
        // Events from an entity without a PlayerRef, or without an action, are dropped.
        if (player == null || ev.action == null) return;

        // Back is handled ahead of the lookup and ownership check, so it still works after the
        // plot is gone or has changed owner.
        if ("Back".equals(ev.action)) {
            PlotPageUtil.openPage(ref, store, new PlotMainPage(player));
            return;
        }

        PlotData p = plot(plugin);
        if (p == null) {
            player.sendMessage(Message.raw("This plot no longer exists."));
            return;
        }
        // Ownership is compared by UUID string, and ops pass as well; this runs per click because
        // a transfer can happen after the page was built.
        if (!p.isOwner(player.getUuid().toString()) && !plugin.isOp(player.getUuid())) {
            player.sendMessage(Message.raw("This isn't your plot (owner: " + p.ownerName + ")."));
            return;
        }

        switch (ev.action) {
            case "SetSpawn" -> {
                plugin.setPlotSpawn(p, store, ref);
                player.sendMessage(Message.raw("Spawn point set - Home/Visit will now drop here."));
            }
            case "Clear" -> {
                // The animal count comes from removeCreaturesOnPlot, which runs before
                // clearPlotOrGroup; it is the only number in the message.
                int removed = plugin.removeCreaturesOnPlot(store, p);
                plugin.clearPlotOrGroup(p);
                player.sendMessage(Message.raw("Clearing plot (" + p.px + ", " + p.pz + ") - removed "
                        + removed + " animal(s) (mounts/pets kept); "
                        + "props and decoration entities go with the blocks..."));
            }
            // doMerge returns the text to show, whether the merge succeeded or not.
            case "Merge" -> player.sendMessage(Message.raw(plugin.doMerge(store, ref, player, p)));
            case "Unmerge" -> {
                // Same non-blank test as in build; an unmerged plot only gets a message.
                if (p.mergeGroup == null || p.mergeGroup.isBlank()) {
                    player.sendMessage(Message.raw("This plot isn't merged."));
                } else {
                    plugin.unmergeGroup(p);
                    player.sendMessage(Message.raw("Unmerged - the walls and roads are being rebuilt "
                            + "(props left on them are removed). Note: wall & underground styles were "
                            + "reset to the default look."));
                }
            }
            case "OpenTrust" -> PlotPageUtil.openPage(ref, store, new PlotTrustPage(player, plotKey));
            case "OpenBan" -> PlotPageUtil.openPage(ref, store, new PlotBanPage(player, plotKey));
            case "OpenPerms" -> PlotPageUtil.openPage(ref, store, new PlotPublicPermsPage(player, plotKey));
            case "OpenTransfer" -> PlotPageUtil.openPage(ref, store, new PlotTransferPage(player, plotKey));
            case "OpenWeather" -> PlotPageUtil.openPage(ref, store, new PlotEnvPickerPage(player, plotKey, true));
            case "OpenTime" -> PlotPageUtil.openPage(ref, store, new PlotEnvPickerPage(player, plotKey, false));
            case "OpenWallStyle" -> PlotPageUtil.openPage(ref, store, new PlotStylePickerPage(player, plotKey, true));
            case "OpenUnderStyle" ->
                    PlotPageUtil.openPage(ref, store, new PlotStylePickerPage(player, plotKey, false));
            // An action with no matching case falls through the switch and does nothing.
            case "Delete" -> {
                boolean multi = p.mergeGroup != null && !p.mergeGroup.isBlank();
                // When confirmDelete returns false, this click only warns; the warning names the
                // size of the merge group for merged plots, and deletion happens on a click for
                // which confirmDelete returns true.
                if (!plugin.confirmDelete(player.getUuid(), p.key())) {
                    player.sendMessage(Message.raw((multi
                            ? "This gives up the WHOLE merge ("
                            + plugin.store().mergeGroup(p).size() + " plots)"
                            : "This gives up plot (" + p.px + ", " + p.pz + ")")
                            + " and wipes every build on it. Click Delete again within 30 seconds to confirm."));
                    return;
                }
                // deletePlot returns how many plots were removed; for a four-plot merge the
                // message reads "all 4 plots unclaimed".
                int removedPlots = plugin.deletePlot(p);
                player.sendMessage(Message.raw(multi
                        ? "Merge given up - all " + removedPlots + " plots unclaimed, the area is reset."
                        : "Plot (" + p.px + ", " + p.pz + ") unclaimed."));
                // After deleting, the viewer goes to the main menu instead of staying on a page
                // for this key.
                PlotPageUtil.openPage(ref, store, new PlotMainPage(player));
            }
        }
    }
}
