// Stand-in (stubs/): a codec for maps with arbitrary keys, a plain replacement of DataFixerUpper's class of that name.
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Keys encode to string values, values with the element codec. Entries whose key or value fails
 * are left out and reported: the result is an error (messages joined with "; ") with the good
 * entries as the partial result. A value that failed with a partial result keeps that partial.
 */
public final class UnboundedMapCodec<K, V> implements Codec<Map<K, V>> {
    private final Codec<K> keyCodec;
    private final Codec<V> elementCodec;

    public UnboundedMapCodec(Codec<K> keyCodec, Codec<V> elementCodec) {
        this.keyCodec = keyCodec;
        this.elementCodec = elementCodec;
    }

    @Override
    public <T> DataResult<Map<K, V>> parse(DynamicOps<T> ops, T input) {
        return ops.getMapValues(input).flatMap(entries -> {
            Map<K, V> decoded = new HashMap<>();
            List<String> errors = new ArrayList<>();
            entries.forEach(entry -> {
                DataResult<K> key = keyCodec.parse(ops, entry.getFirst());
                DataResult<V> value = elementCodec.parse(ops, entry.getSecond());
                key.error().ifPresent(e -> errors.add(e.message()));
                value.error().ifPresent(e -> errors.add(e.message()));
                Optional<K> k = key.result();
                Optional<V> v = value.resultOrPartial();
                if (k.isPresent() && v.isPresent()) {
                    decoded.put(k.get(), v.get());
                }
            });
            return errors.isEmpty()
                    ? DataResult.success(decoded)
                    : DataResult.error(() -> String.join("; ", errors), decoded);
        });
    }

    @Override
    public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<K, V> input) {
        Map<T, T> encoded = new LinkedHashMap<>();
        List<String> errors = new ArrayList<>();
        input.forEach((k, v) -> {
            DataResult<T> key = keyCodec.encodeStart(ops, k);
            DataResult<T> value = elementCodec.encodeStart(ops, v);
            key.error().ifPresent(e -> errors.add(e.message()));
            value.error().ifPresent(e -> errors.add(e.message()));
            Optional<T> encodedKey = key.result();
            if (encodedKey.isPresent()) {
                // Keys must be string values; anything else is reported and its entry left out.
                DataResult<String> asString = ops.getStringValue(encodedKey.get());
                asString.error().ifPresent(e -> errors.add(e.message()));
                Optional<T> encodedValue = value.resultOrPartial();
                if (asString.isSuccess() && encodedValue.isPresent()) {
                    encoded.put(encodedKey.get(), encodedValue.get());
                }
            }
        });
        T map = ops.createMap(encoded);
        return errors.isEmpty()
                ? DataResult.success(map)
                : DataResult.error(() -> String.join("; ", errors), map);
    }
}
