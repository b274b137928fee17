package de.fenmenex.plotworld;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Shared plumbing for the custom pages: closing/opening pages through the player's
 * {@code PageManager}, UI-string escaping, and plot-key parsing.
 */
final class PlotPageUtil {

    /** The shared row / button templates. */
    static final String ROW_UI = "Pages/PlotWorldRow.ui";
    static final String ICON_ROW_UI = "Pages/PlotWorldIconRow.ui";
    static final String BTN_UI = "Pages/PlotWorldButton.ui";

    private PlotPageUtil() {}

    /** Opens {@code page} through the player's {@code PageManager}. */
    static void openPage(Ref<EntityStore> ref, Store<EntityStore> store, InteractiveCustomUIPage<?> page) {
        Player pl = store.getComponent(ref, Player.getComponentType());
        if (pl == null) return;
        try {
            // Any exception while opening is swallowed; the caller gets no signal that the page
            // didn't open.
            pl.getPageManager().openCustomPage(ref, store, page);
        } catch (Exception ignored) {
        }
    }

    /** Closes any open custom page on the viewer. */
    static void closePage(Ref<EntityStore> ref, Store<EntityStore> store) {
        Player pl = store.getComponent(ref, Player.getComponentType());
        if (pl == null) return;
        try {
            pl.getPageManager().setPage(ref, store, Page.None);
        } catch (Exception ignored) {
        }
    }

    /** Escapes a string for interpolation into a double-quoted .ui string literal. */
    static String escapeUI(String s) {
        // Null renders as an empty string.
        if (s == null) return "";
        // Backslashes are doubled first, so the ones added before quotes aren't doubled again: a"b
        // becomes a\"b.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /** Parses a {@code px:pz} plot key, or {@code null} if malformed. */
    static int[] parseKey(String plotKey) {
        if (plotKey == null) return null;
        try {
            // "3:-2" gives [3, -2], and parts after the second are ignored. A missing second part
            // or non-number throws and yields null.
            String[] a = plotKey.split(":");
            return new int[]{Integer.parseInt(a[0].trim()), Integer.parseInt(a[1].trim())};
        } catch (Exception e) {
            return null;
        }
    }
}
