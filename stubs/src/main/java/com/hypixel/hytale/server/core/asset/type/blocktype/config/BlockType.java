// Stand-in for the Hytale server: a block type asset.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.hypixel.hytale.server.core.asset.AssetMap;
import com.hypixel.hytale.server.core.universe.world.connectedblocks.ConnectedBlockRuleSet;

import javax.annotation.Nullable;

/** Index 0 is "Empty". {@link AssetMap#register(String)} makes a solid block without connection rules. */
public class BlockType {

    private static final AssetMap<BlockType> ASSET_MAP = new AssetMap<>(
            name -> new BlockType(name, !"Empty".equals(name), null), "Empty");

    private final String id;
    private final boolean solid;
    @Nullable
    private final ConnectedBlockRuleSet connectedBlockRuleSet;

    public BlockType(String id, boolean solid, @Nullable ConnectedBlockRuleSet connectedBlockRuleSet) {
        this.id = id;
        this.solid = solid;
        this.connectedBlockRuleSet = connectedBlockRuleSet;
    }

    public static AssetMap<BlockType> getAssetMap() {
        return ASSET_MAP;
    }

    public String getId() {
        return id;
    }

    @Nullable
    public ConnectedBlockRuleSet getConnectedBlockRuleSet() {
        return connectedBlockRuleSet;
    }

    public boolean isSolid() {
        return solid;
    }

    @Override
    public String toString() {
        return id;
    }
}
