// Stand-in for React Native's JavaOnlyMap: a JS object kept as a plain Java map. Numbers are
// doubles, nested objects and arrays are JavaOnlyMap and JavaOnlyArray.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Map;

public class JavaOnlyMap extends HashMap<String, Object> implements WritableMap {

    /** Builds a map from alternating keys and values, as a JS object literal. */
    public static JavaOnlyMap of(Object... keysAndValues) {
        JavaOnlyMap map = new JavaOnlyMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Override
    public void putString(String key, String value) {
        put(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        put(key, value);
    }

    @Override
    public void putNull(String key) {
        put(key, null);
    }

    @Override
    public void putMap(String key, ReadableMap value) {
        put(key, value);
    }

    @Override
    public void putArray(String key, ReadableArray value) {
        put(key, value);
    }

    /** A deep copy, with nested maps as HashMaps and nested arrays as ArrayLists. */
    @Override
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> copy = new HashMap<>();
        for (Map.Entry<String, Object> entry : entrySet()) {
            copy.put(entry.getKey(), JavaOnlyArray.unwrap(entry.getValue()));
        }
        return copy;
    }
}
