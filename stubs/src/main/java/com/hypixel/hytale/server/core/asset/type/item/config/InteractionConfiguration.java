// Stand-in for the Hytale server: how far an item reaches.
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.protocol.GameMode;

/** The same use distance in every game mode. */
public class InteractionConfiguration {

    private final float useDistance;

    public InteractionConfiguration(float useDistance) {
        this.useDistance = useDistance;
    }

    public float getUseDistance(GameMode gameMode) {
        return useDistance;
    }
}
