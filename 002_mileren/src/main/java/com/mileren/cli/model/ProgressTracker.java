/*
 * Enforces a timeout on polling loops that is measured from the last reported progress, not from
 * the start.
 */
package com.mileren.cli.model;

import java.time.Duration;
import java.time.Instant;

public class ProgressTracker {

    private final long timeout;
    private Instant lastProgress;
    private final long sleepInterval;
    private final String timeOutMsg;

    public ProgressTracker(long timeout, long sleepInterval, String timeOutMsg) {
        this.timeout = timeout;
        this.sleepInterval = sleepInterval;
        this.timeOutMsg = timeOutMsg;
        this.lastProgress = Instant.now();
    }

    /**
     * Progress resets the clock and returns without sleeping. Otherwise it throws once timeout
     * milliseconds have passed since the last progress, and sleeps sleepInterval only when it does
     * not throw.
     */
    public void onIteration(boolean progressed) throws GSCtlException, InterruptedException {
        if(progressed) {
            this.lastProgress = Instant.now();
        } else {
            if (Duration.between(lastProgress, Instant.now()).toMillis() >= timeout) {
                throw new GSCtlException(timeOutMsg);
            }
            Thread.sleep(sleepInterval);
        }
    }
}
