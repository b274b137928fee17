// Stand-in for the Hytale server: a world's game time (entity-store resource).
package com.hypixel.hytale.server.core.modules.time;

import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.time.Instant;
import java.time.ZoneOffset;

/** Game time is an instant counted from {@link #ZERO_YEAR}; it starts there. */
public class WorldTimeResource {

    public static final Instant ZERO_YEAR = Instant.parse("0001-01-01T00:00:00Z");
    public static final ZoneOffset ZONE_OFFSET = ZoneOffset.UTC;

    private static final ResourceType<EntityStore, WorldTimeResource> TYPE = new ResourceType<>();

    private volatile Instant gameTime = ZERO_YEAR;

    public static ResourceType<EntityStore, WorldTimeResource> getResourceType() {
        return TYPE;
    }

    public Instant getGameTime() {
        return gameTime;
    }

    public void setGameTime(Instant gameTime) {
        this.gameTime = gameTime;
    }
}
