// Stand-in for the Hytale server: an item asset.
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.server.core.asset.AssetMap;

import javax.annotation.Nullable;

/** {@link AssetMap#register(String)} makes an item without icon and with a use distance of 5. */
public class Item {

    private static final AssetMap<Item> ASSET_MAP = new AssetMap<>(
            name -> new Item(name, null, new InteractionConfiguration(5f)), null);

    private final String id;
    @Nullable
    private final String icon;
    private final InteractionConfiguration interactionConfig;

    public Item(String id, @Nullable String icon, InteractionConfiguration interactionConfig) {
        this.id = id;
        this.icon = icon;
        this.interactionConfig = interactionConfig;
    }

    public static AssetMap<Item> getAssetMap() {
        return ASSET_MAP;
    }

    public String getId() {
        return id;
    }

    @Nullable
    public String getIcon() {
        return icon;
    }

    public InteractionConfiguration getInteractionConfig() {
        return interactionConfig;
    }

    @Override
    public String toString() {
        return id;
    }
}
