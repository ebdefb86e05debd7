// Stand-in for the grid platform's latch that collects one item per count.
package com.mileren.internal.utils.concurrent;

import java.util.ArrayList;
import java.util.List;

public class ListCountDownLatch<T> {
    private final int count;
    private final List<T> items = new ArrayList<>();

    public ListCountDownLatch(int count) {
        this.count = count;
    }

    /** Adds the item; on the last count returns all the items, before that null. */
    public synchronized List<T> countDown(T item) {
        items.add(item);
        return items.size() >= count ? new ArrayList<>(items) : null;
    }
}
