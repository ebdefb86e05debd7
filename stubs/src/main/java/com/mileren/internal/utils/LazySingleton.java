// Stand-in for the grid platform's LazySingleton: a value created once, on first use.
package com.mileren.internal.utils;

import java.util.function.Supplier;

public class LazySingleton<T> {
    private final Supplier<T> supplier;
    private volatile T instance;

    public LazySingleton(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    public T getOrCreate() {
        if (instance == null) {
            synchronized (this) {
                if (instance == null)
                    instance = supplier.get();
            }
        }
        return instance;
    }
}
