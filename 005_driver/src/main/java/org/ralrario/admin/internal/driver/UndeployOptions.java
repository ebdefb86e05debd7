/*
 * Holds the drain mode and an optional drain timeout for an undeploy; setters return the same
 * object so settings can be chained.
 */
package org.ralrario.admin.internal.driver;

public class UndeployOptions
{
    private Long drainTimeout;
    private DrainMode drainMode;

    public UndeployOptions(DrainMode drainMode, Long drainTimeout){
        this.drainTimeout = drainTimeout;
        this.drainMode = drainMode;
    }
    /**
     * Leaves the drain timeout null, meaning no timeout was given.
     */
    public UndeployOptions(DrainMode drainMode){
        this.drainMode = drainMode;
    }

    public Long getDrainTimeout(){
        return this.drainTimeout;
    }
    public UndeployOptions setDrainTimeout(Long drainTimeout){
        this.drainTimeout = drainTimeout;
        return this;
    }

    public DrainMode getDrainMode(){
        return this.drainMode;
    }
    public UndeployOptions setDrainMode(DrainMode drainMode){
        this.drainMode = drainMode;
        return this;
    }


}
