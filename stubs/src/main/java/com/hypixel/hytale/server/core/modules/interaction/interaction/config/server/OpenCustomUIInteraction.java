// Stand-in for the Hytale server: custom pages that interactions can open, by page id.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.server;

import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.annotation.Nullable;

public final class OpenCustomUIInteraction {

    private static final Map<String, Function<PlayerRef, ? extends InteractiveCustomUIPage<?>>> PAGES =
            new ConcurrentHashMap<>();

    private OpenCustomUIInteraction() {
    }

    /** Registers how to make the page with this id for a player. */
    public static <P extends InteractiveCustomUIPage<?>> void registerSimple(JavaPlugin plugin, Class<P> pageClass,
                                                                            String id, Function<PlayerRef, P> factory) {
        PAGES.put(id, factory);
    }

    /** A new page for the player, or null if no page has this id. */
    @Nullable
    public static InteractiveCustomUIPage<?> createPage(String id, PlayerRef playerRef) {
        Function<PlayerRef, ? extends InteractiveCustomUIPage<?>> factory = PAGES.get(id);
        return factory == null ? null : factory.apply(playerRef);
    }
}
