// Stand-in for the Hytale server: a block face with its outward direction.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import org.joml.Vector3i;

public enum BlockFace {
    Up(0, 1, 0),
    Down(0, -1, 0),
    North(0, 0, -1),
    South(0, 0, 1),
    East(1, 0, 0),
    West(-1, 0, 0);

    private final int dx;
    private final int dy;
    private final int dz;

    BlockFace(int dx, int dy, int dz) {
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    public static BlockFace fromProtocolFace(com.hypixel.hytale.protocol.BlockFace face) {
        return valueOf(face.name());
    }

    /** A new vector each call. */
    public Vector3i getDirection() {
        return new Vector3i(dx, dy, dz);
    }
}
