/*
 * Holds the master and worker instance lists of a cluster as a bean with plain getters and
 * setters; getAll gives both combined.
 */
package com.mileren.cli.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

public class Hosts {

    private List<GSInstance> masters = new ArrayList<>();
    private List<GSInstance> workers = new ArrayList<>();

    public Hosts() {}

    public Hosts(List<GSInstance> masters, List<GSInstance> workers) {
        this.masters = masters;
        this.workers = workers;
    }

    public List<GSInstance> getMasters() {
        return masters;
    }

    public void setMasters(List<GSInstance> masters) {
        this.masters = masters;
    }

    public List<GSInstance> getWorkers() {
        return workers;
    }

    public void setWorkers(List<GSInstance> workers) {
        this.workers = workers;
    }

    @JsonIgnore
    public List<GSInstance> getAll() {
        ArrayList<GSInstance> allGSInstances = new ArrayList<>(masters);
        allGSInstances.addAll(workers);
        return allGSInstances;
    }

}
