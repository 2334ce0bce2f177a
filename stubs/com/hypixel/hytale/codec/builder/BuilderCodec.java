// Stand-in for the game server: encodes an object as a document of keyed fields and decodes it
// into a fresh instance through the fields' setters.
package com.hypixel.hytale.codec.builder;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bson.BsonDocument;
import org.bson.BsonValue;

public final class BuilderCodec<T> implements Codec<T> {
    private final Supplier<T> factory;
    private final List<Field<T, ?>> fields;

    private BuilderCodec(Supplier<T> factory, List<Field<T, ?>> fields) {
        this.factory = factory;
        this.fields = List.copyOf(fields);
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> factory) {
        return new Builder<>(factory);
    }

    @Override
    public BsonDocument encode(T value) {
        BsonDocument document = new BsonDocument();
        for (Field<T, ?> field : fields) field.write(value, document);
        return document;
    }

    @Override
    public T decode(BsonValue value) {
        T result = factory.get();
        BsonDocument document = value.asDocument();
        for (Field<T, ?> field : fields) field.read(document, result);
        return result;
    }

    private record Field<T, F>(KeyedCodec<F> codec, BiConsumer<T, F> setter, Function<T, F> getter) {
        void write(T value, BsonDocument document) {
            F field = getter.apply(value);
            if (field != null) document.put(codec.getKey(), codec.getCodec().encode(field));
        }

        void read(BsonDocument document, T target) {
            BsonValue field = document.get(codec.getKey());
            if (field != null) setter.accept(target, codec.getCodec().decode(field));
        }
    }

    public static final class Builder<T> {
        private final Supplier<T> factory;
        private final List<Field<T, ?>> fields = new ArrayList<>();

        private Builder(Supplier<T> factory) { this.factory = factory; }

        public <F> FieldBuilder<T, F> append(KeyedCodec<F> codec, BiConsumer<T, F> setter, Function<T, F> getter) {
            return new FieldBuilder<>(this, new Field<>(codec, setter, getter));
        }

        public BuilderCodec<T> build() { return new BuilderCodec<>(factory, fields); }
    }

    public static final class FieldBuilder<T, F> {
        private final Builder<T> owner;
        private final Field<T, F> field;

        private FieldBuilder(Builder<T> owner, Field<T, F> field) {
            this.owner = owner;
            this.field = field;
        }

        public Builder<T> add() {
            owner.fields.add(field);
            return owner;
        }
    }
}
