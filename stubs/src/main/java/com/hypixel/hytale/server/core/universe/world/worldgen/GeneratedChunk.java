// Stand-in for the Hytale server: everything a generator made for one chunk.
package com.hypixel.hytale.server.core.universe.world.worldgen;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

/** The section holders' components are added to the chunk's section entities when it loads. */
public class GeneratedChunk {

    private final GeneratedBlockChunk blockChunk;
    private final GeneratedEntityChunk entityChunk;
    private final Holder<ChunkStore>[] sections;

    public GeneratedChunk(GeneratedBlockChunk blockChunk, GeneratedEntityChunk entityChunk, Holder<ChunkStore>[] sections) {
        this.blockChunk = blockChunk;
        this.entityChunk = entityChunk;
        this.sections = sections;
    }

    /** One empty holder per section. */
    public static Holder<ChunkStore>[] makeSections() {
        @SuppressWarnings("unchecked")
        Holder<ChunkStore>[] sections = new Holder[ChunkUtil.SECTIONS];
        for (int i = 0; i < sections.length; i++) sections[i] = new Holder<>();
        return sections;
    }

    public GeneratedBlockChunk getBlockChunk() {
        return blockChunk;
    }

    public GeneratedEntityChunk getEntityChunk() {
        return entityChunk;
    }

    public Holder<ChunkStore>[] getSections() {
        return sections;
    }
}
