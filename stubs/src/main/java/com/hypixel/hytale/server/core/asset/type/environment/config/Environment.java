// Stand-in for the Hytale server: an environment asset.
package com.hypixel.hytale.server.core.asset.type.environment.config;

import com.hypixel.hytale.server.core.asset.AssetMap;

/** Index 0 is reserved ("Empty"). */
public class Environment {

    private static final AssetMap<Environment> ASSET_MAP = new AssetMap<>(Environment::new, "Empty");

    private final String id;

    public Environment(String id) {
        this.id = id;
    }

    public static AssetMap<Environment> getAssetMap() {
        return ASSET_MAP;
    }

    @Override
    public String toString() {
        return id;
    }
}
