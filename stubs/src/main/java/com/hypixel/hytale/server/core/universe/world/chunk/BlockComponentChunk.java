// Stand-in for the Hytale server: the block entities of a chunk as storable holders.
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Map;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * Encoded as {"BlockComponents": {"<index>": {"<component id>": <component>}}}; only components whose
 * type has a codec are written, and decoding looks the ids up in {@link ChunkStore#REGISTRY}.
 */
public class BlockComponentChunk {

    private static final Codec<Int2ObjectMap<Holder<ChunkStore>>> HOLDERS_CODEC = new Codec<>() {
        @Override
        public Int2ObjectMap<Holder<ChunkStore>> decode(BsonValue bson, ExtraInfo extraInfo) {
            Int2ObjectMap<Holder<ChunkStore>> holders = new Int2ObjectOpenHashMap<>();
            for (Map.Entry<String, BsonValue> entry : bson.asDocument().entrySet()) {
                Holder<ChunkStore> holder = new Holder<>();
                for (Map.Entry<String, BsonValue> component : entry.getValue().asDocument().entrySet()) {
                    ComponentType<ChunkStore, ?> type = ChunkStore.REGISTRY.getComponentType(component.getKey());
                    if (type == null || type.getCodec() == null) {
                        throw new IllegalArgumentException("Unknown block component: " + component.getKey());
                    }
                    decodeInto(holder, type, component.getValue(), extraInfo);
                }
                holders.put(Integer.parseInt(entry.getKey()), holder);
            }
            return holders;
        }

        @Override
        public BsonValue encode(Int2ObjectMap<Holder<ChunkStore>> holders, ExtraInfo extraInfo) {
            BsonDocument document = new BsonDocument();
            for (Int2ObjectMap.Entry<Holder<ChunkStore>> entry : holders.int2ObjectEntrySet()) {
                BsonDocument components = new BsonDocument();
                entry.getValue().getComponents().forEach((type, value) -> {
                    if (type.getCodec() != null) components.put(type.getId(), encodeComponent(type, value, extraInfo));
                });
                document.put(Integer.toString(entry.getIntKey()), components);
            }
            return document;
        }
    };

    public static final BuilderCodec<BlockComponentChunk> CODEC = BuilderCodec
            .builder(BlockComponentChunk.class, BlockComponentChunk::new)
            .append(new KeyedCodec<>("BlockComponents", HOLDERS_CODEC), (c, v) -> c.holders = v, c -> c.holders).add()
            .build();

    private Int2ObjectMap<Holder<ChunkStore>> holders;

    private BlockComponentChunk() {
        this(new Int2ObjectOpenHashMap<>());
    }

    public BlockComponentChunk(Int2ObjectMap<Holder<ChunkStore>> holders) {
        this.holders = holders;
    }

    /** Hands over the holders; this chunk is left empty. */
    public Int2ObjectMap<Holder<ChunkStore>> takeEntityHolders() {
        Int2ObjectMap<Holder<ChunkStore>> taken = holders;
        holders = new Int2ObjectOpenHashMap<>();
        return taken;
    }

    private static <T> BsonValue encodeComponent(ComponentType<ChunkStore, T> type, Object value, ExtraInfo extraInfo) {
        return type.getCodec().encode(type.getComponentClass().cast(value), extraInfo);
    }

    private static <T> void decodeInto(Holder<ChunkStore> holder, ComponentType<ChunkStore, T> type, BsonValue bson,
                                       ExtraInfo extraInfo) {
        holder.addComponent(type, type.getCodec().decode(bson, extraInfo));
    }
}
