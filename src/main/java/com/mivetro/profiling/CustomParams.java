package com.mivetro.profiling;

import java.util.LinkedHashMap;

/**
 * Named values sent with a profiling event, in the order they were put.
 */
public class CustomParams {

    final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

    public void putString(String name, String value) {
        values.put(name, value);
    }

    public void putLong(String name, long value) {
        values.put(name, value);
    }
}
