/*
 * Mutable bean for one AWS machine profile: a name, an instance type, a list of spot types, a
 * machine count and tags.
 */
package com.mileren.cli.model;

import java.util.ArrayList;
import java.util.List;

public class AWSMachineProfile implements MachineProfile {
    private String name;
    private String type;
    private List<String> spotTypes;
    /**
     * count is 0 and spotTypes is null until their setters are called.
     */
    private int count;
    /**
     * Starts as an empty list, so a profile without tags yields an empty list, not null; setTags
     * replaces the reference instead of copying.
     */
    private List<Tag> tags = new ArrayList<>();

    public AWSMachineProfile() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<String> getSpotTypes() {
        return spotTypes;
    }

    public void setSpotTypes(List<String> spotTypes) {
        this.spotTypes = spotTypes;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }
}
