/*
 * Builds a paged list of styles for one part of a plot, either its wall or its underground, and
 * applies the one the player picks. build looks up the plot from the stored key and puts "default"
 * ahead of the plugin's style choices. It draws at most ten options per page and adds
 * Previous/Next rows, and each Set button sends a SetStyle event carrying that option's token.
 * handleDataEvent handles Back and Page at once by opening a new page instance. SetStyle runs only
 * after the plot is found and the caller owns it or is an operator. wallMode chooses the part in
 * every step.
 */
package de.fenmenex.plotworld;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Paged icon list for picking a plot's wall or underground style.
 * Pick a style (or Default) to re-skin the chosen part.
 */
class PlotStylePickerPage extends InteractiveCustomUIPage<PlotEvent> {
    private static final String PAGE_UI = "Pages/PlotWorldList.ui";
    /**
     * Counts option rows only, because the Previous/Next rows are added after them, so one page
     * can hold up to twelve rows.
     */
    private static final int PAGE_SIZE = 10;

    private final String plotKey;
    /**
     * True selects the wall style and the wall block, while false selects the underground style
     * and the under-boundary block.
     */
    private final boolean wallMode;
    private final int pageIndex;

    public PlotStylePickerPage(@Nonnull PlayerRef ref, @Nonnull String plotKey, boolean wallMode) {
        this(ref, plotKey, wallMode, 0);
    }

    public PlotStylePickerPage(@Nonnull PlayerRef ref, @Nonnull String plotKey, boolean wallMode, int pageIndex) {
        super(ref, CustomPageLifetime.CanDismiss, PlotEvent.CODEC);
        this.plotKey = plotKey;
        this.wallMode = wallMode;
        // Negative indexes are clamped to 0 here, and indexes past the last page are clamped in
        // build once the option count is known.
        this.pageIndex = Math.max(0, pageIndex);
    }

    private PlotData plot(FenmenexPlotWorld plugin) {
        int[] k = PlotPageUtil.parseKey(plotKey);
        // An unparseable key gives a null array, which is treated the same as a plot that no
        // longer exists.
        return k == null ? null : plugin.store().get(k[0], k[1]);
    }

    /** Resolve a style token to its item icon, falling back to a stone icon when unknown or blank. */
    private static String iconFor(String token) {
        // Throwable is caught, so any failure in the asset lookup still yields the stone icon and
        // the row is still drawn.
        try {
            Item item = Item.getAssetMap().getAsset(token);
            if (item == null || item.getIcon() == null || item.getIcon().isBlank()) {
                return "Icons/ItemsGenerated/Rock_Stone.png";
            }
            return item.getIcon();
        } catch (Throwable ignored) {
            return "Icons/ItemsGenerated/Rock_Stone.png";
        }
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder cmd,
                      @Nonnull UIEventBuilder ev, @Nonnull Store<EntityStore> store) {
        FenmenexPlotWorld plugin = FenmenexPlotWorld.get();
        PlotData data = plot(plugin);

        cmd.append(PAGE_UI);
        cmd.set("#AddRow.Visible", false);
        cmd.set("#PageTitle.Text", wallMode ? "Wall Style" : "Underground Style");
        // When the plot can't be resolved, the current style shows as "?" and the rest of the page
        // still renders.
        String current = data == null ? "?" :
                plugin.styleLabel(wallMode ? data.wallStyle : data.underStyle);
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        // The permit note is added only when the player component is found and the plugin says
        // this player needs a style token.
        cmd.set("#SubTitle.Text", "Current: " + current + "."
                + (playerRef != null && plugin.styleTokenRequired(playerRef.getUuid()) ? " Each change uses 1 Style Permit." : ""));

        // "Default" first, then the style choices for this part.
        List<String> options = new ArrayList<>();
        // Sits at index 0, so it heads the first page and pushes every plugin style one slot
        // later.
        options.add("default");
        options.addAll(plugin.styleChoices(wallMode));
        // Ceiling division: 23 options gives (23 + 9) / 10 = 3 pages.
        int totalPages = Math.max(1, (options.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // A page past the end falls back to the last one: asking for page 5 of 3 shows index 2,
        // with start 20 and end min(23, 30) = 23.
        int safePage = Math.min(pageIndex, totalPages - 1);
        int start = safePage * PAGE_SIZE;
        int end = Math.min(options.size(), start + PAGE_SIZE);
        cmd.set("#ListHeader.Text", (wallMode ? "Wall block" : "Boundary block")
                + "  -  page " + (safePage + 1) + " / " + totalPages);

        cmd.append("#BackSlot", PlotPageUtil.BTN_UI);
        cmd.set("#BackSlot[0].TextSpans", Message.raw("< Back"));
        ev.addEventBinding(CustomUIEventBindingType.Activating, "#BackSlot[0]",
                EventData.of("Action", "Back"), false);

        cmd.clear("#Rows");
        int row = 0;
        for (int i = start; i < end; i++) {
            String token = options.get(i);
            String base = "#Rows[" + row++ + "]";
            cmd.append("#Rows", PlotPageUtil.ICON_ROW_UI);
            boolean isDefault = token.equals("default");
            // Default -> the configured block's icon; a style token -> its own icon.
            String tokenForIcon = isDefault
                    ? (wallMode ? plugin.config().wallBlock : plugin.config().underBoundaryBlock)
                    : token;
            cmd.set(base + " #Icon.AssetPath", iconFor(tokenForIcon));
            cmd.set(base + " #Name.Text", PlotPageUtil.escapeUI(isDefault ? "Default look" : plugin.styleLabel(token)));
            cmd.append(base + " #Btn1Slot", PlotPageUtil.BTN_UI);
            cmd.set(base + " #Btn1Slot[0].TextSpans", Message.raw("Set"));
            // The raw token, including "default", is sent back as Name and reaches setStyle
            // unchanged.
            ev.addEventBinding(CustomUIEventBindingType.Activating, base + " #Btn1Slot[0]",
                    EventData.of("Action", "SetStyle").append("Name", token), false);
        }

        // The button label shows the 1-based previous page and the event carries its 0-based
        // index, so on index 1 the label reads "< Page 1" and the event sends "0".
        if (safePage > 0) {
            String base = "#Rows[" + row++ + "]";
            cmd.append("#Rows", PlotPageUtil.ROW_UI);
            cmd.set(base + " #Name.Text", "Previous page");
            cmd.append(base + " #Btn1Slot", PlotPageUtil.BTN_UI);
            cmd.set(base + " #Btn1Slot[0].TextSpans", Message.raw("< Page " + safePage));
            ev.addEventBinding(CustomUIEventBindingType.Activating, base + " #Btn1Slot[0]",
                    EventData.of("Action", "Page").append("Name", String.valueOf(safePage - 1)), false);
        }
        // On index 0 of 3 pages, the label reads "Page 2 >" and the event sends "1".
        if (safePage < totalPages - 1) {
            String base = "#Rows[" + row++ + "]";
            cmd.append("#Rows", PlotPageUtil.ROW_UI);
            cmd.set(base + " #Name.Text", "Next page");
            cmd.append(base + " #Btn1Slot", PlotPageUtil.BTN_UI);
            cmd.set(base + " #Btn1Slot[0].TextSpans", Message.raw("Page " + (safePage + 2) + " >"));
            ev.addEventBinding(CustomUIEventBindingType.Activating, base + " #Btn1Slot[0]",
                    EventData.of("Action", "Page").append("Name", String.valueOf(safePage + 1)), false);
        }
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull PlotEvent evt) {
        FenmenexPlotWorld plugin = FenmenexPlotWorld.get();
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || evt.action == null) return;
        // Back and Page skip the plot and ownership checks.
        if ("Back".equals(evt.action)) {
            PlotPageUtil.openPage(ref, store, new PlotManagePage(playerRef, plotKey));
            return;
        }
        // A non-numeric page falls back to 0, and out-of-range numbers are clamped by the
        // constructor and by build.
        if ("Page".equals(evt.action) && evt.name != null) {
            int page = 0;
            try {
                page = Integer.parseInt(evt.name);
            } catch (NumberFormatException ignored) {
            }
            PlotPageUtil.openPage(ref, store, new PlotStylePickerPage(playerRef, plotKey, wallMode, page));
            return;
        }

        PlotData data = plot(plugin);
        if (data == null) { playerRef.sendMessage(Message.raw("This plot no longer exists.")); return; }
        if (!data.isOwner(playerRef.getUuid().toString()) && !plugin.isOp(playerRef.getUuid())) {
            playerRef.sendMessage(Message.raw("This isn't your plot.")); return;
        }
        // The text returned by setStyle is shown, and the manage page reopens whether or not the
        // change took effect.
        if ("SetStyle".equals(evt.action) && evt.name != null) {
            playerRef.sendMessage(Message.raw(plugin.setStyle(store, ref, playerRef, data, wallMode, evt.name)));
            PlotPageUtil.openPage(ref, store, new PlotManagePage(playerRef, plotKey));
        }
    }
}
