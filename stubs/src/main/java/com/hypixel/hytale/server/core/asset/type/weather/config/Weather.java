// Stand-in for the Hytale server: a weather asset.
package com.hypixel.hytale.server.core.asset.type.weather.config;

import com.hypixel.hytale.server.core.asset.AssetMap;

/** Index 0 is reserved ("Empty"). */
public class Weather {

    private static final AssetMap<Weather> ASSET_MAP = new AssetMap<>(Weather::new, "Empty");

    private final String id;

    public Weather(String id) {
        this.id = id;
    }

    public static AssetMap<Weather> getAssetMap() {
        return ASSET_MAP;
    }

    @Override
    public String toString() {
        return id;
    }
}
