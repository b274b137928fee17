package de.fenmenex.plotworld;

/**
 * Pure (Hytale-free) layout math.
 *
 * The layout tiles the area into "slots" of {@code plotSize + roadWidth} blocks. Within each slot:
 * <pre>
 *   local x,z in [0, plotSize)            -> the plot footprint
 *   the outermost ring of that square     -> the wall
 *   local x,z in [plotSize, period)       -> the road
 * </pre>
 *
 * Conventions:
 *   - {@code floorDiv}/{@code floorMod} tiling (never truncating division), so negative coordinates
 *     behave and grid bands stay consistent across the origin.
 *   - {@code plotMinX/Z(px)} is the footprint's min corner (wall ring included);
 *     {@code plotCenterX/Z(px)} is the centre of the footprint.
 */
public final class PlotMath {

    private PlotMath() {}

    /** Non-negative remainder for {@code m > 0}, so negative axes tile like positive ones. */
    public static int mod(int n, int m) {
        // Java's % keeps the sign of n: -1 % 10 is -1, so adding m gives 9.
        int r = n % m;
        return r < 0 ? r + m : r;
    }

    /** Floor of {@code a / b} - the tiling quotient. */
    public static int div(int a, int b) {
        // floorDiv(-1, 40) is -1, while -1 / 40 would be 0 and wrongly put x = -1 in slot 0.
        return Math.floorDiv(a, b);
    }

    /** What a world column is: interior of a plot, its wall ring, or the road. */
    public enum Column { PLOT, WALL, ROAD }

    /**
     * Classify the world column at (x,z): PLOT/WALL sit inside a slot's plotSize square (WALL on its
     * outer ring); ROAD is the rest.
     */
    public static Column classify(int x, int z, int plotSize, int roadWidth) {
        // With plotSize 32 and roadWidth 8, period is 40. x = 0 and x = 31 are wall, x = 32..39 is
        // road, and x = -1 gives local 39, so road.
        int period = plotSize + roadWidth;
        int lx = mod(x, period), lz = mod(z, period);
        boolean plot = lx < plotSize && lz < plotSize;
        if (!plot) return Column.ROAD;
        // The ring is local 0 or plotSize - 1 on either axis, so the interior is (plotSize - 2)
        // squared.
        boolean wall = lx == 0 || lx == plotSize - 1 || lz == 0 || lz == plotSize - 1;
        return wall ? Column.WALL : Column.PLOT;
    }

    // Slot index of a world coordinate along each axis.
    public static int plotX(int x, int plotSize, int roadWidth) { return div(x, plotSize + roadWidth); }
    public static int plotZ(int z, int plotSize, int roadWidth) { return div(z, plotSize + roadWidth); }

    /** Whether (x,z) is in a plot's interior (not its wall ring, not the road). */
    public static boolean isPlotInterior(int x, int z, int plotSize, int roadWidth) {
        return classify(x, z, plotSize, roadWidth) == Column.PLOT;
    }

    /** Min corner of plot (px)'s plotSize-square footprint, wall ring included. */
    public static int plotMinX(int px, int plotSize, int roadWidth) { return px * (plotSize + roadWidth); }
    public static int plotMinZ(int pz, int plotSize, int roadWidth) { return pz * (plotSize + roadWidth); }

    /** Max corner (inclusive) of the plotSize-square footprint, wall ring included. */
    public static int plotMaxX(int px, int plotSize, int roadWidth) { return plotMinX(px, plotSize, roadWidth) + plotSize - 1; }
    public static int plotMaxZ(int pz, int plotSize, int roadWidth) { return plotMinZ(pz, plotSize, roadWidth) + plotSize - 1; }

    /** Centre of plot (px)'s footprint. */
    public static int plotCenterX(int px, int plotSize, int roadWidth) { return plotMinX(px, plotSize, roadWidth) + plotSize / 2; }
    public static int plotCenterZ(int pz, int plotSize, int roadWidth) { return plotMinZ(pz, plotSize, roadWidth) + plotSize / 2; }

    /** Whether (x,z) is within plot (px,pz)'s plotSize-square footprint (interior + its wall ring). */
    public static boolean isInPlotFootprint(int x, int z, int px, int pz, int plotSize, int roadWidth) {
        return x >= plotMinX(px, plotSize, roadWidth) && x <= plotMaxX(px, plotSize, roadWidth)
                && z >= plotMinZ(pz, plotSize, roadWidth) && z <= plotMaxZ(pz, plotSize, roadWidth);
    }
}
