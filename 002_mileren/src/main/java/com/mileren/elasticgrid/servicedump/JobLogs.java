/*
 * Immutable pairing of a job name with its allocation logs; the list is stored and returned as
 * passed, not copied.
 */
package com.mileren.elasticgrid.servicedump;

import java.util.List;

/**
 * The logs of each allocation of a job.
 */
public class JobLogs {

    private final String name;
    private final List<AllocationLog> logs;

    public JobLogs(String name, List<AllocationLog> logs) {
        this.name = name;
        this.logs = logs;
    }

    public String getName() {
        return name;
    }

    public List<AllocationLog> getLogs() {
        return logs;
    }
}
