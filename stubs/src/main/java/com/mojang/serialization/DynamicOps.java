// Stand-in for Mojang's DataFixerUpper (not the real one): how to build and read one serialised format (strings, numbers, lists, maps).
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T createString(String value);

    T createNumeric(Number value);

    T createBoolean(boolean value);

    T createList(Stream<T> values);

    /** Keys must be strings of this format. */
    T createMap(Map<T, T> entries);

    DataResult<String> getStringValue(T input);

    DataResult<Number> getNumberValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<Stream<T>> getStream(T input);

    /** The entries of a map, keys as strings of this format, in their order. */
    DataResult<Map<T, T>> getMapValues(T input);

    default T createInt(int value) {
        return createNumeric(value);
    }
}
