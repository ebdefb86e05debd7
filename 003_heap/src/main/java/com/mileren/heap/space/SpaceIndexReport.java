/*
 * Size figure for one space index, named from its definition. The analyzer attaches this LongAdder
 * while walking the index.
 */
package com.mileren.heap.space;

import java.util.concurrent.atomic.LongAdder;

public class SpaceIndexReport {
    private final String name;
    private final LongAdder sizeCounter = new LongAdder();

    public SpaceIndexReport(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public LongAdder getSizeCounter() {
        return sizeCounter;
    }
}
