/*
 * Holds a road design as a sparse list of block cells inside one repeat period (plot size plus
 * road width) and turns it into a dense lookup table. resolve succeeds only when the saved plot
 * size and road width match the ones requested. The Resolved table then answers the block id, name
 * and rotation for each column and height, with -1 meaning no block.
 */
package de.fenmenex.plotworld;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.ToIntFunction;

public class PlotRoadTemplate {

    public static final int DEFAULT_MAX_HEIGHT = 16;

    public String name;
    public int plotSize;
    public int roadWidth;
    /**
     * Caps how many height layers Resolved keeps, whatever the tallest cell.
     */
    public int maxHeight = DEFAULT_MAX_HEIGHT;
    public List<Cell> cells = new ArrayList<>();

    public static class Cell {
        public int tx;
        public int ty;
        public int tz;
        public String block;
        public int rot;

        public Cell() { }

        public Cell(int tx, int ty, int tz, String block, int rot) {
            this.tx = tx;
            this.ty = ty;
            this.tz = tz;
            this.block = block;
            this.rot = rot;
        }
    }

    /**
     * For example, plotSize 32 and roadWidth 5 give 37.
     */
    public int period() {
        return plotSize + roadWidth;
    }

    /**
     * Returns null on a size or width mismatch, so a design saved for another layout is not used;
     * a null cells list is replaced by an empty one.
     */
    public Resolved resolve(int size, int width, ToIntFunction<String> blockIdOf) {
        if (plotSize != size || roadWidth != width) return null;
        if (cells == null) cells = new ArrayList<>();
        return new Resolved(this, blockIdOf);
    }

    public static final class Resolved {
        public final int period;
        public final int maxH;
        private final int[] ids;
        private final String[] names;
        private final int[] rots;

        Resolved(PlotRoadTemplate t, ToIntFunction<String> blockIdOf) {
            this.period = t.period();
            int top = 0;
            for (PlotRoadTemplate.Cell c : t.cells) {
                if (c != null && c.ty > top) top = c.ty;
            }
            // With cells up to ty 20 and maxHeight 16, maxH is 16 (17 layers); with cells only at
            // ty 0, maxH is 0 (one layer).
            this.maxH = Math.min(top, Math.max(t.maxHeight, 1));
            int layers = maxH + 1;
            // One slot per column and layer: period × period × layers.
            this.ids = new int[period * period * layers];
            this.names = new String[ids.length];
            this.rots = new int[ids.length];
            // -1 marks empty slots; their names stay null and their rotations 0.
            Arrays.fill(ids, -1);
            for (PlotRoadTemplate.Cell c : t.cells) {
                if (c == null || c.block == null) continue;
                // Cells outside the period or above maxH are dropped without notice.
                if (c.tx < 0 || c.tx >= period || c.tz < 0 || c.tz >= period) continue;
                if (c.ty < 0 || c.ty > maxH) continue;
                int id = blockIdOf.applyAsInt(c.block);
                // Ids of zero or below are treated as unknown blocks and skipped.
                if (id <= 0) continue;
                int i = idx(c.tx, c.tz, c.ty);
                ids[i] = id;
                names[i] = c.block;
                rots[i] = c.rot;
            }
        }

        // Flattened index: column (tx, tz), then height layer ty.
        private int idx(int tx, int tz, int ty) {
            // With period 37 and maxH 16, (tx 2, tz 3, ty 5) gives (2*37+3)*17+5 = 1314.
            return (tx * period + tz) * (maxH + 1) + ty;
        }

        /**
         * Callers must keep tx and tz in 0..period-1 and ty in 0..maxH; nothing is checked here.
         */
        public int id(int tx, int tz, int ty) {
            return ids[idx(tx, tz, ty)];
        }

        public String name(int tx, int tz, int ty) {
            return names[idx(tx, tz, ty)];
        }

        public int rot(int tx, int tz, int ty) {
            return rots[idx(tx, tz, ty)];
        }
    }
}
