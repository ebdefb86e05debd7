package com.mileren.newwebui.websockets.events.instances;

import java.util.List;

/**
 * The off-heap (MemoryXtend) usage of a service over time.
 */
public class MemoryXtendStatisticsHistoryMessage {
    private final List<MemoryXtendStatisticsMessage> values;

    public MemoryXtendStatisticsHistoryMessage(List<MemoryXtendStatisticsMessage> values) {
        this.values = values;
    }
}
