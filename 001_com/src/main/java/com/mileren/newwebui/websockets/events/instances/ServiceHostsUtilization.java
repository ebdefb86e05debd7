/*
 * Groups one service's per-host utilization records under the service name, wrapping each record
 * in a ServiceHostUtilization in input order.
 */
package com.mileren.newwebui.websockets.events.instances;

import com.mileren.manager.rest.model.ProcessingUnitHostUtilization;

import java.util.ArrayList;
import java.util.List;

public class ServiceHostsUtilization {
    private String serviceName;
    private List<ServiceHostUtilization> values;

    public ServiceHostsUtilization(String serviceName, List<ProcessingUnitHostUtilization> serviceHostUtilizations) {
        this.serviceName = serviceName;

        // The list is presized to the input; a null input list throws NullPointerException here,
        // and an empty one yields an empty values list.
        this.values = new ArrayList<>(serviceHostUtilizations.size());
        for (ProcessingUnitHostUtilization serviceHostUtilization : serviceHostUtilizations) {
            this.values.add(new ServiceHostUtilization(serviceHostUtilization));
        }
    }

}
