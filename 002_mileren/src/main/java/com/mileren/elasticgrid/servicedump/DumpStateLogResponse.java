package com.mileren.elasticgrid.servicedump;

import java.util.List;

/**
 * The state dump of the cluster's services, with the gsctl-api logs.
 */
public class DumpStateLogResponse {

    private final String stateDumpResult;
    private final List<JobLogs> jobLogs;

    public DumpStateLogResponse(String stateDumpResult, List<JobLogs> jobLogs) {
        this.stateDumpResult = stateDumpResult;
        this.jobLogs = jobLogs;
    }

    public String getStateDumpResult() {
        return stateDumpResult;
    }

    public List<JobLogs> getJobLogs() {
        return jobLogs;
    }
}
