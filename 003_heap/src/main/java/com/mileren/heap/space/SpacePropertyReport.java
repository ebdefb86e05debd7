/*
 * Per-property figures for one data type: a byte-size counter plus counts of null values and of
 * values already seen elsewhere. The counts change only through the package-private incrementers,
 * which SpaceTypeAnalyzer calls.
 */
package com.mileren.heap.space;

import java.util.concurrent.atomic.LongAdder;

public class SpacePropertyReport {
    private final String name;
    private final LongAdder sizeCounter = new LongAdder();
    private int nulls;
    private int repeatedRef;

    public SpacePropertyReport(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getNulls() {
        return nulls;
    }

    void incrementNulls() {
        nulls++;
    }

    public int getRepeatedRef() {
        return repeatedRef;
    }

    void incrementRepeatedRef() {
        repeatedRef++;
    }

    public LongAdder getSizeCounter() {
        return sizeCounter;
    }
}
