// Stand-in for the Hytale server: a fluid asset.
package com.hypixel.hytale.server.core.asset.type.fluid;

import com.hypixel.hytale.server.core.asset.AssetMap;

/** Index 0 is "Empty". {@link AssetMap#register(String)} makes a fluid that cannot occupy solid blocks. */
public class Fluid {

    private static final AssetMap<Fluid> ASSET_MAP = new AssetMap<>(name -> new Fluid(name, new FluidTicker(false)), "Empty");

    private final String id;
    private final FluidTicker ticker;

    public Fluid(String id, FluidTicker ticker) {
        this.id = id;
        this.ticker = ticker;
    }

    public static AssetMap<Fluid> getAssetMap() {
        return ASSET_MAP;
    }

    public FluidTicker getTicker() {
        return ticker;
    }

    @Override
    public String toString() {
        return id;
    }
}
