/*
 * Holds the result of analyzing one heap dump: where and when it was dumped, heap-wide totals, and
 * one SpaceReport per space keyed by space name. A Builder collects these pieces and takes the
 * analysis start and finish times from its clock, and getDuration measures the span between them.
 * toString walks the reports recursively into indented text. heapJson delegates to
 * JSonHeapReportFormatter for a single named space.
 */
package com.mileren.heap.space;

import com.mileren.heap.formatters.JSonHeapReportFormatter;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONObject;

public class MileRenHeapReport {
    private final Path dumpPath;
    private final Instant dumpedOn;
    private final Instant startedOn;
    private final Instant finishedOn;

    private final MileRenHeapSummary summary;
    /**
     * This is the same map object the builder holds, not a copy, so spaces added to the builder
     * after build() also appear here. It iterates in the order spaces were added.
     */
    private final Map<String, SpaceReport> spaceReportMap;

    private MileRenHeapReport(MileRenHeapReport.Builder builder) {
        this.startedOn = builder.startedOn;
        this.finishedOn = builder.finishedOn;
        this.dumpedOn = builder.dumpedOn;
        this.dumpPath = builder.dumpPath;
        this.summary = builder.summary;
        this.spaceReportMap = builder.spaceReportMap;
    }

    public Map<String, SpaceReport> getSpaceReportMap() {
        return spaceReportMap;
    }

    public Instant getDumpedOn() {
        return dumpedOn;
    }

    public Instant getStartedOn() {
        return startedOn;
    }

    public Instant getFinishedOn() {
        return finishedOn;
    }

    /**
     * Spans from builder creation to build(), both read from the builder's clock. For example,
     * instants t and t + 2.5 s give 2,500 ms.
     */
    public Duration getDuration() {
        return Duration.between(startedOn, finishedOn);
    }

    public Path getDumpPath() {
        return dumpPath;
    }

    public MileRenHeapSummary getSummary() {
        return this.summary;
    }

    /**
     * The report as JSON, holding the named space; a space the dump doesn't hold is refused.
     */
    public JSONObject heapJson(String spaceName) {
        SpaceReport spaceReport = this.spaceReportMap.get(spaceName);
        if (spaceReport == null)
            throw new IllegalArgumentException("Space [" + spaceName + "] is not in the heap dump " + dumpPath);
        JSonHeapReportFormatter formatter = new JSonHeapReportFormatter();
        // toJson(this) fills the report-level keys and puts the first space under "space". The
        // next line overwrites that entry with the requested space, so the result holds only that
        // one.
        JSONObject json = formatter.toJson(this);
        json.put("space", formatter.toJson(spaceReport));
        return json;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        printReport(sb, "");
        return sb.toString();
    }

    /**
     * Dereferences dumpPath and summary, so both must be set on the builder before toString is
     * called.
     */
    private void printReport(StringBuilder sb, String prefix) {
        printLine(sb, prefix, "Dump: %s", this.dumpPath.toString());
        printLine(sb, prefix, "Dumped at: %s", this.dumpedOn);
        // Reads the dump file's length from disk at print time; File.length gives 0 if the file is
        // no longer there.
        printLine(sb, prefix, "Dump size: %,d", this.dumpPath.toFile().length());
        printLine(sb, prefix, "Total Classes: %,d", this.summary.getTotalClasses());
        printLine(sb, prefix, "Total Instances: %,d", this.summary.getTotalInstances());
        printLine(sb, prefix, "Total Bytes: %,d", this.summary.getTotalBytes());
        printLine(sb, prefix, "Live Instances: %,d", this.summary.getLiveInstances());
        printLine(sb, prefix, "Live Bytes: %,d", this.summary.getLiveBytes());
        printLine(sb, prefix, "Analyzed at: %s", this.startedOn);
        printLine(sb, prefix, "Analysis duration: %,dms", this.getDuration().toMillis());
        printLine(sb, prefix, "Spaces: %s", this.spaceReportMap.size());
        // Each nesting level adds four spaces in front. Spaces print at 4, data type names at 8,
        // type details at 12, and property and index lines at 16.
        String nextPrefix = indent(prefix);
        this.spaceReportMap.forEach((k, v) -> printSpaceReport(v, sb, nextPrefix));
    }

    private static void printSpaceReport(SpaceReport report, StringBuilder sb, String prefix) {
        printLine(sb, prefix, "Space name: %s", report.getSpaceName());
        printLine(sb, prefix, "Instance Id: %s", report.getInstanceId());
        printLine(sb, prefix, "Heap usage estimator: %s", report.getHeapUsageEstimatorDesc());
        printLine(sb, prefix, "Data types: %,d", report.getTypeReportMap().size());

        String nextPrefix = indent(prefix);
        report.getTypeReportMap().forEach((k, v) -> printSpaceTypeReport(v, sb, nextPrefix));
    }

    private static void printSpaceTypeReport(SpaceTypeReport report, StringBuilder sb, String prefix) {
        printLine(sb, prefix, "Data Type name: %s", report.getTypeName());
        // Re-indents after the name line so the type's details sit one level under it. The
        // properties and indexes then go one level deeper through nextPrefix.
        prefix = indent(prefix);
        printLine(sb, prefix, "Data Type size: %,d", report.getTotalSize());
        printLine(sb, prefix, "Metadata size: %,d", report.getMetadataSizeCounter().sum());
        printLine(sb, prefix, "Entries: %,d", report.getNumOfEntries());
        printLine(sb, prefix, "Average entry size: %,d", report.getAverageEntrySize());
        printLine(sb, prefix, "Entries size: %,d", report.getEntriesSizeCounter().sum());
        printLine(sb, prefix, "Space UID size: %,d", report.getUidSizeCounter().sum());
        printLine(sb, prefix, "Properties: %,d", report.getNumOfFixedProperties());
        String nextPrefix = indent(prefix);
        for (int i = 0; i < report.getNumOfFixedProperties(); i++)
            printSpacePropertyReport(report.getProperty(i), sb, nextPrefix);
        printLine(sb, prefix, "Indexes: %,d", report.getIndexMap().size());
        report.getIndexMap().forEach((k, v) -> printSpaceIndexReport(v, sb, nextPrefix));
    }

    private static void printSpacePropertyReport(SpacePropertyReport report, StringBuilder sb, String prefix) {
        printLine(sb, prefix, "name: %s, size: %,d, nulls: %,d, repeated-refs: %,d",
                report.getName(), report.getSizeCounter().longValue(), report.getNulls(), report.getRepeatedRef());
    }

    private static void printSpaceIndexReport(SpaceIndexReport report, StringBuilder sb, String prefix) {
        printLine(sb, prefix, "name: %s, size: %,d", report.getName(), report.getSizeCounter().longValue());
    }

    private static String indent(String prefix) {
        return "    " + prefix;
    }

    private static void printLine(StringBuilder sb, String prefix, String format, Object... args) {
        // Writes one whole line ending in the platform line separator. args follow String.format
        // rules, so %,d adds grouping separators; for example, 1234567 prints as 1,234,567 in an
        // English locale.
        sb.append(prefix).append(String.format(format, args)).append(System.lineSeparator());
    }

    public static MileRenHeapReport.Builder builder() {
        // Uses the system clock in the default zone, and the analysis start time is taken at this
        // call.
        return new MileRenHeapReport.Builder(Clock.systemDefaultZone());
    }

    /**
     * Collects the report parts. startedOn is read from the clock when the builder is made and
     * finishedOn when build() runs, so create the builder as analysis starts and build it when the
     * analysis ends.
     */
    public static class Builder {
        private final Clock clock;
        private final Instant startedOn;
        public MileRenHeapSummary summary;
        private Instant finishedOn;
        private Instant dumpedOn;
        private Path dumpPath;
        private final Map<String, SpaceReport> spaceReportMap = new LinkedHashMap<>();

        public Builder(Clock clock) {
            this.clock = clock;
            this.startedOn = clock.instant();
        }

        public MileRenHeapReport build() {
            this.finishedOn = this.clock.instant();
            return new MileRenHeapReport(this);
        }

        public MileRenHeapReport.Builder dumpedOn(Instant dumpedOn) {
            this.dumpedOn = dumpedOn;
            return this;
        }

        public MileRenHeapReport.Builder dumpPath(Path dumpPath) {
            this.dumpPath = dumpPath;
            return this;
        }

        public MileRenHeapReport.Builder summary(MileRenHeapSummary summary) {
            this.summary = summary;
            return this;
        }

        public MileRenHeapReport.Builder add(SpaceReport spaceReport) {
            // Keys by space name. Adding a second report with the same name replaces the first but
            // keeps its original place in the iteration order.
            this.spaceReportMap.put(spaceReport.getSpaceName(), spaceReport);
            return this;
        }
    }
}
