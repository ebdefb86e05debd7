/*
 * Defines a volume by a settable name and id; OnPrem returns no volumes at all.
 */
package com.mileren.cli.model;

public interface Volume {



    String getName();

    void setName(String name);


    String getId();

    void setId(String id);
}
