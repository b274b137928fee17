// Stand-in for the Hytale server: a world's settings.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;

import java.util.UUID;

import javax.annotation.Nullable;

public class WorldConfig {

    private final UUID uuid;
    private final long seed;
    @Nullable
    private volatile IWorldGen defaultSpawnProvider;
    private volatile boolean changed;
    private volatile boolean worldEventsEnabled = true;

    public WorldConfig(UUID uuid, long seed) {
        this.uuid = uuid;
        this.seed = seed;
    }

    public UUID getUuid() {
        return uuid;
    }

    public long getSeed() {
        return seed;
    }

    public void setDefaultSpawnProvider(IWorldGen spawnProvider) {
        this.defaultSpawnProvider = spawnProvider;
    }

    @Nullable
    public IWorldGen getDefaultSpawnProvider() {
        return defaultSpawnProvider;
    }

    /** Flags the config as changed (to be saved). */
    public void markChanged() {
        changed = true;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setWorldEventsEnabled(boolean enabled) {
        this.worldEventsEnabled = enabled;
    }

    public boolean isWorldEventsEnabled() {
        return worldEventsEnabled;
    }
}
