// Stand-in for the Hytale server: placing blocks that connect to their neighbours.
package com.hypixel.hytale.server.core.universe.world.connectedblocks;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import org.joml.Vector3i;

public final class ConnectedBlocksUtil {

    private ConnectedBlocksUtil() {
    }

    /** Writes the block with the rotation into the section; the stand-in has no variant rules to apply. */
    public static void setConnectedBlockAndNotifyNeighbors(ChunkStore chunkStore, int blockId, RotationTuple rotation,
                                                           Vector3i position, Vector3i below,
                                                           Ref<ChunkStore> sectionRef, BlockSection section) {
        section.set(position.x, position.y, position.z, blockId, rotation.index(), 0);
    }
}
