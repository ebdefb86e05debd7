/*
 * Contract for turning a finished heap report into one output string.
 */
package com.mileren.heap.formatters;

import com.mileren.heap.space.MileRenHeapReport;

public interface HeapReportFormatter {
    String format(MileRenHeapReport report);
}
