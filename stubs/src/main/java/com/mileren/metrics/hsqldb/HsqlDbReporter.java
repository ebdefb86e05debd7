// Stand-in for the grid platform's reporter that writes metrics into the HSQLDB metrics database.
package com.mileren.metrics.hsqldb;

public class HsqlDbReporter {
}
