/*
 * An operator menu for creating the plot world or redesigning its roads. build checks whether the
 * world exists on disk and whether any plots exist. With no world, it shows a default-roads create
 * button and a custom-roads button. With a world, it shows only the custom button, relabelled as
 * the road workshop, plus two notes when plots exist. handleDataEvent rechecks operator rights,
 * closes the page and then starts the chosen action.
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

import javax.annotation.Nonnull;

class PlotSetupPage extends InteractiveCustomUIPage<PlotEvent> {

    private static final String PAGE_UI = "Pages/PlotWorldSetup.ui";

    public PlotSetupPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, PlotEvent.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder cmd,
                      @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        FenmenexPlotWorld plugin = FenmenexPlotWorld.get();
        // Both flags are read once per build, so the labels show the state at the moment the page
        // opened.
        boolean hasWorld = plugin.plotWorldOnDisk();
        boolean hasPlots = !plugin.store().all().isEmpty();

        cmd.append(PAGE_UI);
        cmd.set("#PageTitle.Text", "Plot World Setup");
        cmd.set("#StatusLabel.Text", hasWorld
            ? "Your plot world ALREADY EXISTS. Option 2 lets you (re)design its roads."
            : "No plot world yet. Pick how you want to create it:");

        // With a world present, the slot is hidden and left empty, so no SetupDefault binding
        // exists.
        cmd.set("#DefaultSlot.Visible", !hasWorld);
        if (!hasWorld) {
            cmd.append("#DefaultSlot", PlotPageUtil.BTN_UI);
            cmd.set("#DefaultSlot[0].TextSpans", Message.raw("Create now (default roads)"));
            events.addEventBinding(CustomUIEventBindingType.Activating, "#DefaultSlot[0]",
                EventData.of("Action", "SetupDefault"), false);
        }

        // Both notes appear only when the world exists and already has plots.
        cmd.set("#ApplyNote1.Visible", hasWorld && hasPlots);
        cmd.set("#ApplyNote2.Visible", hasWorld && hasPlots);
        cmd.append("#CustomSlot", PlotPageUtil.BTN_UI);
        cmd.set("#CustomSlot[0].TextSpans", Message.raw(hasWorld
            ? "Open the road workshop" : "Create with custom roads"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#CustomSlot[0]",
            EventData.of("Action", "SetupCustom"), false);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull PlotEvent data) {
        FenmenexPlotWorld plugin = FenmenexPlotWorld.get();
        PlayerRef pr = store.getComponent(ref, PlayerRef.getComponentType());
        if (pr == null || data.action == null) return;
        // Rights are checked on every click, so a non-operator's click ends with this message.
        if (!plugin.isOp(pr.getUuid())) { pr.sendMessage(Message.raw("This is an OP-only menu.")); return; }
        // The world that the clicking player's entity store belongs to.
        World w = store.getExternalData().getWorld();

        switch (data.action) {
            case "SetupDefault" -> {
                // The page is closed before the action starts, so whatever follows runs with no
                // menu open.
                PlotPageUtil.closePage(ref, store);
                plugin.createWorldDefault(pr);
            }
            case "SetupCustom" -> {
                PlotPageUtil.closePage(ref, store);
                // The world's existence is checked again at click time rather than reusing build's
                // value, so a world created after the page opened sends the click to the workshop;
                // unknown actions fall through the switch and do nothing.
                if (plugin.plotWorldOnDisk()) plugin.enterWorkshop(store, ref, pr, w);
                else plugin.startRoadWizard(store, ref, pr, w);
            }
        }
    }
}
