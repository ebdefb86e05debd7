/*
 * Adds a service name to the dashboard throughput message. The timestamp and every per-second rate
 * and count go straight to the parent constructor in the same order.
 */
package com.mileren.newwebui.websockets.events.instances;

import com.mileren.newwebui.websockets.events.dashboard.SpaceStatisticsThroughputOperationsMessage;

public class ServiceSpaceStatisticsThroughputOperationsMessage extends SpaceStatisticsThroughputOperationsMessage {

    private String serviceName;

    public ServiceSpaceStatisticsThroughputOperationsMessage(String serviceName, long timestamp, double writePerSecond, double readPerSecond, double takePerSecond, double executePerSecond, double changePerSecond, double updatePerSecond, double notifyAckPerSecond, double notifySentPerSecond, long notifyRegCount, double writePerSecondTiered, double readPerSecondTiered) {
        super(timestamp, writePerSecond, readPerSecond, takePerSecond, executePerSecond, changePerSecond, updatePerSecond,
                notifyAckPerSecond, notifySentPerSecond, notifyRegCount, writePerSecondTiered, readPerSecondTiered);
        this.serviceName = serviceName;
    }

    @Override
    public String toString() {
        // Appends the service name after the parent's text, separated by a comma, so the output is
        // the parent's description followed by a second brace block.
        return super.toString() + ", " + "ServiceSpaceStatisticsThroughputOperationsMessage{" +
                "serviceName='" + serviceName + '\'' +
                '}';
    }
}
