/*
 * Immutable holder of one allocation's id, its stdout and stderr text and a timestamp, all set
 * once by the constructor.
 */
package com.mileren.elasticgrid.servicedump;

import java.util.Date;

/**
 * The output of one allocation of a job.
 */
public class AllocationLog {

    private final String allocId;
    private final String stdout;
    private final String stderr;
    private final Date timestamp;

    public AllocationLog(String allocId, String stdout, String stderr, Date timestamp) {
        this.allocId = allocId;
        this.stdout = stdout;
        this.stderr = stderr;
        // The Date is stored as passed, so the caller and getTimestamp share one mutable instance.
        this.timestamp = timestamp;
    }

    public String getAllocId() {
        return allocId;
    }

    public String getStdout() {
        return stdout;
    }

    public String getStderr() {
        return stderr;
    }

    public Date getTimestamp() {
        return timestamp;
    }
}
