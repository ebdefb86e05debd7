/*
 * Wraps a list of EBS volumes and adds derived views that @JsonIgnore keeps out of serialization.
 */
package com.mileren.cli.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class AWSVolumes {
    List<EBS> ebs;

    public List<EBS> getEbs() {
        return ebs;
    }

    public void setEbs(List<EBS> ebs) {
        this.ebs = ebs;
    }

    @JsonIgnore
    public List<String> getNames() {
        // A null list yields an empty list rather than null.
        return ebs != null ? ebs.stream().map(EBS::getName).collect(Collectors.toList()) : Collections.emptyList();
    }

    @JsonIgnore
    public List<? extends Volume> getVolumesImpl() {
        // Returns the EBS list itself, which may be null.
        return getEbs();
    }
}
