package de.fenmenex.plotworld;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.events.AddWorldEvent;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

/** Static block and chunk access on a world, handed on to the server's world API. */
final class WorldBlocks {

    private WorldBlocks() {
    }

    /**
     * Turns the world events off in every world whose name passes the filter. The filter is
     * asked when a world is added or loaded, so it may read state that is set up later.
     */
    static void disableWorldEventsIn(@Nonnull JavaPlugin plugin, @Nonnull Predicate<String> worldName) {
        plugin.getEventRegistry().registerGlobal(AddWorldEvent.class, e -> {
            World world = e.getWorld();
            if (worldName.test(world.getName())) world.getWorldConfig().setWorldEventsEnabled(false);
        });
    }

    static int getBlock(@Nonnull World world, int x, int y, int z) {
        return world.getBlock(x, y, z);
    }

    static void setBlock(@Nonnull World world, int x, int y, int z, @Nonnull String blockName) {
        world.setBlock(x, y, z, blockName);
    }

    static void setBlock(@Nonnull World world, int x, int y, int z, int blockId, BlockType type,
                         int rotation, int filler, int settings) {
        world.setBlock(x, y, z, blockId, type, rotation, filler, settings);
    }

    /** The chunk if it is loaded, else null; never loads it. */
    @Nullable
    static WorldChunk getChunk(@Nonnull World world, long chunkIndex) {
        return world.getChunkIfLoaded(chunkIndex);
    }

    static CompletableFuture<WorldChunk> getChunkAsync(@Nonnull World world, long chunkIndex) {
        return world.getChunkAsync(chunkIndex);
    }

    static int getRotationIndex(@Nonnull World world, int x, int y, int z) {
        return world.getRotationIndex(x, y, z);
    }

    @Nullable
    static BlockPosition getBaseBlock(@Nonnull World world, @Nonnull BlockPosition pos) {
        return world.getBaseBlock(pos);
    }

    @Nullable
    static BlockType getBlockType(@Nonnull World world, @Nonnull Vector3i pos) {
        return world.getBlockType(pos.x, pos.y, pos.z);
    }

    @Nullable
    static Holder<ChunkStore> getBlockComponentHolder(@Nonnull World world, int x, int y, int z) {
        return world.getBlockComponentHolder(x, y, z);
    }

    @Nullable
    static Ref<ChunkStore> getBlockComponentEntity(@Nonnull World world, int x, int y, int z) {
        return world.getBlockComponentEntity(x, y, z);
    }

    static void setState(@Nonnull World world, int x, int y, int z, BlockType type, int rotation,
                         Holder<ChunkStore> holder) {
        world.setState(x, y, z, type, rotation, holder);
    }
}
