// Stand-in for the Hytale server: turns values into BSON and back.
package com.hypixel.hytale.codec;

import org.bson.BsonString;
import org.bson.BsonValue;

public interface Codec<T> {

    Codec<String> STRING = new Codec<>() {
        @Override
        public String decode(BsonValue bson, ExtraInfo extraInfo) {
            return bson.asString().getValue();
        }

        @Override
        public BsonValue encode(String value, ExtraInfo extraInfo) {
            return new BsonString(value);
        }
    };

    T decode(BsonValue bson, ExtraInfo extraInfo);

    BsonValue encode(T value, ExtraInfo extraInfo);
}
