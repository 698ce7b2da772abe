// Stand-in (stubs/): the bridge between codecs and a data format, a plain replacement of DataFixerUpper's class of that name.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createString(String value);

    DataResult<String> getStringValue(T input);

    T createList(Stream<T> input);

    DataResult<Stream<T>> getStream(T input);

    /** Keys must be string values. */
    T createMap(Map<T, T> map);

    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    T createIntList(IntStream input);

    DataResult<IntStream> getIntStream(T input);
}
