// Stand-in for React Native's Arguments: converts between Java values and the maps and arrays the
// bridge carries to and from JS (JavaOnlyMap and JavaOnlyArray here).
package com.facebook.react.bridge;

import android.os.Bundle;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Arguments {

    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }

    /** Nested maps and lists become nested JS objects and arrays, numbers become doubles. */
    public static WritableMap makeNativeMap(Map<String, Object> map) {
        JavaOnlyMap result = new JavaOnlyMap();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            result.put(entry.getKey(), toJs(entry.getValue()));
        }
        return result;
    }

    public static WritableMap fromBundle(Bundle bundle) {
        JavaOnlyMap result = new JavaOnlyMap();
        for (String key : bundle.keySet()) {
            result.put(key, toJs(bundle.get(key)));
        }
        return result;
    }

    /** JS objects in the array become Bundles, nested arrays ArrayLists. */
    public static ArrayList toList(ReadableArray array) {
        ArrayList<Object> list = new ArrayList<>();
        // This cast only accepts a ReadableArray that is also a java.util.List, such as
        // JavaOnlyArray, whereas React Native's Arguments reads any ReadableArray through its
        // interface.
        for (Object value : (List<?>) array) {
            list.add(fromJs(value));
        }
        return list;
    }

    public static Bundle toBundle(ReadableMap map) {
        Bundle bundle = new Bundle();
        // Likewise, only a ReadableMap that is also a java.util.Map gets through this cast,
        // whereas React Native reads any ReadableMap through its interface.
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) map).entrySet()) {
            Object value = fromJs(entry.getValue());
            if (value instanceof Bundle) {
                bundle.putBundle(entry.getKey(), (Bundle) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(entry.getKey(), (Boolean) value);
            } else if (value instanceof Number) {
                bundle.putDouble(entry.getKey(), ((Number) value).doubleValue());
            } else if (value instanceof ArrayList) {
                bundle.putSerializable(entry.getKey(), (ArrayList<?>) value);
            } else {
                bundle.putString(entry.getKey(), (String) value);
            }
        }
        return bundle;
    }

    private static Object fromJs(Object value) {
        if (value instanceof ReadableMap) {
            return toBundle((ReadableMap) value);
        }
        if (value instanceof ReadableArray) {
            return toList((ReadableArray) value);
        }
        return value;
    }

    private static Object toJs(Object value) {
        if (value instanceof Bundle) {
            return fromBundle((Bundle) value);
        }
        if (value instanceof Map) {
            return makeNativeMap((Map<String, Object>) value);
        }
        if (value instanceof List || (value != null && value.getClass().isArray())) {
            List<?> list = value instanceof List ? (List<?>) value : arrayAsList(value);
            JavaOnlyArray array = new JavaOnlyArray();
            for (Object item : list) {
                array.add(toJs(item));
            }
            return array;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return value;
    }

    private static List<Object> arrayAsList(Object array) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < Array.getLength(array); i++) {
            list.add(Array.get(array, i));
        }
        return list;
    }
}
