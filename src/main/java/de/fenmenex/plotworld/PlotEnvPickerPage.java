/*
 * Shows one list page that lets a plot owner or operator pick either a weather or a time of day
 * for a plot; weatherMode, set at construction, decides which. build fills the shared list UI with
 * an "off" row followed by the plugin's GUI_WEATHERS or GUI_TIMES, and binds each row's Set button
 * to a SetEnv event that carries the option name. handleDataEvent receives those events as
 * PlotEvent, reads the plot from the store again by its key, applies the choice through setWeather
 * or setTime, and returns to PlotManagePage. The Back button returns there as well.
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

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/** Picker page: pick a weather or a time from a list.
    The current value is shown in the subtitle. Applies to the whole merge
    if the plot is merged. */
class PlotEnvPickerPage extends InteractiveCustomUIPage<PlotEvent> {

    private static final String PAGE_UI = "Pages/PlotWorldList.ui";
    /**
     * Only the key is kept, not the PlotData, so each build and each event looks the plot up
     * afresh and sees any deletion made in between.
     */
    private final String plotKey;
    private final boolean weatherMode; // true = weather, false = time of day

    public PlotEnvPickerPage(@Nonnull PlayerRef playerRef, @Nonnull String plotKey, boolean weatherMode) {
        super(playerRef, CustomPageLifetime.CanDismiss, PlotEvent.CODEC);
        this.plotKey = plotKey;
        this.weatherMode = weatherMode;
    }

    private PlotData plot(FenmenexPlotWorld plugin) {
        int[] xz = PlotPageUtil.parseKey(plotKey);
        // An unparsable key and a plot missing from the store both give null.
        return xz == null ? null : plugin.store().get(xz[0], xz[1]);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder cmd,
                      @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        FenmenexPlotWorld plugin = FenmenexPlotWorld.get();
        PlotData plot = plot(plugin);
        cmd.append(PAGE_UI);
        // The shared list layout has an add row that this picker does not use, so it is hidden.
        cmd.set("#AddRow.Visible", false);
        cmd.set("#PageTitle.Text", weatherMode ? "Weather" : "Time of Day");
        cmd.set("#SubTitle.Text", "Current: "
                + (plot == null ? "?" : (weatherMode ? plugin.weatherLabel(plot) : plugin.timeLabel(plot)))
                + ". Pick one - applies to the whole merge if merged.");
        cmd.set("#ListHeader.Text", weatherMode ? "Weather" : "Time");

        cmd.append("#BackSlot", PlotPageUtil.BTN_UI);
        cmd.set("#BackSlot[0].TextSpans", Message.raw("< Back"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#BackSlot[0]",
                EventData.of("Action", "Back"), false);

        List<String> options = new ArrayList<>();
        options.add("off"); // off = follow the world default again
        options.addAll(weatherMode ? FenmenexPlotWorld.GUI_WEATHERS : FenmenexPlotWorld.GUI_TIMES);

        // Clearing first makes row indexes start at 0, so each "#Rows[i]" selector built below
        // points at the row appended in the same pass.
        cmd.clear("#Rows");
        int i = 0;
        for (String opt : options) {
            String sel = "#Rows[" + i + "]";
            cmd.append("#Rows", PlotPageUtil.ROW_UI);
            cmd.set(sel + " #Name.Text", PlotPageUtil.escapeUI(opt.equals("off") ? "Follow world (off)" : opt));
            cmd.append(sel + " #Btn1Slot", PlotPageUtil.BTN_UI);
            cmd.set(sel + " #Btn1Slot[0].TextSpans", Message.raw("Set"));
            events.addEventBinding(CustomUIEventBindingType.Activating, sel + " #Btn1Slot[0]",
                    EventData.of("Action", "SetEnv").append("Name", opt), false);
            i++;
        }
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull PlotEvent data) {
        FenmenexPlotWorld plugin = FenmenexPlotWorld.get();
        PlayerRef pr = store.getComponent(ref, PlayerRef.getComponentType());
        if (pr == null || data.action == null) return;

        // Back is handled before the plot lookup, so it still works after the plot is gone.
        if ("Back".equals(data.action)) {
            PlotPageUtil.openPage(ref, store, new PlotManagePage(pr, plotKey));
            return;
        }
        PlotData plot = plot(plugin);
        if (plot == null) { pr.sendMessage(Message.raw("This plot no longer exists.")); return; }
        // Ownership is checked again on every event instead of relying on the check made when the
        // page was opened.
        if (!plot.isOwner(pr.getUuid().toString()) && !plugin.isOp(pr.getUuid())) {
            pr.sendMessage(Message.raw("This isn't your plot.")); return;
        }
        if ("SetEnv".equals(data.action) && data.name != null) {
            pr.sendMessage(Message.raw(weatherMode ? plugin.setWeather(plot, data.name) : plugin.setTime(plot, data.name)));
            PlotPageUtil.openPage(ref, store, new PlotManagePage(pr, plotKey));
        }
    }
}
