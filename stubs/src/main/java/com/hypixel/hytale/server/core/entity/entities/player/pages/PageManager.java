// Stand-in for the Hytale server: which page a player has open.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

public class PageManager {

    @Nullable
    private volatile InteractiveCustomUIPage<?> customPage;

    /**
     * Builds the page and makes it the open page, unless the client refuses it (a layout or element it
     * names is missing, see {@link InteractiveCustomUIPage#sendUpdate}): then a line says why and the
     * open page stays as it was.
     */
    public void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store, InteractiveCustomUIPage<?> page) {
        UICommandBuilder commands = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        page.build(ref, commands, events, store);
        if (page.offer(commands, events, true)) customPage = page;
    }

    /** Switches to a built-in page, closing any custom page. */
    public void setPage(Ref<EntityStore> ref, Store<EntityStore> store, Page page) {
        customPage = null;
    }

    @Nullable
    public InteractiveCustomUIPage<?> getCustomPage() {
        return customPage;
    }
}
