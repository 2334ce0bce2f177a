// Stand-in for the game server: a codec turns a value into a BSON document value and back.
package com.hypixel.hytale.codec;

import java.util.UUID;

import org.bson.BsonBinary;
import org.bson.BsonValue;

public interface Codec<T> {
    /** A UUID as 16 bytes of BSON binary (standard UUID subtype). */
    Codec<UUID> UUID_BINARY = new Codec<>() {
        @Override public BsonValue encode(UUID value) { return new BsonBinary(value); }
        @Override public UUID decode(BsonValue value) { return value.asBinary().asUuid(); }
    };

    BsonValue encode(T value);

    T decode(BsonValue value);
}
