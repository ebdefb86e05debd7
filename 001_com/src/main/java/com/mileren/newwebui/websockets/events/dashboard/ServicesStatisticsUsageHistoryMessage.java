package com.mileren.newwebui.websockets.events.dashboard;

import java.util.List;

/**
 * The usage statistics of the services over time.
 */
public class ServicesStatisticsUsageHistoryMessage {
    private final List<ServicesStatisticsUsageMessage> values;

    public ServicesStatisticsUsageHistoryMessage(List<ServicesStatisticsUsageMessage> values) {
        this.values = values;
    }
}
