/*
 * Holds the size totals and entry count of one type in a heap report. The four size counters are
 * LongAdders that callers add to directly through their getters. The entry count, total size,
 * fixed properties, indexes and warning are plain fields set through package-private methods, so
 * only code in this package changes them. getAverageEntrySize reads the entries counter together
 * with numOfEntries, so callers must count each entry both in the counter and with addEntry.
 */
package com.mileren.heap.space;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;

public class SpaceTypeReport {
    private final String typeName;
    private final LongAdder metadataSizeCounter = new LongAdder();
    private final LongAdder entriesSizeCounter = new LongAdder();
    private final LongAdder uidSizeCounter = new LongAdder();
    private final LongAdder typeDescSizeCounter = new LongAdder();
    /**
     * Iteration order is the order in which indexes were added.
     */
    private final Map<String, SpaceIndexReport> indexMap = new LinkedHashMap<>();
    private List<SpacePropertyReport> properties = new ArrayList<>();
    private long totalSize;
    private int numOfEntries;
    private String warning;

    public SpaceTypeReport(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }

    public long getTotalSize() {
        return totalSize;
    }

    void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public LongAdder getMetadataSizeCounter() {
        return metadataSizeCounter;
    }

    public LongAdder getEntriesSizeCounter() {
        return entriesSizeCounter;
    }

    public LongAdder getUidSizeCounter() {
        return uidSizeCounter;
    }

    public LongAdder getTypeDescSizeCounter() {
        return typeDescSizeCounter;
    }

    public int getNumOfEntries() {
        return numOfEntries;
    }

    void addEntry() {
        numOfEntries++;
    }

    /**
     * Integer division, so the remainder is dropped: 250 bytes over 3 entries gives 83. With no
     * entries it gives 0 rather than dividing by zero.
     */
    public long getAverageEntrySize() {
        return numOfEntries == 0 ? 0 : entriesSizeCounter.sum() / numOfEntries;
    }

    public int getNumOfFixedProperties() {
        return properties.size();
    }

    public SpacePropertyReport getProperty(int index) {
        return properties.get(index);
    }

    /**
     * Keeps the given list itself, not a copy. Until this is called the list is empty and
     * getProperty throws IndexOutOfBoundsException for any index.
     */
    void initFixedProperties(List<SpacePropertyReport> properties) {
        this.properties = properties;
    }

    public Map<String, SpaceIndexReport> getIndexMap() {
        return indexMap;
    }

    /**
     * Keyed by index name: a second report with the same name replaces the first and keeps the
     * first one's position in the map.
     */
    void addIndex(SpaceIndexReport indexReport) {
        indexMap.put(indexReport.getName(), indexReport);
    }

    public String getWarning() {
        return warning;
    }

    void setWarning(String warning) {
        this.warning = warning;
    }
}
