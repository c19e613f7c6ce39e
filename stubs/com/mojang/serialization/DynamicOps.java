/*
 * Stand-in for DataFixerUpper's DynamicOps: how codecs build and read one serialized form
 * (NBT, JSON...). Maps are keyed by strings here.
 */
package com.mojang.serialization;

import java.util.Map;

public interface DynamicOps<T> {
    T createString(String value);

    T createBoolean(boolean value);

    T createInt(int value);

    T createMap(Map<String, T> values);

    DataResult<String> getStringValue(T input);

    DataResult<Number> getNumberValue(T input);

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(n -> n.byteValue() != 0);
    }

    DataResult<Map<String, T>> getMap(T input);
}
