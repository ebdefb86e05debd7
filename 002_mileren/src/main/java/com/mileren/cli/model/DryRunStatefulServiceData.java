/*
 * Service data for a dry run of a stateful service, adding a partition list and an HA flag.
 */
package com.mileren.cli.model;

import com.mileren.cli.utils.gsctl.GSCtlUtils;

import java.util.List;

public class DryRunStatefulServiceData extends ServiceData {
    private List<Integer> partitions;
    private boolean ha;

    public List<Integer> getPartitions() {
        return partitions;
    }

    public void setPartitions(int partitions) {
        // Accepts a count but stores a list, built by GSCtlUtils.genList from the count and then
        // passed through GSCtlUtils.inc.
        this.partitions = GSCtlUtils.inc(GSCtlUtils.genList(partitions));
    }

    public boolean isHa() {
        return ha;
    }

    public void setHa(boolean ha) {
        this.ha = ha;
    }
}
