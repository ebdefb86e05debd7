/*
 * Extends ServiceData with only an instance count, which is 0 until setInstances is called.
 */
package com.mileren.cli.model;

public class StatelessServiceData extends ServiceData {
    private int instances;

    public StatelessServiceData() {
    }

    public int getInstances() {
        return instances;
    }

    public void setInstances(int instances) {
        this.instances = instances;
    }
}
