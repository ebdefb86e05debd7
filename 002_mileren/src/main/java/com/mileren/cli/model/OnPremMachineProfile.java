/*
 * MachineProfile for on-premise machines: a name, a list of host strings and tags, in place of the
 * AWS profile's instance type and count.
 */
package com.mileren.cli.model;

import java.util.ArrayList;
import java.util.List;

public class OnPremMachineProfile implements MachineProfile {
    private String name;
    /**
     * Both lists start empty, so a profile without hosts or tags yields empty lists, not null.
     */
    private List<String> hosts = new ArrayList<>();
    private List<Tag> tags = new ArrayList<>();

    public OnPremMachineProfile() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getHosts() {
        return hosts;
    }

    public void setHosts(List<String> hosts) {
        this.hosts = hosts;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }
}
