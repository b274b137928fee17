// Stand-in for the Hytale server: the world, its chunks and blocks.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

/**
 * A world runs its tasks ({@link #execute}) in order on its own thread. The block methods load (or
 * generate) the chunk they need on the calling thread; blocks outside y 0..319 read as Empty and
 * ignore writes.
 */
public class World {

    private final String name;
    private final WorldConfig worldConfig;
    private final ExecutorService thread;
    private final ChunkStore chunkStore;
    private final EntityStore entityStore;
    private final Set<PlayerRef> players = ConcurrentHashMap.newKeySet();
    private final AtomicInteger pending = new AtomicInteger();

    public World(String name, WorldConfig worldConfig) {
        this.name = name;
        this.worldConfig = worldConfig;
        this.thread = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "World-" + name);
            t.setDaemon(true);
            return t;
        });
        this.chunkStore = new ChunkStore(this);
        this.entityStore = new EntityStore(this);
        entityStore.getStore().putResource(WorldTimeResource.getResourceType(), new WorldTimeResource());
    }

    public String getName() {
        return name;
    }

    /** Queues the task on the world thread; a task that throws is reported and the thread goes on. */
    public void execute(Runnable task) {
        pending.incrementAndGet();
        thread.execute(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                pending.decrementAndGet();
            }
        });
    }

    /** True when no task is queued or running on the world thread. */
    public boolean isIdle() {
        return pending.get() == 0;
    }

    public ChunkStore getChunkStore() {
        return chunkStore;
    }

    public EntityStore getEntityStore() {
        return entityStore;
    }

    public int getPlayerCount() {
        return players.size();
    }

    public Collection<PlayerRef> getPlayerRefs() {
        return Collections.unmodifiableSet(players);
    }

    public WorldConfig getWorldConfig() {
        return worldConfig;
    }

    // ---- players

    /** Adds the player's entity (PlayerRef, Player, TransformComponent) and sets the player's reference. */
    public Ref<EntityStore> addPlayer(PlayerRef playerRef, Player player, Transform transform) {
        Holder<EntityStore> holder = new Holder<>();
        holder.addComponent(PlayerRef.getComponentType(), playerRef);
        holder.addComponent(Player.getComponentType(), player);
        holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(transform));
        Ref<EntityStore> ref = entityStore.getStore().addEntity(holder);
        playerRef.setReference(ref, worldConfig.getUuid());
        players.add(playerRef);
        return ref;
    }

    /** Removes the player's entity from this world and clears the player's reference. */
    public void removePlayer(PlayerRef playerRef) {
        if (!players.remove(playerRef)) return;
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref != null && ref.isValid() && ref.getStore() == entityStore.getStore()) {
            entityStore.getStore().removeEntity(ref, RemoveReason.REMOVE);
        }
        playerRef.setReference(null, null);
    }

    // ---- chunks

    /** The chunk if it is loaded, else null; never loads. */
    @Nullable
    public WorldChunk getChunkIfLoaded(long chunkIndex) {
        return chunkStore.getChunkComponent(chunkIndex, WorldChunk.getComponentType());
    }

    /** The chunk, loading or generating it if needed. */
    public CompletableFuture<WorldChunk> getChunkAsync(long chunkIndex) {
        return chunkStore.loadChunk(chunkIndex);
    }

    // ---- blocks

    /** Block asset id; 0 = Empty. */
    public int getBlock(int x, int y, int z) {
        BlockSection section = section(x, y, z);
        return section == null ? 0 : section.get(x, y, z);
    }

    @Nullable
    public BlockType getBlockType(int x, int y, int z) {
        return BlockType.getAssetMap().getAsset(getBlock(x, y, z));
    }

    public int getRotationIndex(int x, int y, int z) {
        BlockSection section = section(x, y, z);
        return section == null ? 0 : section.getRotationIndex(x, y, z);
    }

    /** Places the named block with rotation 0; throws IllegalArgumentException for an unknown name. */
    public void setBlock(int x, int y, int z, String blockName) {
        int id = BlockType.getAssetMap().getIndex(blockName);
        if (id == Integer.MIN_VALUE) throw new IllegalArgumentException("Unknown block type: " + blockName);
        place(x, y, z, id, 0, 0, false, null);
    }

    /** Places block {@code blockId}; the settings are not used by the stand-in. */
    public void setBlock(int x, int y, int z, int blockId, BlockType type, int rotation, int filler, int settings) {
        if (BlockType.getAssetMap().getAsset(blockId) == null) throw new IllegalArgumentException("Unknown block id: " + blockId);
        place(x, y, z, blockId, rotation, filler, false, null);
    }

    /** Places the block type with its block entity made from the holder's components (none if null). */
    public void setState(int x, int y, int z, BlockType type, int rotation, @Nullable Holder<ChunkStore> holder) {
        int id = BlockType.getAssetMap().getIndex(type.getId());
        if (id == Integer.MIN_VALUE) throw new IllegalArgumentException("Unknown block type: " + type.getId());
        place(x, y, z, id, rotation, 0, true, holder);
    }

    /** The base block of a multi-block cell (see the filler packing in {@link BlockSection}). */
    @Nullable
    public BlockPosition getBaseBlock(BlockPosition position) {
        BlockSection section = section(position.x, position.y, position.z);
        int filler = section == null ? 0 : section.getFiller(position.x, position.y, position.z);
        if (filler == 0) return position;
        int dx = (filler << 17) >> 27, dy = (filler << 22) >> 27, dz = (filler << 27) >> 27;
        return new BlockPosition(position.x - dx, position.y - dy, position.z - dz);
    }

    /** A new holder with the components of the block entity at the block, or null if there is none. */
    @Nullable
    public Holder<ChunkStore> getBlockComponentHolder(int x, int y, int z) {
        Ref<ChunkStore> ref = getBlockComponentEntity(x, y, z);
        return ref == null ? null : chunkStore.getStore().copyToHolder(ref);
    }

    @Nullable
    public Ref<ChunkStore> getBlockComponentEntity(int x, int y, int z) {
        if (y < 0 || y >= ChunkUtil.HEIGHT) return null;
        Ref<ChunkStore> ref = chunk(x, z).getBlockComponentEntity(x, y, z);
        return ref != null && ref.isValid() ? ref : null;
    }

    /**
     * Writes the block. The old block entity is dropped if the id changes or {@code replaceEntity} is
     * set; in the latter case a non-null holder becomes the new block entity.
     */
    private void place(int x, int y, int z, int blockId, int rotation, int filler, boolean replaceEntity,
                       @Nullable Holder<ChunkStore> holder) {
        if (y < 0 || y >= ChunkUtil.HEIGHT) return;
        WorldChunk chunk = chunk(x, z);
        Store<ChunkStore> store = chunkStore.getStore();
        BlockSection section = store.getComponent(chunk.getSectionReference(y / ChunkUtil.SIZE), BlockSection.getComponentType());
        boolean changed = section.get(x, y, z) != blockId;
        section.set(x, y, z, blockId, rotation, filler);
        if (!changed && !replaceEntity) return;
        Ref<ChunkStore> previous = chunk.setBlockComponentEntity(x, y, z, holder == null ? null : store.addEntity(holder));
        if (previous != null && previous.isValid()) store.removeEntity(previous, RemoveReason.REMOVE);
    }

    @Nullable
    private BlockSection section(int x, int y, int z) {
        if (y < 0 || y >= ChunkUtil.HEIGHT) return null;
        return chunkStore.getStore().getComponent(chunk(x, z).getSectionReference(y / ChunkUtil.SIZE),
                BlockSection.getComponentType());
    }

    private WorldChunk chunk(int x, int z) {
        return chunkStore.loadChunk(ChunkUtil.indexChunkFromBlock(x, z)).join();
    }

    @Override
    public String toString() {
        return "World[" + name + "]";
    }
}
