// Stand-in for the Hytale server: codecs of the subtypes of a base type, looked up by type id.
package com.hypixel.hytale.codec;

import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.BsonDocument;

/** A later registration under the same id replaces the earlier one. */
public class CodecMap<T> {

    private final Map<String, BuilderCodec<? extends T>> codecs = new ConcurrentHashMap<>();

    public <S extends T> void register(String id, Class<S> type, BuilderCodec<S> codec) {
        codecs.put(id, codec);
    }

    /** Decodes a value of the type registered under {@code id}. */
    public T decode(String id, BsonDocument document, ExtraInfo extraInfo) {
        BuilderCodec<? extends T> codec = codecs.get(id);
        if (codec == null) throw new IllegalArgumentException("No codec registered for type id: " + id);
        return codec.decode(document, extraInfo);
    }
}
