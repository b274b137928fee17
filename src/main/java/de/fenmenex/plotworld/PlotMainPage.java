/*
 * Builds the plot world's main menu page and handles its button clicks. build reads the player's
 * world, the plot under their feet and their owned plots, then sets a banner, toggles fixed button
 * slots and appends one row per owned plot. Each button is bound to an event carrying an Action
 * name and, where needed, a Plot key. handleDataEvent receives those events and re-checks
 * ownership for Home, Merge and Unmerge through ownedPlotFromEvent. It then calls the plugin and
 * closes the page or opens a manage or visit page; nothing is kept between calls.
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

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * Context-sensitive main menu for the plot world. Action buttons are rendered
 * into fixed slots whose Visible flag is toggled; the list of the player's own
 * plots is built as dynamic rows.
 *
 * Sections:
 *  - Context banner: tells you what's under your feet / your current world state.
 *  - Context actions: claim this free plot / merge or unmerge this plot.
 *  - Always-available actions: claim next free plot, visit a player's plot.
 *  - Your plots: clickable rows (home / manage).
 */
class PlotMainPage extends InteractiveCustomUIPage<PlotEvent> {
    /**
     * Layout appended at the start of build; the selectors set afterwards refer to elements of
     * this page.
     */
    private static final String PAGE_UI = "Pages/PlotWorldMain.ui";

    public PlotMainPage(@Nonnull PlayerRef playerRef) {
        // The player may dismiss the page, and client events are decoded with PlotEvent.CODEC into
        // the action and plot fields read in handleDataEvent.
        super(playerRef, CustomPageLifetime.CanDismiss, PlotEvent.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder cmd,
                      @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        FenmenexPlotWorld plugin = FenmenexPlotWorld.get();
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        // uuid is null when the entity has no PlayerRef component. Each owner-dependent step below
        // checks it, falling back to an empty plot list and the configured cap.
        UUID uuid = playerRef != null ? playerRef.getUuid() : null;
        World world = store.getExternalData().getWorld();

        cmd.append(PAGE_UI);
        cmd.set("#PageTitle.Text", "Plot World");

        // Plot coordinates are looked up only inside the plot world; elsewhere cur stays null.
        // Inside the plot world a null cur is what selects the road banner.
        boolean inPlotWorld = world != null && world.getName().equals(plugin.plotWorldName());
        int[] cur = inPlotWorld ? plugin.currentPlotCoords(world, store, ref) : null;
        // A free plot needs both coordinates and an unclaimed status in the store.
        boolean isFreePlot = cur != null && !plugin.store().isClaimed(cur[0], cur[1]);
        PlotData plot = null;
        // plot is set only when the player owns the plot underfoot or is OP. Someone else's plot
        // leaves it null, which hides merge and unmerge and selects the "belongs to" banner.
        if (cur != null && uuid != null) {
            PlotData candidate = plugin.store().get(cur[0], cur[1]);
            if (candidate != null && (candidate.isOwner(uuid.toString()) || (uuid != null && plugin.isOp(uuid)))) {
                plot = candidate;
            }
        }
        boolean merged = plot != null && plot.mergeGroup != null && !plot.mergeGroup.isBlank();
        List<PlotData> mine = uuid != null ? plugin.store().ownedBy(uuid.toString()) : Collections.emptyList();
        // OP players and a negative cap both show "unlimited". For example, cap 3 with 2 owned
        // plots reads "You own 2 of 3 plots".
        int effectiveCap = uuid != null ? plugin.plotCapFor(uuid) : plugin.config().maxPlotsPerPlayer;
        String capText = (uuid != null && plugin.isOp(uuid)) || effectiveCap < 0
            ? "unlimited" : String.valueOf(effectiveCap);

        // ---- Context banner ----
        String banner;
        // Cases are tried in order: outside the plot world, on a road, free plot, own or
        // OP-accessible plot, then another player's plot. The last case re-reads the owner and
        // shows "?" if the store returns nothing.
        if (!inPlotWorld) banner = "You own " + mine.size() + " of " + capText + " plots. Use /plotworld to enter the world.";
        else if (cur == null) banner = "You're on a road. Stand on a plot to claim or manage it.";
        else if (isFreePlot) banner = "Plot (" + cur[0] + ", " + cur[1] + ") is free - claim it!";
        else if (plot != null) banner = "Your plot (" + cur[0] + ", " + cur[1] + ")" + (merged ? " - merged." : ".");
        else {
            PlotData other = plugin.store().get(cur[0], cur[1]);
            banner = "Plot (" + cur[0] + ", " + cur[1] + ") belongs to " + (other != null ? other.ownerName : "?") + ".";
        }
        // The banner goes through escapeUI because it can contain owner names.
        cmd.set("#SubTitle.Text", PlotPageUtil.escapeUI(banner));

        // ---- Context actions (only rendered/visible when they apply) ----
        // Claim here (free plot, under plot cap).
        boolean canClaim = isFreePlot && uuid != null && !plugin.atPlotCap(uuid);
        // Visible is set for every slot, true or false, but the button is appended and bound only
        // when shown, so a hidden slot holds no live button.
        cmd.set("#ClaimSlot.Visible", canClaim);
        if (canClaim) {
            cmd.append("#ClaimSlot", PlotPageUtil.BTN_UI);
            cmd.set("#ClaimSlot[0].TextSpans", Message.raw("Claim this plot"));
            events.addEventBinding(CustomUIEventBindingType.Activating, "#ClaimSlot[0]",
                EventData.of("Action", "Claim"), false);
        }

        // Merge this plot with neighbours (owner/OP, currently under feet, claimed).
        cmd.set("#MergeSlot.Visible", plot != null);
        if (plot != null) {
            cmd.append("#MergeSlot", PlotPageUtil.BTN_UI);
            cmd.set("#MergeSlot[0].TextSpans", Message.raw("Merge with neighbours"));
            // The plot key is embedded in the event so the handler acts on the plot that was
            // underfoot at build time, not wherever the player stands when clicking.
            events.addEventBinding(CustomUIEventBindingType.Activating, "#MergeSlot[0]",
                EventData.of("Action", "Merge").append("Plot", plot.key()), false);
        }

        // Unmerge this plot (shown only when the plot IS part of a merged group).
        cmd.set("#UnmergeSlot.Visible", merged);
        // merged implies plot is non-null, so plot.key() here never runs on a null plot.
        if (merged) {
            cmd.append("#UnmergeSlot", PlotPageUtil.BTN_UI);
            cmd.set("#UnmergeSlot[0].TextSpans", Message.raw("Unmerge this plot"));
            events.addEventBinding(CustomUIEventBindingType.Activating, "#UnmergeSlot[0]",
                EventData.of("Action", "Unmerge").append("Plot", plot.key()), false);
        }

        // ---- Always-available actions ----
        boolean canAuto = uuid != null && !plugin.atPlotCap(uuid);
        // Auto-claim depends only on the cap, not on where the player stands.
        cmd.set("#AutoSlot.Visible", canAuto);
        if (canAuto) {
            cmd.append("#AutoSlot", PlotPageUtil.BTN_UI);
            cmd.set("#AutoSlot[0].TextSpans", Message.raw("Claim next free plot"));
            events.addEventBinding(CustomUIEventBindingType.Activating, "#AutoSlot[0]",
                EventData.of("Action", "Auto"), false);
        }

        // Visit has no Visible toggle and is appended for every player, including one without a
        // uuid.
        cmd.append("#VisitSlot", PlotPageUtil.BTN_UI);
        cmd.set("#VisitSlot[0].TextSpans", Message.raw("Visit a player's plot"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#VisitSlot[0]",
            EventData.of("Action", "OpenVisit"), false);

        // ---- Your plots (dynamic rows) ----
        cmd.clear("#Rows");
        // Rows are cleared before appending, and the counter tracks the index each new row gets.
        // The first row is therefore #Rows[0], with buttons such as #Rows[0] #Btn1Slot[0].
        int row = 0;
        if (uuid != null) {
            for (FenmenexPlotWorld.MenuEntry e : plugin.ownedEntries(uuid)) {
                String base = "#Rows[" + row + "]";
                cmd.append("#Rows", PlotPageUtil.ROW_UI);
                cmd.set(base + " #Name.Text", PlotPageUtil.escapeUI(e.label));

                cmd.append(base + " #Btn1Slot", PlotPageUtil.BTN_UI);
                cmd.set(base + " #Btn1Slot[0].TextSpans", Message.raw("Home"));
                events.addEventBinding(CustomUIEventBindingType.Activating, base + " #Btn1Slot[0]",
                    EventData.of("Action", "Home").append("Plot", e.plotKey), false);

                cmd.append(base + " #Btn2Slot", PlotPageUtil.BTN_UI);
                cmd.set(base + " #Btn2Slot[0].TextSpans", Message.raw("Manage"));
                events.addEventBinding(CustomUIEventBindingType.Activating, base + " #Btn2Slot[0]",
                    EventData.of("Action", "Manage").append("Plot", e.plotKey), false);
                row++;
            }
        }
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull PlotEvent data) {
        FenmenexPlotWorld plugin = FenmenexPlotWorld.get();
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        // Events lacking a PlayerRef or an action are dropped, and unknown action names match no
        // case and do nothing.
        if (playerRef == null || data.action == null) return;
        World world = store.getExternalData().getWorld();

        switch (data.action) {
            case "Claim" -> {
                String result = plugin.claimUnderFeet(store, ref, world, playerRef);
                playerRef.sendMessage(Message.raw(result));
                // Claim and Auto close the page after sending the plugin's result text, whatever
                // that result says.
                PlotPageUtil.closePage(ref, store);
            }
            case "Auto" -> {
                String result = plugin.claimNextFreeAndTeleport(store, ref, world, playerRef);
                playerRef.sendMessage(Message.raw(result));
                PlotPageUtil.closePage(ref, store);
            }
            case "Home" -> {
                PlotData target = ownedPlotFromEvent(plugin, playerRef, data.plot);
                if (target == null) {
                    playerRef.sendMessage(Message.raw("That isn't your plot."));
                    return;
                }
                PlotPageUtil.closePage(ref, store);
                plugin.teleportToPlot(store, ref, world, target.px, target.pz);
            }
            case "Manage" -> {
                // Only an unparsable key stops this action; the raw key string is passed to
                // PlotManagePage unchanged.
                if (PlotPageUtil.parseKey(data.plot) == null) return;
                PlotPageUtil.openPage(ref, store, new PlotManagePage(playerRef, data.plot));
            }
            case "OpenVisit" -> {
                PlotPageUtil.openPage(ref, store, new PlotVisitPage(playerRef));
            }
            case "Merge" -> {
                PlotData target = ownedPlotFromEvent(plugin, playerRef, data.plot);
                if (target == null) {
                    playerRef.sendMessage(Message.raw("That isn't your plot."));
                    return;
                }
                String result = plugin.doMerge(store, ref, playerRef, target);
                playerRef.sendMessage(Message.raw(result));
                PlotPageUtil.closePage(ref, store);
            }
            case "Unmerge" -> {
                PlotData target = ownedPlotFromEvent(plugin, playerRef, data.plot);
                if (target == null) {
                    playerRef.sendMessage(Message.raw("That isn't your plot."));
                    return;
                }
                // The plot is re-read from the store at click time, so its merge state is checked
                // now rather than trusting the button shown at build time.
                if (target.mergeGroup == null || target.mergeGroup.isBlank()) {
                    playerRef.sendMessage(Message.raw("This plot isn't merged."));
                    return;
                }
                plugin.unmergeGroup(target);
                playerRef.sendMessage(Message.raw("Unmerged - the walls and roads are being rebuilt "
                    + "(props left on them are removed). Note: wall & underground styles were reset to the default look."));
                PlotPageUtil.closePage(ref, store);
            }
        }
    }

    /** Looks up a plot by event key and verifies the current player owns it (or is OP). */
    private static PlotData ownedPlotFromEvent(FenmenexPlotWorld plugin, PlayerRef playerRef, String plotKey) {
        // Returns null for an unparsable key, a position with no stored plot, or a plot the player
        // neither owns nor can reach as OP. Callers treat every null the same way.
        int[] coords = PlotPageUtil.parseKey(plotKey);
        if (coords == null) return null;
        PlotData plot = plugin.store().get(coords[0], coords[1]);
        if (plot == null) return null;
        if (!plot.isOwner(playerRef.getUuid().toString()) && !plugin.isOp(playerRef.getUuid())) return null;
        return plot;
    }
}
