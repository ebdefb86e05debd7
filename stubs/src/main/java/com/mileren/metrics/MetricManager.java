// Stand-in for the grid platform's metric manager: the reporters that the metrics configuration
// (-Dcom.mileren.metrics.reporters, comma separated class names) defines.
package com.mileren.metrics;

import java.util.Arrays;

public class MetricManager {

    public static MetricManager acquire() {
        return new MetricManager();
    }

    public boolean isMetricReporterDefined(String reporterClassName) {
        return Arrays.asList(System.getProperty("com.mileren.metrics.reporters", "").split(",")).contains(reporterClassName);
    }
}
