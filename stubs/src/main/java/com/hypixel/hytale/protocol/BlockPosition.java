// Stand-in for the Hytale server: a block position.
package com.hypixel.hytale.protocol;

public class BlockPosition {

    public int x;
    public int y;
    public int z;

    public BlockPosition(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
