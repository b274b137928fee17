// Stand-in for the Hytale server: the weather last sent to a player (entity component).
package com.hypixel.hytale.builtin.weather.components;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class WeatherTracker {

    private static final ComponentType<EntityStore, WeatherTracker> TYPE =
            EntityStore.REGISTRY.registerComponent(WeatherTracker.class, "WeatherTracker", null);

    private volatile int weatherIndex;

    public WeatherTracker() {
    }

    public static ComponentType<EntityStore, WeatherTracker> getComponentType() {
        return TYPE;
    }

    /** Forgets the weather sent, so the next one is sent anew. */
    public void clear() {
        weatherIndex = 0;
    }

    /** The weather index last sent; 0 when none. */
    public int getWeatherIndex() {
        return weatherIndex;
    }

    public void setWeatherIndex(int weatherIndex) {
        this.weatherIndex = weatherIndex;
    }
}
