/*
 * Describes a named machine profile whose list of tags can be read and replaced.
 */
package com.mileren.cli.model;

import java.util.List;

public interface MachineProfile {

    List<Tag> getTags();

    void setTags(List<Tag> tags);

    String getName();

    void setName(String name);
}
