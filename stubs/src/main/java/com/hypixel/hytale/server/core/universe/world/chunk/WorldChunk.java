// Stand-in for the Hytale server: a loaded chunk column (chunk-store component).
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/** Knows its sections and the block entities in it (keyed by block position within the chunk). */
public class WorldChunk {

    private static final ComponentType<ChunkStore, WorldChunk> TYPE =
            ChunkStore.REGISTRY.registerComponent(WorldChunk.class, "WorldChunk", null);

    private final long index;
    private final int x;
    private final int z;
    private final Ref<ChunkStore>[] sections;
    private final Map<Integer, Ref<ChunkStore>> blockEntities = new ConcurrentHashMap<>();
    private int keepLoaded;
    private long keepAliveResetNanos;

    public WorldChunk(long index, int x, int z, Ref<ChunkStore>[] sections) {
        this.index = index;
        this.x = x;
        this.z = z;
        this.sections = sections.clone();
    }

    public static ComponentType<ChunkStore, WorldChunk> getComponentType() {
        return TYPE;
    }

    public synchronized void addKeepLoaded() {
        keepLoaded++;
    }

    public synchronized void removeKeepLoaded() {
        if (keepLoaded > 0) keepLoaded--;
    }

    public synchronized void resetKeepAlive() {
        keepAliveResetNanos = System.nanoTime();
    }

    /** How many holders currently keep the chunk loaded. */
    public synchronized int getKeepLoaded() {
        return keepLoaded;
    }

    /** Chunk x (block x / 32). */
    public int getX() {
        return x;
    }

    /** Chunk z (block z / 32). */
    public int getZ() {
        return z;
    }

    public long getIndex() {
        return index;
    }

    /** The entity of section {@code sectionY} (blocks y = 32 * sectionY ... 32 * sectionY + 31). */
    public Ref<ChunkStore> getSectionReference(int sectionY) {
        return sections[sectionY];
    }

    /** The block entity at a block of this chunk (world coordinates), or null. */
    @Nullable
    public Ref<ChunkStore> getBlockComponentEntity(int x, int y, int z) {
        return blockEntities.get(key(x, y, z));
    }

    /** Sets or (with null) clears the block entity at a block; returns the previous one. */
    @Nullable
    public Ref<ChunkStore> setBlockComponentEntity(int x, int y, int z, @Nullable Ref<ChunkStore> ref) {
        return ref == null ? blockEntities.remove(key(x, y, z)) : blockEntities.put(key(x, y, z), ref);
    }

    private static int key(int x, int y, int z) {
        return (y << 10) | ((z & 31) << 5) | (x & 31);
    }
}
