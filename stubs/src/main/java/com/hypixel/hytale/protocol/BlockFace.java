// Stand-in for the Hytale server: a block face as the client reports it.
package com.hypixel.hytale.protocol;

public enum BlockFace {
    Up,
    Down,
    North,
    South,
    East,
    West
}
