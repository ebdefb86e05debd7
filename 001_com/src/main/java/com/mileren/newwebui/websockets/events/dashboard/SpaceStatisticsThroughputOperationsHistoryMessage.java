package com.mileren.newwebui.websockets.events.dashboard;

import java.util.List;

/**
 * The operations throughput of the spaces over time.
 */
public class SpaceStatisticsThroughputOperationsHistoryMessage {
    private final List<SpaceStatisticsThroughputOperationsMessage> values;

    public SpaceStatisticsThroughputOperationsHistoryMessage(List<SpaceStatisticsThroughputOperationsMessage> values) {
        this.values = values;
    }
}
