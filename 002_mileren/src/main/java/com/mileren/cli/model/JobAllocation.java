/*
 * Read-only holder pairing a job id and a task id with an expected allocation count; the values
 * are fixed at construction, exposed only through getters, and not validated.
 */
package com.mileren.cli.model;

public class JobAllocation {
    private String jobId;
    private String taskId;
    private int expectedAllocations;

    public JobAllocation(String jobId, String taskId, int expectedAllocations) {
        this.jobId = jobId;
        this.taskId = taskId;
        this.expectedAllocations = expectedAllocations;
    }

    public String getJobId() {
        return jobId;
    }

    public String getTaskId() {
        return taskId;
    }

    public int getExpectedAllocations() {
        return expectedAllocations;
    }
}
