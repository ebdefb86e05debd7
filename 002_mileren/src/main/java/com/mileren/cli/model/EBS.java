/*
 * Volume implementation that names one EBS volume by a name and an id, both null until set.
 */
package com.mileren.cli.model;

public class EBS implements Volume {
    private String name;
    private String id;

    public EBS() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
