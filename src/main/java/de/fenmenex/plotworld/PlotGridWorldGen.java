/*
 * Generates each chunk of a flat plot world by classifying every column through PlotMath.classify
 * and stacking blocks for it: bedrock at y 0, filler up to floorY, then a floor, road or wall
 * surface. Classification uses only world coordinates and the grid sizes, so neighbouring chunks
 * agree on plot borders with no shared state, and the generator holds no mutable fields. A
 * non-null road template decorates road surfaces and the space above them. A positive workshop
 * stage id switches to a wall-less flat stage. Spawn points come from the same grid maths.
 */
package de.fenmenex.plotworld;

import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.worldgen.GeneratedBlockChunk;
import com.hypixel.hytale.server.core.universe.world.worldgen.GeneratedChunk;
import com.hypixel.hytale.server.core.universe.world.worldgen.GeneratedEntityChunk;
import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;
import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenTimingsCollector;

import de.fenmenex.plotworld.PlotMath.Column;

import it.unimi.dsi.fastutil.longs.Long2FloatFunction;

import java.util.concurrent.CompletableFuture;
import java.util.function.LongPredicate;

/**
 * Flat plot grid: plots framed by a wall ring and separated by roads.
 *
 * <p>Every column is classified by {@link PlotMath} alone, so plots and roads
 * line up across chunk borders without any cross-chunk coordination, and all
 * blocks are written directly into the {@link GeneratedBlockChunk}.
 */
public final class PlotGridWorldGen implements IWorldGen {

    /**
     * Columns per chunk side: chunk (cx, cz) covers world x from cx*32 to cx*32+31, so chunk -1
     * covers -32 to -1.
     */
    private static final int CHUNK = 32;

    /**
     * Grid geometry handed to PlotMath; the workshop branch treats one grid cell as plotSize +
     * roadWidth blocks along each axis.
     */
    private final int plotSize;
    private final int roadWidth;
    /**
     * Height of the surface layer: filler fills y 1 to floorY-1, and walls and decorations sit
     * above floorY.
     */
    private final int floorY;
    /**
     * Block ids for each layer; place skips any id of 0 or below, leaving that block empty.
     * idUnderBoundary only takes effect when positive.
     */
    private final int idBedrock, idFilling, idFloor, idWall, idRoad, idUnderBoundary, envId, tintId;
    /** Road decoration template, or null. */
    private final PlotRoadTemplate.Resolved template;
    /** > 0 = "workshop" terrain: flat stage surface instead of floor + wall ring. */
    private final int workshopStageId;

    public PlotGridWorldGen(int plotSize, int roadWidth, int floorY,
                            int idBedrock, int idFilling, int idFloor, int idWall,
                            int idRoad, int idUnderBoundary, int envId, int tintId,
                            PlotRoadTemplate.Resolved template, int workshopStageId) {
        this.plotSize = plotSize;
        this.roadWidth = roadWidth;
        this.floorY = floorY;
        this.idBedrock = idBedrock;
        this.idFilling = idFilling;
        this.idFloor = idFloor;
        this.idWall = idWall;
        this.idRoad = idRoad;
        this.idUnderBoundary = idUnderBoundary;
        this.envId = envId;
        this.tintId = tintId;
        this.template = template;
        this.workshopStageId = workshopStageId;
    }

    @Override
    public CompletableFuture<GeneratedChunk> generate(int seed, long index, int chunkX, int chunkZ,
                                                      LongPredicate cancelled,
                                                      Long2FloatFunction heightmapCancelled) {
        GeneratedBlockChunk block = new GeneratedBlockChunk(index, chunkX, chunkZ);

        int baseX = chunkX * CHUNK;
        int baseZ = chunkZ * CHUNK;

        for (int lx = 0; lx < CHUNK; lx++) {
            int wx = baseX + lx;
            for (int lz = 0; lz < CHUNK; lz++) {
                int wz = baseZ + lz;
                // The column kind decides every layer below, and since it depends only on world x
                // and z, it is the same whichever chunk asks.
                Column col = PlotMath.classify(wx, wz, plotSize, roadWidth);

                // The environment column is only set for positive ids, while place still writes
                // envId onto each block it sets.
                if (envId > 0) block.setEnvironmentColumn(lx, lz, envId);

                place(block, lx, 0, lz, idBedrock);
                // Workshops have no wall, so the under-boundary block only
                // fills below walls in normal terrain.
                int underBoundary = col == Column.WALL && workshopStageId <= 0 && idUnderBoundary > 0
                        ? idUnderBoundary : idFilling;
                // Filler stops one below floorY; with floorY of 1 or less nothing lies between
                // bedrock and the surface.
                for (int y = 1; y < floorY; y++) place(block, lx, y, lz, underBoundary);

                if (workshopStageId > 0) {
                    // Flat stage with no wall ring; only the road of the
                    // origin grid cell is kept to mark the grid origin.
                    int period = plotSize + roadWidth;
                    // Example with plotSize 32 and roadWidth 7: period is 39, so only road columns
                    // whose PlotMath.div by 39 is 0 on both axes keep the road block. Every other
                    // column, plot or road, gets the stage block.
                    boolean origin = col == Column.ROAD
                            && PlotMath.div(wx, period) == 0 && PlotMath.div(wz, period) == 0;
                    place(block, lx, floorY, lz, origin ? idRoad : workshopStageId);
                    block.setTint(lx, lz, tintId);
                } else {
                    // Wall columns take the under-boundary block at floor level when one is set,
                    // and otherwise the plain floor block.
                    int topId = col == Column.ROAD ? idRoad : idFloor;
                    if (col == Column.WALL && idUnderBoundary > 0) topId = idUnderBoundary;
                    int topRot = 0;
                    if (col == Column.ROAD && template != null) {
                        // The template repeats every template.period blocks.
                        int ax = PlotMath.mod(wx, template.period), az = PlotMath.mod(wz, template.period);
                        // Layer 0 of the template replaces the road surface and its rotation only
                        // where it holds a positive id; otherwise the plain road block stays.
                        int base = template.id(ax, az, 0);
                        if (base > 0) { topId = base; topRot = template.rot(ax, az, 0); }
                        // Layers 1 to maxH are stacked at floorY+h. Lookups use world coordinates
                        // taken modulo the period, so the pattern runs on unbroken across chunk
                        // borders.
                        for (int h = 1; h <= template.maxH; h++) {
                            int id = template.id(ax, az, h);
                            if (id > 0) place(block, lx, floorY + h, lz, id, template.rot(ax, az, h));
                        }
                    }
                    place(block, lx, floorY, lz, topId, topRot);
                    // The template only touches road columns, so it never competes with this wall
                    // block at floorY+1.
                    if (col == Column.WALL) {
                        place(block, lx, floorY + 1, lz, idWall);
                    }
                    block.setTint(lx, lz, tintId);
                }
            }
        }

        // All work is done synchronously, so the future is returned already complete; the entity
        // chunk is left empty.
        return CompletableFuture.completedFuture(
                new GeneratedChunk(block, new GeneratedEntityChunk(), GeneratedChunk.makeSections()));
    }

    private void place(GeneratedBlockChunk block, int x, int y, int z, int id) {
        place(block, x, y, z, id, 0);
    }

    private void place(GeneratedBlockChunk block, int x, int y, int z, int id, int rotation) {
        if (id <= 0) return; // ids <= 0 leave the block empty
        block.setBlock(x, y, z, id, rotation, 0);
        // Each written block gets the same envId, alongside the per-column environment set in
        // generate.
        block.setEnvironment(x, y, z, envId);
    }

    @Override
    public Transform[] getSpawnPoints(int seed) {
        // In workshop mode x = plotSize + roadWidth/2 uses integer division, e.g. 32 + 7/2 = 35,
        // with z at plot 0's centre. Normal terrain spawns at the centre of plot (0, 0). Both add
        // 0.5 to stand mid-block and use floorY + 2, one above the wall block's height.
        if (workshopStageId > 0) {
            int x = plotSize + roadWidth / 2;
            int z = PlotMath.plotCenterZ(0, plotSize, roadWidth);
            return new Transform[] { new Transform(x + 0.5, floorY + 2, z + 0.5) };
        }
        int x = PlotMath.plotCenterX(0, plotSize, roadWidth);
        int z = PlotMath.plotCenterZ(0, plotSize, roadWidth);
        return new Transform[] { new Transform(x + 0.5, floorY + 2, z + 0.5) };
    }

    @Override
    public WorldGenTimingsCollector getTimings() {
        return null;
    }
}
