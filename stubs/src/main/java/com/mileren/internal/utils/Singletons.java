// Stand-in for the grid platform's process-wide singletons, by name.
package com.mileren.internal.utils;

import java.util.concurrent.ConcurrentHashMap;

public class Singletons {
    private static final ConcurrentHashMap<String, Object> instances = new ConcurrentHashMap<>();

    /** The instance already kept under the name, else the given one, which is then kept. */
    public static Object putIfAbsent(String name, Object instance) {
        Object previous = instances.putIfAbsent(name, instance);
        return previous != null ? previous : instance;
    }
}
