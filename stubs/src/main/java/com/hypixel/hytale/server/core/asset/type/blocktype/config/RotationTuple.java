// Stand-in for the Hytale server: a block rotation, by rotation index.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

public final class RotationTuple {

    private final int index;

    private RotationTuple(int index) {
        this.index = index;
    }

    public static RotationTuple get(int index) {
        return new RotationTuple(index);
    }

    public int index() {
        return index;
    }
}
