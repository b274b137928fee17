// Stand-in for the Hytale server: the assets of one kind, by name and by index.
package com.hypixel.hytale.server.core.asset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nullable;

/**
 * Indices are given in registration order. An unknown name has the index {@link Integer#MIN_VALUE};
 * an unknown index or name has a null asset. Registering a known name again replaces its asset and
 * keeps its index.
 */
public class AssetMap<V> {

    private final Function<String, V> factory;
    private final List<V> assets = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    private final Map<String, Integer> indices = new HashMap<>();

    /**
     * @param factory   makes the asset for {@link #register(String)}
     * @param reserved0 if non-null, registered first so that it has index 0
     */
    public AssetMap(Function<String, V> factory, @Nullable String reserved0) {
        this.factory = factory;
        if (reserved0 != null) register(reserved0);
    }

    /** Registers an asset made by this map's factory; returns its index. */
    public int register(String name) {
        return register(name, factory.apply(name));
    }

    public synchronized int register(String name, V asset) {
        Integer index = indices.get(name);
        if (index != null) {
            assets.set(index, asset);
            return index;
        }
        assets.add(asset);
        names.add(name);
        indices.put(name, assets.size() - 1);
        return assets.size() - 1;
    }

    public synchronized int getIndex(String name) {
        Integer index = name == null ? null : indices.get(name);
        return index == null ? Integer.MIN_VALUE : index;
    }

    @Nullable
    public synchronized V getAsset(int index) {
        return index >= 0 && index < assets.size() ? assets.get(index) : null;
    }

    /** The name registered at the index, or null. */
    @Nullable
    public synchronized String getName(int index) {
        return index >= 0 && index < names.size() ? names.get(index) : null;
    }

    @Nullable
    public synchronized V getAsset(String name) {
        Integer index = name == null ? null : indices.get(name);
        return index == null ? null : assets.get(index);
    }
}
