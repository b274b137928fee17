// Stand-in for the Hytale server: walks the blocks a line segment passes through.
package com.hypixel.hytale.math.iterator;

import org.joml.Vector3d;

public final class BlockIterator {

    private BlockIterator() {
    }

    /** Called per block with the block and the points where the segment enters and leaves it. */
    @FunctionalInterface
    public interface BlockIteratorProcedure {
        boolean accept(int x, int y, int z, double enterX, double enterY, double enterZ,
                       double exitX, double exitY, double exitZ);
    }

    /**
     * Visits the blocks from {@code from} to {@code to} in order (a 3D DDA). Stops when the procedure
     * returns false; returns false then, true when the end block was reached.
     */
    public static boolean iterateFromTo(Vector3d from, Vector3d to, BlockIteratorProcedure procedure) {
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int endX = (int) Math.floor(to.x), endY = (int) Math.floor(to.y), endZ = (int) Math.floor(to.z);
        int stepX = (int) Math.signum(dx), stepY = (int) Math.signum(dy), stepZ = (int) Math.signum(dz);
        // t runs from 0 (from) to 1 (to); tMax* is the t of the next grid plane on each axis.
        double tDeltaX = dx != 0 ? Math.abs(1 / dx) : Double.POSITIVE_INFINITY;
        double tDeltaY = dy != 0 ? Math.abs(1 / dy) : Double.POSITIVE_INFINITY;
        double tDeltaZ = dz != 0 ? Math.abs(1 / dz) : Double.POSITIVE_INFINITY;
        double tMaxX = dx > 0 ? (x + 1 - from.x) / dx : dx < 0 ? (x - from.x) / dx : Double.POSITIVE_INFINITY;
        double tMaxY = dy > 0 ? (y + 1 - from.y) / dy : dy < 0 ? (y - from.y) / dy : Double.POSITIVE_INFINITY;
        double tMaxZ = dz > 0 ? (z + 1 - from.z) / dz : dz < 0 ? (z - from.z) / dz : Double.POSITIVE_INFINITY;
        int steps = Math.abs(endX - x) + Math.abs(endY - y) + Math.abs(endZ - z);
        double t = 0;
        for (int i = 0; ; i++) {
            double tNext = Math.min(1, Math.min(tMaxX, Math.min(tMaxY, tMaxZ)));
            if (!procedure.accept(x, y, z, from.x + dx * t, from.y + dy * t, from.z + dz * t,
                    from.x + dx * tNext, from.y + dy * tNext, from.z + dz * tNext)) {
                return false;
            }
            if (i >= steps || tNext >= 1) return true;
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
                x += stepX;
                t = tMaxX;
                tMaxX += tDeltaX;
            } else if (tMaxY <= tMaxZ) {
                y += stepY;
                t = tMaxY;
                tMaxY += tDeltaY;
            } else {
                z += stepZ;
                t = tMaxZ;
                tMaxZ += tDeltaZ;
            }
        }
    }
}
