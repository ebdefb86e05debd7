/*
 * Formats a heap report as plain text by returning the report's own toString output.
 */
package com.mileren.heap.formatters;

import com.mileren.heap.space.MileRenHeapReport;

public class TextHeapReportFormatter implements HeapReportFormatter {

    @Override
    public String format(MileRenHeapReport report) {
        return report.toString();
    }
}
