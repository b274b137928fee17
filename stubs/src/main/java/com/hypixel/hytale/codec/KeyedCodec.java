// Stand-in for the Hytale server: a codec bound to the key of a document field.
package com.hypixel.hytale.codec;

public class KeyedCodec<T> {

    private final String key;
    private final Codec<T> codec;
    /** Kept as given; decoding does not depend on it (a missing key always leaves the field unset). */
    private final boolean flag;

    public KeyedCodec(String key, Codec<T> codec) {
        this(key, codec, false);
    }

    public KeyedCodec(String key, Codec<T> codec, boolean flag) {
        this.key = key;
        this.codec = codec;
        this.flag = flag;
    }

    public String getKey() {
        return key;
    }

    public Codec<T> getCodec() {
        return codec;
    }

    @Override
    public String toString() {
        return "KeyedCodec[" + key + (flag ? ", flagged]" : "]");
    }
}
