// Stand-in for the Hytale server: a world's chunks, their sections and block entities.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.FluidSection;
import com.hypixel.hytale.server.core.universe.world.worldgen.GeneratedBlockChunk;
import com.hypixel.hytale.server.core.universe.world.worldgen.GeneratedChunk;
import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;

import com.hypixel.hytale.standin.WorldFiles;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * Each loaded chunk is an entity of {@link #getStore()} with a {@link WorldChunk}; each of its ten
 * sections is an entity with a {@link BlockSection} and a {@link FluidSection}; block entities
 * (e.g. containers) are entities too, listed by their chunk. Chunks stay loaded once loaded.
 */
public class ChunkStore {

    /** Chunk component types and chunk-store systems. */
    public static final ComponentRegistry<ChunkStore> REGISTRY = new ComponentRegistry<>();

    private final World world;
    private final Store<ChunkStore> store;
    private final Map<Long, Ref<ChunkStore>> chunks = new ConcurrentHashMap<>();
    private final Map<Long, CompletableFuture<WorldChunk>> loading = new ConcurrentHashMap<>();
    @Nullable
    private volatile IWorldGen generator;

    public ChunkStore(World world) {
        this.world = world;
        this.store = new Store<>(this, REGISTRY);
    }

    public World getWorld() {
        return world;
    }

    public Store<ChunkStore> getStore() {
        return store;
    }

    @Nullable
    public IWorldGen getGenerator() {
        return generator;
    }

    /** Used for chunks loaded from now on. */
    public void setGenerator(@Nullable IWorldGen generator) {
        this.generator = generator;
    }

    /** The component of a loaded chunk's entity, or null if the chunk is not loaded. */
    @Nullable
    public <T> T getChunkComponent(long index, ComponentType<ChunkStore, T> type) {
        Ref<ChunkStore> ref = chunks.get(index);
        return ref == null ? null : store.getComponent(ref, type);
    }

    /** The section entity holding the block, or null if the chunk is not loaded or y is outside 0..319. */
    @Nullable
    public Ref<ChunkStore> getChunkSectionReferenceAtBlock(int x, int y, int z) {
        if (y < 0 || y >= ChunkUtil.HEIGHT) return null;
        WorldChunk chunk = getChunkComponent(ChunkUtil.indexChunkFromBlock(x, z), WorldChunk.getComponentType());
        return chunk == null ? null : chunk.getSectionReference(y / ChunkUtil.SIZE);
    }

    /**
     * The chunk, loading it if needed: made from the generator's chunk, or empty without a generator.
     * Generation runs on the calling thread (or wherever the generator completes its future).
     */
    public CompletableFuture<WorldChunk> loadChunk(long index) {
        WorldChunk loaded = getChunkComponent(index, WorldChunk.getComponentType());
        if (loaded != null) return CompletableFuture.completedFuture(loaded);
        CompletableFuture<WorldChunk> mine = new CompletableFuture<>();
        CompletableFuture<WorldChunk> running = loading.putIfAbsent(index, mine);
        if (running != null) return running;
        loaded = getChunkComponent(index, WorldChunk.getComponentType());
        if (loaded != null) {
            loading.remove(index, mine);
            mine.complete(loaded);
            return mine;
        }
        int chunkX = ChunkUtil.xOfChunkIndex(index), chunkZ = ChunkUtil.zOfChunkIndex(index);
        if (WorldFiles.hasSaved(world.getName(), index)) {
            WorldChunk restored = install(index, chunkX, chunkZ, null);
            WorldFiles.restore(this, restored);
            loading.remove(index, mine);
            mine.complete(restored);
            return mine;
        }
        IWorldGen gen = generator;
        CompletableFuture<GeneratedChunk> generated;
        try {
            generated = gen == null ? CompletableFuture.completedFuture(null)
                    : gen.generate((int) world.getWorldConfig().getSeed(), index, chunkX, chunkZ, i -> false, i -> 0f);
        } catch (Throwable t) {
            generated = CompletableFuture.failedFuture(t);
        }
        generated.whenComplete((chunk, error) -> {
            try {
                if (error != null) throw error;
                WorldChunk made = install(index, chunkX, chunkZ, chunk);
                loading.remove(index, mine);
                mine.complete(made);
            } catch (Throwable t) {
                loading.remove(index, mine);
                mine.completeExceptionally(t);
            }
        });
        return mine;
    }

    /** The indexes of the loaded chunks. */
    public Collection<Long> getLoadedChunkIndexes() {
        return new ArrayList<>(chunks.keySet());
    }

    private synchronized WorldChunk install(long index, int chunkX, int chunkZ, @Nullable GeneratedChunk generated) {
        WorldChunk existing = getChunkComponent(index, WorldChunk.getComponentType());
        if (existing != null) return existing;
        GeneratedBlockChunk blocks = generated != null ? generated.getBlockChunk() : null;
        Holder<ChunkStore>[] generatedSections = generated != null ? generated.getSections() : null;
        @SuppressWarnings("unchecked")
        Ref<ChunkStore>[] sectionRefs = new Ref[ChunkUtil.SECTIONS];
        for (int sy = 0; sy < ChunkUtil.SECTIONS; sy++) {
            BlockSection blockSection = new BlockSection();
            if (blocks != null) {
                for (int y = sy * ChunkUtil.SIZE; y < (sy + 1) * ChunkUtil.SIZE; y++) {
                    for (int z = 0; z < ChunkUtil.SIZE; z++) {
                        for (int x = 0; x < ChunkUtil.SIZE; x++) {
                            int id = blocks.getBlock(x, y, z);
                            if (id != 0) blockSection.set(x, y, z, id, blocks.getRotation(x, y, z), blocks.getFiller(x, y, z));
                        }
                    }
                }
            }
            Holder<ChunkStore> section = new Holder<>();
            if (generatedSections != null && sy < generatedSections.length && generatedSections[sy] != null) {
                generatedSections[sy].getComponents().forEach((type, value) -> copy(section, type, value));
            }
            section.addComponent(BlockSection.getComponentType(), blockSection);
            section.addComponent(FluidSection.getComponentType(), new FluidSection());
            sectionRefs[sy] = store.addEntity(section);
        }
        WorldChunk chunk = new WorldChunk(index, chunkX, chunkZ, sectionRefs);
        Holder<ChunkStore> holder = new Holder<>();
        holder.addComponent(WorldChunk.getComponentType(), chunk);
        chunks.put(index, store.addEntity(holder));
        return chunk;
    }

    private static <T> void copy(Holder<ChunkStore> target, ComponentType<ChunkStore, T> type, Object value) {
        target.addComponent(type, type.getComponentClass().cast(value));
    }
}
