/*
 * Pairs a service name with the messages of its instances; the list is kept as passed, without a
 * copy, and toString prints both.
 */
package com.mileren.newwebui.websockets.events.instances;

import java.util.List;

/**
 * The instances of a service.
 */
public class ServiceInstancesMessage {
    private final String serviceName;
    private final List<ServiceInstanceMessage> instances;

    public ServiceInstancesMessage(String serviceName, List<ServiceInstanceMessage> instances) {
        this.serviceName = serviceName;
        this.instances = instances;
    }

    @Override
    public String toString() {
        return "ServiceInstancesMessage{serviceName=" + serviceName + ", instances=" + instances + "}";
    }
}
