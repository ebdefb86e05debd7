package com.mileren.newwebui.websockets.handlers;
import com.mileren.manager.rest.delegators.InternalApiDelegator;
import com.mileren.newwebui.HsqlDbDataHandler;
import com.mileren.newwebui.websockets.Message;
import com.mileren.newwebui.websockets.events.dashboard.SpaceStatisticsThroughputOperationsMessage;
import com.mileren.newwebui.websockets.events.instances.MemoryXtendStatisticsMessage;
import com.mileren.newwebui.websockets.events.instances.ServiceStatisticsUsageMessage;
import com.mileren.newwebui.websockets.handlers.wrappers.ExtendedProcessingUnitWrapper;
import com.mileren.newwebui.websockets.handlers.wrappers.WebSocketSessionWrapper;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.annotation.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * Spring text WebSocket handler that polls stored metrics and pushes them to every open browser
 * session, tracking per session the newest timestamp already sent so each point goes out once.
 */
public class WebSocketSessionHandler extends TextWebSocketHandler {

    private static Logger _logger = LoggerFactory.getLogger(WebSocketSessionHandler.class.getName());

    @Resource
    private InternalApiDelegator internalApiDelegator;

    /**
     * Static and concurrent, so all handler instances share one session registry and it can be
     * read while sessions are added or removed.
     */
    private static Map<String, WebSocketSessionWrapper> sessions = new ConcurrentHashMap<>();

    /**
     * Stays null until assigned; the all-services throughput method dereferences it directly and
     * fails if called before it is set.
     */
    private Map<String,ExtendedProcessingUnitWrapper> servicesMap = null;

    /**
     * Pairs the used RAM percentage with the heap maximum for one timestamp, so both come from the
     * same sample.
     */
    private class RamMemoryUtilization {
        final Double usedRamPerc;
        final Long memoryHeapMax;
        RamMemoryUtilization(Double usedRamPerc, Long memoryHeapMax){
            this.usedRamPerc = usedRamPerc;
            this.memoryHeapMax = memoryHeapMax;
        }
    }

    /**
     * Sends one "service-stats" message per new timestamp to each session. A null fromTimestamp
     * means there is nothing to query from, so nothing is sent and no session state changes.
     */
    private void retrieveNewMetricsPerServiceAndSendMessage(Long fromTimestamp, String serviceName, Boolean serviceTieredStorage) {
        if (fromTimestamp == null) {
            return;
        }
        //get cpu usage per timestamp
        Map<Long,Number> latestCpuMetricsFromHsqlDb = HsqlDbDataHandler.getCpuMetricsFromHsqlDbByService(fromTimestamp, serviceName);

        //get used memory in bytes per timestamp
        Map<Long,Number> latestUsedRamInBytesMetricsFromHsqlDb = HsqlDbDataHandler.getRamSumBytesMetricsFromHsqlDbByService(fromTimestamp, serviceName);

        Map<Long,Number> disk = null;
        // Disk size is only fetched for tiered storage services; otherwise disk stays null and is
        // never read, because the loop below checks the same flag.
        if(serviceTieredStorage){
            disk = HsqlDbDataHandler.getDiskSizeFromHsqlDbByService(fromTimestamp, serviceName);
        }

        Map<Long,Map<String,Number>> latestRamBytesMetricsFromHsqlDb = HsqlDbDataHandler.getRamBytesMetricsFromHsqlDbByService(fromTimestamp, serviceName);
        Map<Long,Map<String,Number>> latestRamPercentMetricsFromHsqlDb = HsqlDbDataHandler.getRamPercentageMetricsFromHsqlDbByService(fromTimestamp, serviceName);
        Map<Long,RamMemoryUtilization> ramUtilization = calculateServicesUsedRamPercentage(latestRamBytesMetricsFromHsqlDb, latestRamPercentMetricsFromHsqlDb);

        Set<Long> timestampKeys;
        //take the larger timestamp key set since we don't always get cpu and used ram together from the service metrics
        if (latestCpuMetricsFromHsqlDb.size() > latestUsedRamInBytesMetricsFromHsqlDb.size()) {
            timestampKeys = latestCpuMetricsFromHsqlDb.keySet();
        } else {
            timestampKeys = latestUsedRamInBytesMetricsFromHsqlDb.keySet();
        }

        // Each session keeps its own watermark, so a newly opened session receives the full window
        // while older sessions receive only the newer points.
        for(WebSocketSessionWrapper wrapper : sessions.values()) {
            Long latestRetrievedMetricTimestamp = wrapper.getLatestCpuAndRamTimestampsPerService(serviceName);
            WebSocketSession session = wrapper.getSession();

            if (!timestampKeys.isEmpty()) {
                Long lastTimestamp = null;
                // The order of this key set is whatever order the returned map gives.
                // lastTimestamp ends as the last key visited, which is the largest only if the map
                // is ordered by timestamp.
                for (Long metricTimestamp : timestampKeys) {
                    //latestRetrievedMetricTimestamp might be null when first time we're retrieving metrics data for the service
                    boolean sendMessage = ((latestRetrievedMetricTimestamp == null) || (metricTimestamp > latestRetrievedMetricTimestamp));
                    if (sendMessage) {

                        // Set before the null checks below, so the watermark moves past a
                        // timestamp even when its message is dropped for incomplete data; that
                        // point is not retried.
                        lastTimestamp = metricTimestamp;
                        Double cpuUsagePercent = (Double) latestCpuMetricsFromHsqlDb.get(metricTimestamp);
                        Long ramUsageBytes = (Long) latestUsedRamInBytesMetricsFromHsqlDb.get(metricTimestamp);
                        Long diskValue;
                        if(serviceTieredStorage) {
                            // A tiered service with no disk sample at this timestamp reports 0
                            // instead of dropping the whole point.
                            diskValue = (disk.get(metricTimestamp) != null) ? (Long) disk.get(metricTimestamp) : 0L;
                        } else {
                            diskValue = 0L;
                        }

                        Double ramUsagePercent = null;
                        Long memoryHeapMax = null;
                        if(ramUtilization.get(metricTimestamp) != null) {
                            ramUsagePercent = ramUtilization.get(metricTimestamp).usedRamPerc;
                            memoryHeapMax = ramUtilization.get(metricTimestamp).memoryHeapMax;
                        }

                        // A point is sent only when every value is present. Since cpu and ram can
                        // arrive at different timestamps, a timestamp missing either one is
                        // skipped.
                        if (cpuUsagePercent != null && ramUsageBytes != null && ramUsagePercent != null && memoryHeapMax != null && diskValue != null) {
                            // each message is for one point in time -- timestamp
                            ServiceStatisticsUsageMessage servicesStatisticsUsageMessage = new ServiceStatisticsUsageMessage(serviceName, metricTimestamp, cpuUsagePercent, ramUsagePercent, ramUsageBytes, memoryHeapMax, diskValue);
                            // A failed send is logged and the loop continues, so one broken
                            // session does not stop delivery of later points or to other sessions.
                            try {
                                sendMessage(new Message("service-stats", servicesStatisticsUsageMessage), session);
                            } catch (Throwable e) {
                                if(_logger.isErrorEnabled()) {
                                    _logger.error("Exception thrown while sending service ["+serviceName+"] statistics message due to " + e.toString(), e);
                                }
                            }
                        }
                    }
                }
                //remember the latest handled timestamp in the session for the next round
                if (lastTimestamp != null) {
                    // Only advanced when at least one timestamp passed the filter, so a round with
                    // no new data leaves the watermark unchanged.
                    wrapper.setLatestCpuAndRamTimestampsPerService(serviceName, lastTimestamp);
                }
            }
        }
    }

    /**
     * Same flow as the cpu and RAM path, but for off-heap blob store usage, using a separate
     * per-service watermark so the two streams advance independently.
     */
    private void retrieveNewBlobStoreOffheapMetricsPerServiceAndSendMessage(Long fromTimestamp, String serviceName) {
        if (fromTimestamp == null) {
            return;
        }
        //get off-heap blob store used percent and used bytes per timestamp
        Map<Long,Number> latestBlobStoreOffheapUsedPercentFromHsqlDb = HsqlDbDataHandler.getBlobStoreOffheapUsedPercentMetricsFromHsqlDbPerService(fromTimestamp, serviceName);
        Map<Long,Number> latestBlobStoreOffheapUsedBytesFromHsqlDb = HsqlDbDataHandler.getSumBlobStoreOffheapUsedBytesMetricsFromHsqlDbPerService(fromTimestamp, serviceName);
        Set<Long> timestampKeys;
        //take the larger timestamp key set since we don't always get both percent and used bytes together from the service metrics
        if (latestBlobStoreOffheapUsedPercentFromHsqlDb.size() > latestBlobStoreOffheapUsedBytesFromHsqlDb.size()) {
            timestampKeys = latestBlobStoreOffheapUsedPercentFromHsqlDb.keySet();
        } else {
            timestampKeys = latestBlobStoreOffheapUsedBytesFromHsqlDb.keySet();
        }

        for(WebSocketSessionWrapper wrapper : sessions.values()) {
            Long latestRetrievedMetricTimestamp = wrapper.getLatestBlobStoreOffheapTimestampsPerService(serviceName);
            WebSocketSession session = wrapper.getSession();

            if (!timestampKeys.isEmpty()) {
                Long lastTimestamp = null;
                for (Long metricTimestamp : timestampKeys) {
                    //latestRetrievedMetricTimestamp might be null when first time we're retrieving metrics data for the service
                    boolean sendMessage = ((latestRetrievedMetricTimestamp == null) || (metricTimestamp > latestRetrievedMetricTimestamp));
                    if (sendMessage) {
                        // The watermark advances even when percent or bytes is missing, so a
                        // half-populated timestamp is not sent later.
                        lastTimestamp = metricTimestamp;
                        Double percent = (Double) latestBlobStoreOffheapUsedPercentFromHsqlDb.get(metricTimestamp);
                        Long bytes = (Long) latestBlobStoreOffheapUsedBytesFromHsqlDb.get(metricTimestamp);

                        if (percent != null && bytes != null) {
                            // each message is for one point in time -- timestamp
                            MemoryXtendStatisticsMessage memoryXtendStatisticsMessage = new MemoryXtendStatisticsMessage(serviceName, metricTimestamp, percent, bytes);
                            try {
                                sendMessage(new Message("service-mx-stats", memoryXtendStatisticsMessage), session);
                            } catch (Throwable e) {
                                if(_logger.isErrorEnabled()) {
                                    _logger.error("Exception thrown while sending memory Xtend message for service ["+serviceName+"] due to " + e.toString(), e);
                                }
                            }
                        }
                    }
                }
                //remember the latest handled timestamp in the session for the next round
                if (lastTimestamp != null) {
                    wrapper.setLatestBlobStoreOffheapTimestampsPerService(serviceName, lastTimestamp);
                }
            }
        }
    }

    /**
     * Touches every session without sending anything; no data-type read counts are produced here.
     */
    private void retrieveNewDataTypeReadCountMetricsPerServiceAndSendMessage(String serviceName) {
        //nothing for now which needs to be calculated frequently
        for(WebSocketSessionWrapper wrapper : sessions.values()) {
            wrapper.getSession();
        }
    }

    /**
     * For each known service, computes its own start timestamp and sends its throughput. Fails
     * with a null pointer if servicesMap has not been set.
     */
    private void retrieveNewAllServicesSpaceOperationsThroughputStatisticsAndLatencyPerService() {
        servicesMap.forEach((serviceName, value) -> {
            Long fromTimestamp = getMinSpaceOperationsTpTimestampPerService(serviceName);
            // Uses the first space of the processing unit, or null when it has none; the order
            // among several spaces depends on the collection returned.
            String space = value.getProcessingUnit().getSpaces().isEmpty() ? null : value.getProcessingUnit().getSpaces().iterator().next();
            // Looked up for each service on each round, so a change in a service's storage mode
            // applies on the next round.
            boolean serviceTieredStorage = internalApiDelegator.isServiceTieredStorage(serviceName);
            retrieveNewSpaceOperationsThroughputStatisticsAndLatencyPerService(fromTimestamp, serviceName, space, serviceTieredStorage);
        });
    }

    /**
     * Cluster-wide throughput across all services. A null fromTimestamp means no query and no
     * message.
     */
    private void retrieveNewAllServicesSpaceOperationsThroughputStatisticsAndLatency(Long fromTimestamp) {
        if (fromTimestamp == null) {
            return;
        }
        //get write, read, take, etc. throughput for all services

        final Map<Long,Number> latestSpaceWriteThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceWriteOperationThroughput(fromTimestamp);
        final Map<Long,Number> latestSpaceReadThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceReadOperationThroughput(fromTimestamp);
        final Map<Long,Number> latestSpaceReadMultipleThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceReadMultipleOperationThroughput(fromTimestamp);
        final Map<Long,Number> latestSpaceTakeThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceTakeOperationThroughput(fromTimestamp);
        final Map<Long,Number> latestSpaceTakeMultipleThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceTakeMultipleOperationThroughput(fromTimestamp);
        final Map<Long,Number> latestSpaceExecuteThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceExecuteOperationThroughput(fromTimestamp);
        final Map<Long,Number> latestSpaceChangeThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceChangeOperationThroughput(fromTimestamp);
        final Map<Long,Number> latestSpaceUpdateThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceUpdateOperationThroughput(fromTimestamp);
        final Map<Long,Number> latestSpaceNotifyAckThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceNotifyAckOperationThroughput(fromTimestamp);
        final Map<Long,Number> latestSpaceNotifySentThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceNotifySentOperationThroughput(fromTimestamp);

        if(_logger.isDebugEnabled()) {
            _logger.debug("latestSpaceWriteThroughputFromHsqlDb count=" + latestSpaceWriteThroughputFromHsqlDb.size() +
                    ", current statistics-- from " + new Date(fromTimestamp) + ", sessions count=" + sessions.size());
        }

        // Null service, null space and false tiered flag select the global message id and the
        // global watermark in sendSpaceOperationThroughputMessages; the two tiered maps are not
        // passed.
        Long latestSpaceOperationsTpTimestamp = sendSpaceOperationThroughputMessages("space-operations-throughput",
                null,
                null,
                false,
                latestSpaceWriteThroughputFromHsqlDb,
                latestSpaceReadThroughputFromHsqlDb,
                latestSpaceReadMultipleThroughputFromHsqlDb,
                latestSpaceTakeThroughputFromHsqlDb,
                latestSpaceTakeMultipleThroughputFromHsqlDb,
                latestSpaceExecuteThroughputFromHsqlDb,
                latestSpaceChangeThroughputFromHsqlDb,
                latestSpaceUpdateThroughputFromHsqlDb,
                latestSpaceNotifyAckThroughputFromHsqlDb,
                latestSpaceNotifySentThroughputFromHsqlDb,
                null,
                null);
        // Every session gets the same watermark, including sessions that sent nothing because they
        // were already ahead. That is safe only if returned timestamps never go backwards.
        if(latestSpaceOperationsTpTimestamp!=null) {
            for (WebSocketSessionWrapper wrapper : sessions.values()) {
                //update the latest sent timestamp
                wrapper.setLatestSpaceOperationTpTimestamp(latestSpaceOperationsTpTimestamp);
            }
        }
    }

    /**
     * Per-service variant; the result is stored under the service's own watermark, so services do
     * not hold each other back.
     */
    private void retrieveNewSpaceOperationsThroughputStatisticsAndLatencyPerService(Long fromTimestamp, String serviceName, String space, boolean serviceTieredStorage) {
        if(fromTimestamp==null) {
            return;
        }
        //get write, read, take, etc. throughput of the service
        final Map<Long,Number> latestSpaceWriteThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceWriteOperationThroughputPerService(fromTimestamp, serviceName);
        final Map<Long,Number> latestSpaceReadThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceReadOperationThroughputPerService(fromTimestamp, serviceName);
        final Map<Long,Number> latestSpaceReadMultipleThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceReadMultipleOperationThroughputPerService(fromTimestamp, serviceName);
        final Map<Long,Number> latestSpaceTakeThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceTakeOperationThroughputPerService(fromTimestamp, serviceName);
        final Map<Long,Number> latestSpaceTakeMultipleThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceTakeMultipleOperationThroughputPerService(fromTimestamp, serviceName);
        final Map<Long,Number> latestSpaceExecuteThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceExecuteOperationThroughputPerService(fromTimestamp, serviceName);
        final Map<Long,Number> latestSpaceChangeThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceChangeOperationThroughputPerService(fromTimestamp, serviceName);
        final Map<Long,Number> latestSpaceUpdateThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceUpdateOperationThroughputPerService(fromTimestamp, serviceName);
        final Map<Long,Number> latestSpaceNotifyAckThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceNotifyAckOperationThroughputPerService(fromTimestamp, serviceName);
        final Map<Long,Number> latestSpaceNotifySentThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceNotifySentOperationThroughputPerService(fromTimestamp, serviceName);

        Map<Long,Number> latestSpaceReadTieredStorageThroughputFromHsqlDb = null;
        // The tiered read and write maps are queried only for tiered services and stay null
        // otherwise; the message builder receives the flag together with the maps.
        if(serviceTieredStorage) {
            latestSpaceReadTieredStorageThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceReadTieredStorageOperationThroughputPerService(fromTimestamp, serviceName);
        }
        Map<Long,Number> latestSpaceWriteTieredStorageThroughputFromHsqlDb = null;
        if(serviceTieredStorage) {
            latestSpaceWriteTieredStorageThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceWriteTieredStorageOperationThroughputPerService(fromTimestamp, serviceName);
        }

        if(_logger.isDebugEnabled()) {
            _logger.debug("latestSpaceWriteThroughputFromHsqlDb count=" + latestSpaceWriteThroughputFromHsqlDb.size() +
                    ", current statistics-- from " + new Date(fromTimestamp) + ", sessions count=" + sessions.size() +
                    ", serviceName=" + serviceName);
        }

        Long lastTimestamp = sendSpaceOperationThroughputMessages("service-space-operations-throughput",
                serviceName,
                space,
                serviceTieredStorage,
                latestSpaceWriteThroughputFromHsqlDb,
                latestSpaceReadThroughputFromHsqlDb,
                latestSpaceReadMultipleThroughputFromHsqlDb,
                latestSpaceTakeThroughputFromHsqlDb,
                latestSpaceTakeMultipleThroughputFromHsqlDb,
                latestSpaceExecuteThroughputFromHsqlDb,
                latestSpaceChangeThroughputFromHsqlDb,
                latestSpaceUpdateThroughputFromHsqlDb,
                latestSpaceNotifyAckThroughputFromHsqlDb,
                latestSpaceNotifySentThroughputFromHsqlDb,
                latestSpaceReadTieredStorageThroughputFromHsqlDb,
                latestSpaceWriteTieredStorageThroughputFromHsqlDb);
        // A null result means no messages were built, so the watermarks of all sessions are left
        // as they were.
        if(lastTimestamp!=null) {
            for (WebSocketSessionWrapper webSocketWrapper : sessions.values()) {
                //update the latest sent timestamp of the service
                webSocketWrapper.setLatestSpaceOperationTpTimestampsPerService(serviceName, lastTimestamp);
            }
        }
    }

    /**
     * Builds the message list once and filters it per session against that session's watermark. A
     * null serviceName selects the global watermark, and any other value selects the one for that
     * service. Returns the timestamp of the last message in the list, or null if the list is
     * empty.
     */
    private Long sendSpaceOperationThroughputMessages(String messageId,
                                                      String serviceName,
                                                      String space,
                                                      boolean serviceTieredStorage,
                                                      Map<Long,Number> latestSpaceWriteThroughputFromHsqlDb,
                                                      Map<Long,Number> latestSpaceReadThroughputFromHsqlDb,
                                                      Map<Long,Number> latestSpaceReadMultipleThroughputFromHsqlDb,
                                                      Map<Long,Number> latestSpaceTakeThroughputFromHsqlDb,
                                                      Map<Long,Number> latestSpaceTakeMultipleThroughputFromHsqlDb,
                                                      Map<Long,Number> latestSpaceExecuteThroughputFromHsqlDb,
                                                      Map<Long,Number> latestSpaceChangeThroughputFromHsqlDb,
                                                      Map<Long,Number> latestSpaceUpdateThroughputFromHsqlDb,
                                                      Map<Long,Number> latestSpaceAfterListenerTriggerThroughputFromHsqlDb,
                                                      Map<Long,Number> latestSpaceNotifySentThroughputFromHsqlDb,
                                                      Map<Long,Number> latestSpaceReadTieredStorageThroughputFromHsqlDb,
                                                      Map<Long,Number> latestSpaceWriteTieredStorageThroughputFromHsqlDb) {
        // A live view of the concurrent map, so sessions opened or closed while this loop runs may
        // or may not be included.
        Collection<WebSocketSessionWrapper> sessionWrappers = sessions.values();
        List<SpaceStatisticsThroughputOperationsMessage> spaceOperationsThroughputMessages = createSpaceOperationsThroughputMessages(serviceName,
                space,
                serviceTieredStorage,
                latestSpaceWriteThroughputFromHsqlDb,
                latestSpaceReadThroughputFromHsqlDb,
                latestSpaceReadMultipleThroughputFromHsqlDb,
                latestSpaceTakeThroughputFromHsqlDb,
                latestSpaceTakeMultipleThroughputFromHsqlDb,
                latestSpaceExecuteThroughputFromHsqlDb,
                latestSpaceChangeThroughputFromHsqlDb,
                latestSpaceUpdateThroughputFromHsqlDb,
                latestSpaceAfterListenerTriggerThroughputFromHsqlDb,
                latestSpaceNotifySentThroughputFromHsqlDb,
                latestSpaceReadTieredStorageThroughputFromHsqlDb,
                latestSpaceWriteTieredStorageThroughputFromHsqlDb);
        for(WebSocketSessionWrapper wrapper : sessionWrappers) {
            Long latestSpaceOperationTpTimestamp = serviceName==null?wrapper.getLatestSpaceOperationTpTimestamp():
                    wrapper.getLatestSpaceOperationTpTimestampsPerService(serviceName);

            if(_logger.isTraceEnabled()) {
                _logger.trace("Within for, session id="+wrapper.getSession().getId()+", latestTimestamp:" +
                        (latestSpaceOperationTpTimestamp==null?"[NULL]":new Date(latestSpaceOperationTpTimestamp)));
            }
            WebSocketSession session = wrapper.getSession();
            // Sends in list order; per-message send failures are logged and skipped, and the
            // watermark still moves because the caller uses the list's last timestamp.
            for(SpaceStatisticsThroughputOperationsMessage message : spaceOperationsThroughputMessages) {
                boolean sendMessage = (latestSpaceOperationTpTimestamp==null) || (message.getTimestamp()>latestSpaceOperationTpTimestamp);
                if(_logger.isDebugEnabled()) {
                    _logger.debug("Is send message ["+sendMessage+"] to session ["+session.getId()+
                            "] , message time ["+ new Date(message.getTimestamp())+"] , "+
                            "latestRetrievedMetricTimestamp ["+ (latestSpaceOperationTpTimestamp==null? "[NULL]" :
                            new Date(latestSpaceOperationTpTimestamp)) +"], message="+message);
                }
                if(sendMessage) {
                    try {
                        sendMessage(new Message(messageId, message), session);
                    } catch (Throwable e) {
                        if(_logger.isErrorEnabled()) {
                            _logger.error("Exception thrown while sending space operations throughput message due to " + e.toString(), e );
                        }
                    }
                }
            }
        }
        // Assumes the list is ordered by time. If it is not, the returned value may be lower than
        // a timestamp already sent, and that point would be sent again next round.
        return !spaceOperationsThroughputMessages.isEmpty() ?
                Long.valueOf(spaceOperationsThroughputMessages.get(spaceOperationsThroughputMessages.size() - 1).getTimestamp()) : null;
    }

}
