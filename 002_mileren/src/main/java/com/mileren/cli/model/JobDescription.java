/*
 * Identifies a scheduled job task by its job id and task id, with its scheduling type, whether it
 * has a check, and a retry count. Equality and hashing use only the two ids, so descriptions that
 * differ in type, check or retries count as the same entry in sets and maps.
 */
package com.mileren.cli.model;

public class JobDescription {

    private String jobId;
    private String taskId;
    private Type type;
    private boolean hasCheck;
    private int retries;

    /**
     * Each constant carries the lowercase name that the static getType(String) matches against.
     */
    public enum Type {
        SYSTEM("system"),
        SERVICE("service"),
        BATCH("batch");

        private final String type;

        Type(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    public JobDescription(String jobId, String taskId, Type type, boolean hasCheck, int retries) {
        this.jobId = jobId;
        this.taskId = taskId;
        this.type = type;
        this.hasCheck = hasCheck;
        this.retries = retries;
    }

    /**
     * Same as the full constructor with retries fixed at 0.
     */
    public JobDescription(String jobId, String taskId, Type type, boolean hasCheck) {
        this.jobId = jobId;
        this.taskId = taskId;
        this.type = type;
        this.hasCheck = hasCheck;
        this.retries = 0;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public String getJobId() {
        return jobId;
    }

    public String getTaskId() {
        return taskId;
    }

    public boolean hasCheck() { return hasCheck; }

    public int getRetries() {
        return retries;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    /**
     * Matches case-insensitively, so "Batch" and "BATCH" both give BATCH; any other text gives
     * null rather than an exception, while a null argument fails in toLowerCase.
     */
    public static JobDescription.Type getType(String type) {
        switch (type.toLowerCase()) {
            case "system":
                return Type.SYSTEM;
            case "service":
                return Type.SERVICE;
            case "batch":
                return Type.BATCH;
            default:
                return null;
        }
    }

    /**
     * Hashes the joined ids, which stays consistent with equals because equal objects have equal
     * ids; ids "ab"+"c" and "a"+"bc" share a hash but equals still tells them apart.
     */
    @Override
    public int hashCode() {
        return (getJobId() + getTaskId()).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // The instanceof test also returns false for null before any id is read.
        if (!(obj instanceof JobDescription)) return false;
        if (obj == this) return true;
        return getTaskId().equals(((JobDescription) obj).getTaskId()) && getJobId().equals(((JobDescription) obj).getJobId());
    }
}
