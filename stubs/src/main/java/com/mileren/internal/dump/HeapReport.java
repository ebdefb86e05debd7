// Stand-in for the grid platform's stored heap report of a space (its JSON).
package com.mileren.internal.dump;

import java.io.Serializable;

public class HeapReport implements Serializable {
    private final String heapReport;

    public HeapReport(String heapReport) {
        this.heapReport = heapReport;
    }

    public String getHeapReport() {
        return heapReport;
    }
}
