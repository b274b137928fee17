// Stand-in for the Hytale server: a document codec built field by field for a class.
package com.hypixel.hytale.codec.builder;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * Encodes an object as a document of its appended fields (a parent codec's fields first) and decodes
 * a document into a new object from the supplier. Absent or null keys leave a field as it is.
 */
public class BuilderCodec<T> implements Codec<T> {

    private final Class<T> type;
    private final Supplier<T> supplier;
    @Nullable
    private final BuilderCodec<? super T> parent;
    private final List<Field<T, ?>> fields;

    private BuilderCodec(Builder<T> builder) {
        this.type = builder.type;
        this.supplier = builder.supplier;
        this.parent = builder.parent;
        this.fields = List.copyOf(builder.fields);
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> supplier) {
        return new Builder<>(type, supplier, null);
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> supplier, BuilderCodec<? super T> parentCodec) {
        return new Builder<>(type, supplier, parentCodec);
    }

    @Override
    public BsonDocument encode(T value, ExtraInfo extraInfo) {
        BsonDocument document = new BsonDocument();
        encodeInto(this, value, document, extraInfo);
        return document;
    }

    @Override
    public T decode(BsonValue bson, ExtraInfo extraInfo) {
        T value = type.cast(supplier.get());
        decodeInto(this, value, bson.asDocument(), extraInfo);
        return value;
    }

    private static <P> void encodeInto(BuilderCodec<P> codec, P value, BsonDocument document, ExtraInfo extraInfo) {
        if (codec.parent != null) encodeInto(codec.parent, value, document, extraInfo);
        for (Field<P, ?> field : codec.fields) field.encode(value, document, extraInfo);
    }

    private static <P> void decodeInto(BuilderCodec<P> codec, P value, BsonDocument document, ExtraInfo extraInfo) {
        if (codec.parent != null) decodeInto(codec.parent, value, document, extraInfo);
        for (Field<P, ?> field : codec.fields) field.decode(value, document, extraInfo);
    }

    private record Field<T, F>(KeyedCodec<F> key, BiConsumer<T, F> setter, Function<T, F> getter) {

        void encode(T source, BsonDocument document, ExtraInfo extraInfo) {
            F value = getter.apply(source);
            if (value != null) document.put(key.getKey(), key.getCodec().encode(value, extraInfo));
        }

        void decode(T target, BsonDocument document, ExtraInfo extraInfo) {
            BsonValue bson = document.get(key.getKey());
            if (bson != null && !bson.isNull()) setter.accept(target, key.getCodec().decode(bson, extraInfo));
        }
    }

    public static class Builder<T> {

        private final Class<T> type;
        private final Supplier<T> supplier;
        @Nullable
        private final BuilderCodec<? super T> parent;
        private final List<Field<T, ?>> fields = new ArrayList<>();

        private Builder(Class<T> type, Supplier<T> supplier, @Nullable BuilderCodec<? super T> parent) {
            this.type = type;
            this.supplier = supplier;
            this.parent = parent;
        }

        /** Starts a field; it takes effect once {@link FieldBuilder#add()} is called. */
        public <F> FieldBuilder<T, F> append(KeyedCodec<F> key, BiConsumer<T, F> setter, Function<T, F> getter) {
            return new FieldBuilder<>(this, new Field<>(key, setter, getter));
        }

        public BuilderCodec<T> build() {
            return new BuilderCodec<>(this);
        }
    }

    public static class FieldBuilder<T, F> {

        private final Builder<T> builder;
        private final Field<T, F> field;

        private FieldBuilder(Builder<T> builder, Field<T, F> field) {
            this.builder = builder;
            this.field = field;
        }

        public Builder<T> add() {
            builder.fields.add(field);
            return builder;
        }
    }
}
