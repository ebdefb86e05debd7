package com.mileren.newwebui.websockets.handlers;
import com.mileren.manager.rest.delegators.InternalApiDelegator;
import com.mileren.manager.rest.model.ExtendedProcessingUnit;
import com.mileren.manager.rest.model.ProcessingUnitHostUtilization;
import com.mileren.manager.rest.util.JavaScalaUtil;
import com.mileren.newwebui.HsqlDbDataHandler;
import com.mileren.newwebui.websockets.Message;
import com.mileren.newwebui.websockets.events.dashboard.ServicesStatisticsUsageHistoryMessage;
import com.mileren.newwebui.websockets.events.dashboard.ServicesStatisticsUsageMessage;
import com.mileren.newwebui.websockets.events.dashboard.SpaceStatisticsThroughputOperationsMessage;
import com.mileren.newwebui.websockets.events.instances.MemoryXtendStatisticsHistoryMessage;
import com.mileren.newwebui.websockets.events.instances.MemoryXtendStatisticsMessage;
import com.mileren.newwebui.websockets.events.instances.ServiceHostsUtilization;
import com.mileren.newwebui.websockets.events.instances.ServiceSpaceStatisticsThroughputOperationsMessage;
import com.mileren.newwebui.websockets.events.instances.ServiceStatisticsUsageMessage;
import com.mileren.newwebui.websockets.handlers.wrappers.ExtendedProcessingUnitWrapper;
import com.mileren.newwebui.websockets.handlers.wrappers.WebSocketSessionWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.annotation.Resource;

import org.eclipse.jetty.websocket.api.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.adapter.jetty.JettyWebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

public class WebSocketSessionHandler extends TextWebSocketHandler {

    @Resource
    private InternalApiDelegator internalApiDelegator;

    private static Logger _logger = LoggerFactory.getLogger(WebSocketSessionHandler.class.getName());

    /**
     * This map is static, so it is shared by every handler instance. It is keyed by session id,
     * and entries are removed when the connection closes.
     */
    private static Map<String, WebSocketSessionWrapper> sessions = new ConcurrentHashMap<String, WebSocketSessionWrapper>();
    //services list
    private Map<String,ExtendedProcessingUnitWrapper> servicesMap = null;

    private static final Object _lock = new Object();

    /**
     * Returns the value stored at the timestamp, or 0 when the map is null or has no entry there.
     * Stored values must be Double: any other Number type fails the cast with a
     * ClassCastException.
     */
    private double extractDoubleFromMap(Map<Long, Number> throughputFromHsqlDb, Long metricTimestamp) {
        Double throughputObj = throughputFromHsqlDb==null ? null : (Double) throughputFromHsqlDb.get(metricTimestamp);
        return throughputObj!=null ? throughputObj: 0d;
    }

    /**
     * Sends the combined CPU and RAM history for all services as one "services-stats-history"
     * message. It returns the timestamp chosen by getLastMetricMinTimestamp, or null when there is
     * no history. The message is sent even if no timestamp had all three values, in which case the
     * list is empty.
     */
    private Long retrieveExistingAllServicesMetricsAndSendEvent(WebSocketSession session) {
        Map<Long, Number> existingCpuMetricsFromHsqlDb = HsqlDbDataHandler.getExistingAllServicesCpuMetricsFromHsqlDb();
        Map<Long, Number> existingRamSumBytesMetricsFromHsqlDb = HsqlDbDataHandler.getExistingAllServicesRamSumBytesMetricsFromHsqlDb();
        Map<Long, Map<String, Number>> existingRamBytesMetricsFromHsqlDb = HsqlDbDataHandler.getExistingAllServicesRamBytesMetricsFromHsqlDb();
        Map<Long, Map<String, Number>> existingRamPercentMap = HsqlDbDataHandler.getExistingAllServicesRamPercentageMetricsFromHsqlDb();
        if(_logger.isDebugEnabled()){
            _logger.debug("--existing statistics--");
        }
        Map<Long, RamMemoryUtilization> ramUtilization = calculateServicesUsedRamPercentage(
                existingRamBytesMetricsFromHsqlDb,existingRamPercentMap);
        if(_logger.isDebugEnabled()){
            _logger.debug("-------------------");
        }
        Set<Long> timestampKeys;
        // The larger of the two key sets drives the loop. Timestamps missing from either map, or
        // with no RAM-percentage result, are skipped below rather than sent with gaps.
        if (existingCpuMetricsFromHsqlDb.size() > existingRamSumBytesMetricsFromHsqlDb.size()) {
            timestampKeys = existingCpuMetricsFromHsqlDb.keySet();
        } else {
            timestampKeys = existingRamSumBytesMetricsFromHsqlDb.keySet();
        }
        Long latestTimestamp = null;
        if (!timestampKeys.isEmpty()) {
            latestTimestamp = getLastMetricMinTimestamp(existingCpuMetricsFromHsqlDb,existingRamSumBytesMetricsFromHsqlDb);
            List<ServicesStatisticsUsageMessage> existingServicesStatisticsList = new ArrayList<ServicesStatisticsUsageMessage>();
            for (Long metricTimestamp : timestampKeys) {

                Double cpuUsagePercent = (Double) existingCpuMetricsFromHsqlDb.get(metricTimestamp);
                Long ramUsageBytes = (Long) existingRamSumBytesMetricsFromHsqlDb.get(metricTimestamp);
                Double ramUsagePercent = ramUtilization.get(metricTimestamp)!=null?
                        ramUtilization.get(metricTimestamp).usedRamPerc:null;
                if (cpuUsagePercent != null && ramUsageBytes != null && ramUsagePercent!=null) {
                    ServicesStatisticsUsageMessage servicesStatisticsUsageMessage = new ServicesStatisticsUsageMessage(
                            metricTimestamp, cpuUsagePercent, ramUsagePercent, ramUsageBytes);
                    if (_logger.isTraceEnabled()) {
                        _logger.trace("> servicesStatisticsUsageMessage=" + servicesStatisticsUsageMessage);
                    }
                    existingServicesStatisticsList.add(servicesStatisticsUsageMessage);
                }
            }

            ServicesStatisticsUsageHistoryMessage servicesStatisticsUsageHistoryMessage = new ServicesStatisticsUsageHistoryMessage(existingServicesStatisticsList);
            sendMessage(new Message("services-stats-history", servicesStatisticsUsageHistoryMessage), session);
        }
        return latestTimestamp;
    }

    /**
     * Sends per-service CPU, RAM and disk history, one message per service. A failure in one
     * service is logged and the loop continues with the next.
     */
    private void retrieveExistingAllServicesMetricsAndSendEventPerService(WebSocketSession session) {
        Set<String> serviceNames = servicesMap.keySet();
        for (String serviceName : serviceNames) {
            boolean serviceTieredStorage = internalApiDelegator.isServiceTieredStorage(serviceName);
            try {
                Long lastTimestamp = retrieveExistingServiceMetricsAndSendEvent(session, serviceName,serviceTieredStorage);
                if(lastTimestamp!=null) {
                    // The last timestamp sent is recorded for every open session, not only the one
                    // that received the history.
                    for (WebSocketSessionWrapper webSockerWrapper : sessions.values()) {
                        webSockerWrapper.setLatestCpuAndRamTimestampsPerService(serviceName, lastTimestamp);
                    }
                }
            } catch (Throwable t) {
                if (_logger.isErrorEnabled()) {
                    _logger.error("Exception thrown while sending all services cpu and memory details message due to " + t.toString(), t);
                }
            }
        }

    }

    /**
     * Only stateful services labelled "memoryxtend" have blob-store off-heap history to send. All
     * other services are skipped.
     */
    private void retrieveExistingAllServicesBlobStoreMemoryXtendMetricsAndSendEventPerService(WebSocketSession session) {
        Collection<ExtendedProcessingUnitWrapper> wrappers = servicesMap.values();
        for (ExtendedProcessingUnitWrapper serviceWrapper : wrappers) {
            ExtendedProcessingUnit processingUnit = serviceWrapper.getProcessingUnit();
            if ("stateful".equals(processingUnit.getProcessingUnitType()) && ("memoryxtend".equals(JavaScalaUtil.getOrNull(processingUnit.getProcessingUnitLabel())))) {
                String serviceName = processingUnit.getName();
                try {
                    Long lastTimestamp =  retrieveExistingServiceBlobStoreOffheapMemoryXtendMetricsAndSendEvent(session, serviceName);
                    if(lastTimestamp!=null) {
                        for (WebSocketSessionWrapper webSockerWrapper : sessions.values()) {
                            webSockerWrapper.setLatestBlobStoreOffheapTimestampsPerService(serviceName, lastTimestamp);
                        }
                    }
                } catch (Throwable t) {
                    if (_logger.isErrorEnabled()) {
                        _logger.error("Exception thrown while sending memory xtend message for service [" + serviceName + "] message due to " + t.toString(), t);
                    }
                }
            }
        }

    }


    /**
     * Builds host-utilization data per service. Services whose lookup returns null or throws are
     * left out of the result, so the map may have fewer entries than servicesMap.
     */
    private Map<String,ServiceHostsUtilization> retrieveHostUtilizationInfoPerService() {
        Set<String> serviceNames = servicesMap.keySet();
        Map<String,ServiceHostsUtilization> serviceHostsUtilizationEvents = new HashMap<>(serviceNames.size());
        for (String serviceName : serviceNames) {
            try {
                List<ProcessingUnitHostUtilization> processingUnitHostUtilizations =
                        internalApiDelegator.getServiceHostUtilizationInfoByRest(serviceName);
                if (processingUnitHostUtilizations != null) {
                    ServiceHostsUtilization event = new ServiceHostsUtilization(serviceName, processingUnitHostUtilizations);
                    serviceHostsUtilizationEvents.put(serviceName, event);
                }
            } catch (Throwable t) {
                if (_logger.isErrorEnabled()) {
                    _logger.error("Exception thrown while retrieving service hosts utilization info for service [" + serviceName + "] due:" + t.toString(), t);
                }
            }
        }
        return serviceHostsUtilizationEvents;
    }


    /**
     * Sends the off-heap percent and bytes history for one service. Only timestamps present in
     * both maps are included. It returns the timestamp of the last row added, or null when nothing
     * was sent.
     */
    private Long retrieveExistingServiceBlobStoreOffheapMemoryXtendMetricsAndSendEvent(WebSocketSession session, String serviceName) {
        Map<Long, Number> existingBlobStoreOffheapUsedPercentFromHsqlDb = HsqlDbDataHandler.getExistingBlobStoreOffheapUsedPercentMetricsFromHsqlDbPerService(serviceName);
        Map<Long, Number> existingSumBlobStoreOffheapUsedBytesFromHsqlDb = HsqlDbDataHandler.getExistingSumBlobStoreOffheapUsedBytesMetricsFromHsqlDbPerService(serviceName);
        Set<Long> timestampKeys;
        if (existingBlobStoreOffheapUsedPercentFromHsqlDb.size() > existingSumBlobStoreOffheapUsedBytesFromHsqlDb.size()) {
            timestampKeys = existingBlobStoreOffheapUsedPercentFromHsqlDb.keySet();
        } else {
            timestampKeys = existingSumBlobStoreOffheapUsedBytesFromHsqlDb.keySet();
        }
        if (!timestampKeys.isEmpty()) {
            List<MemoryXtendStatisticsMessage> existingServicesStatisticsList = new ArrayList<>();
            for (Long metricTimestamp : timestampKeys) {
                Double percent = (Double) existingBlobStoreOffheapUsedPercentFromHsqlDb.get(metricTimestamp);
                Long bytes = (Long) existingSumBlobStoreOffheapUsedBytesFromHsqlDb.get(metricTimestamp);
                if (percent != null && bytes != null) {
                    MemoryXtendStatisticsMessage message = new MemoryXtendStatisticsMessage(serviceName,metricTimestamp,percent,bytes);
                    existingServicesStatisticsList.add(message);
                }
            }
            if(!existingServicesStatisticsList.isEmpty()) {
                MemoryXtendStatisticsHistoryMessage servicesStatisticsUsageHistoryMessage = new MemoryXtendStatisticsHistoryMessage(existingServicesStatisticsList);
                sendMessage(new Message("service-mx-stats-history", servicesStatisticsUsageHistoryMessage), session);
            }
            // "Last" here means last in the key set's iteration order, which is the order the rows
            // were added.
            return existingServicesStatisticsList.isEmpty()?null:existingServicesStatisticsList.get(existingServicesStatisticsList.size()-1).getTimestamp();
        }
        return null;
    }

    /**
     * Returns the timestamp of the last row added, or null when no timestamp had all the required
     * values. In that case no message is sent.
     */
    private Long retrieveExistingServiceMetricsAndSendEvent(WebSocketSession session, String serviceName, boolean serviceTieredStorage) {
        Map<Long, Number> existingCpuMetricsFromHsqlDb = HsqlDbDataHandler.getExistingCpuMetricsFromHsqlDbPerService(serviceName);
        Map<Long, Number> existingRamSumBytesMetricsFromHsqlDb = HsqlDbDataHandler.getExistingRamSumBytesMetricsFromHsqlDbPerService(serviceName);
        // The disk map is loaded only for tiered-storage services. The serviceTieredStorage check
        // below keeps the null map from being read.
        Map<Long, Number> disk= null;
        if(serviceTieredStorage) {
            disk = HsqlDbDataHandler.getExistingDiskSizeFromHsqlDbPerService(serviceName);
        }
        Map<Long, Map<String, Number>> existingRamBytesMetricsFromHsqlDb = HsqlDbDataHandler.getExistingRamBytesMetricsFromHsqlDbPerService(serviceName);
        Map<Long, Map<String, Number>> existingRamPercentageMetricsFromHsqlDb = HsqlDbDataHandler.getExistingRamPercentageMetricsFromHsqlDbPerService(serviceName);
        Map<Long, RamMemoryUtilization> ramUtilization = calculateServicesUsedRamPercentage(
                existingRamBytesMetricsFromHsqlDb,existingRamPercentageMetricsFromHsqlDb);
        Set<Long> timestampKeys;
        if (existingCpuMetricsFromHsqlDb.size() > existingRamSumBytesMetricsFromHsqlDb.size()) {
            timestampKeys = existingCpuMetricsFromHsqlDb.keySet();
        } else {
            timestampKeys = existingRamSumBytesMetricsFromHsqlDb.keySet();
        }
        if (!timestampKeys.isEmpty()) {
            List<ServicesStatisticsUsageMessage> existingServicesStatisticsList = new ArrayList<ServicesStatisticsUsageMessage>();
            for (Long metricTimestamp : timestampKeys) {
                Double cpuUsagePercent = (Double) existingCpuMetricsFromHsqlDb.get(metricTimestamp);
                Long ramUsageBytes = (Long) existingRamSumBytesMetricsFromHsqlDb.get(metricTimestamp);
                Double ramUsagePercent = null;
                Long memoryHeapMax = null;
                Long diskValue;
                // Timestamps without a disk reading, and all non-tiered services, report 0 disk
                // rather than dropping the row.
                if(serviceTieredStorage && disk.get(metricTimestamp)!=null) {
                    diskValue = (Long)disk.get(metricTimestamp);
                }else{
                    diskValue = 0L;
                }
                // Rows need both the RAM percentage and the heap maximum from the combined RAM
                // calculation. A timestamp missing from that result is skipped.
                if(ramUtilization.get(metricTimestamp)!=null) {
                    ramUsagePercent = ramUtilization.get(metricTimestamp).usedRamPerc;
                    memoryHeapMax = ramUtilization.get(metricTimestamp).memoryHeapMax;
                }
                if (cpuUsagePercent != null && ramUsagePercent != null && ramUsageBytes != null && memoryHeapMax!=null && diskValue!=null) {
                    ServiceStatisticsUsageMessage servicesStatisticsUsageMessage = new ServiceStatisticsUsageMessage(serviceName,
                            metricTimestamp, cpuUsagePercent, ramUsagePercent, ramUsageBytes,memoryHeapMax,diskValue);
                    existingServicesStatisticsList.add(servicesStatisticsUsageMessage);
                }
            }

            if (!existingServicesStatisticsList.isEmpty()) {
                ServicesStatisticsUsageHistoryMessage servicesStatisticsUsageHistoryMessage = new ServicesStatisticsUsageHistoryMessage(
                        existingServicesStatisticsList);
                sendMessage(new Message("service-stats-history", servicesStatisticsUsageHistoryMessage), session);
            }

            return existingServicesStatisticsList.isEmpty()?null:existingServicesStatisticsList.get(existingServicesStatisticsList.size()-1).getTimestamp();

        }

        return null;
    }

    private List<SpaceStatisticsThroughputOperationsMessage> createSpaceOperationsThroughputMessages(String serviceName,
                                                                                                  String space,
                                                                                                  boolean serviceTieredStorage,
                                                                                                  Map<Long, Number> spaceWriteThroughputFromHsqlDb,
                                                                                                  Map<Long, Number> spaceReadThroughputFromHsqlDb,
                                                                                                  Map<Long, Number> spaceReadMultipleThroughputFromHsqlDb,
                                                                                                  Map<Long, Number> spaceTakeThroughputFromHsqlDb,
                                                                                                  Map<Long, Number> spaceTakeMultipleThroughputFromHsqlDb,
                                                                                                  Map<Long, Number> spaceExecuteThroughputFromHsqlDb,
                                                                                                  Map<Long, Number> spaceChangeThroughputFromHsqlDb,
                                                                                                  Map<Long, Number> spaceUpdateThroughputFromHsqlDb,
                                                                                                  Map<Long, Number> spaceNotifyTriggerThroughputFromHsqlDb,
                                                                                                  Map<Long, Number> spaceNotifySentThroughputFromHsqlDb,
                                                                                                  Map<Long, Number> readPerSecondTieredFromHsqlDb,
                                                                                                  Map<Long, Number> writePerSecondTieredFromHsqlDb) {
        // The write-throughput map alone decides which timestamps produce a row. A timestamp
        // present only in another map is dropped, and a timestamp missing from another map gets 0
        // for that operation.
        Set<Long> timestampKeys = spaceWriteThroughputFromHsqlDb.keySet();
        List<SpaceStatisticsThroughputOperationsMessage> spaceStatisticsThroughputOperationsMessageList = new ArrayList<SpaceStatisticsThroughputOperationsMessage>();
        for (Long metricTimestamp : timestampKeys) {
            double writeThroughput = extractDoubleFromMap(spaceWriteThroughputFromHsqlDb, metricTimestamp);
            double readThroughput = extractDoubleFromMap(spaceReadThroughputFromHsqlDb, metricTimestamp);
            double readMultipleThroughput = extractDoubleFromMap(spaceReadMultipleThroughputFromHsqlDb, metricTimestamp);
            double takeThroughput = extractDoubleFromMap(spaceTakeThroughputFromHsqlDb, metricTimestamp);
            double takeMultipleThroughput = extractDoubleFromMap(spaceTakeMultipleThroughputFromHsqlDb, metricTimestamp);
            double executeThroughput = extractDoubleFromMap(spaceExecuteThroughputFromHsqlDb, metricTimestamp);
            double changeThroughput = extractDoubleFromMap(spaceChangeThroughputFromHsqlDb, metricTimestamp);
            double updateThroughput = extractDoubleFromMap(spaceUpdateThroughputFromHsqlDb, metricTimestamp);
            double notifyTriggerThroughput = extractDoubleFromMap(spaceNotifyTriggerThroughputFromHsqlDb, metricTimestamp);
            double notifySentThroughput = extractDoubleFromMap(spaceNotifySentThroughputFromHsqlDb, metricTimestamp);
            double readPerSecondTiered = 0D;
            // Tiered read and write rates are reported only for tiered-storage services. Other
            // services always get 0, even when the maps hold data.
            if(serviceTieredStorage) {
                readPerSecondTiered = extractDoubleFromMap(readPerSecondTieredFromHsqlDb, metricTimestamp);
            }
            double writePerSecondTiered = 0D;
            if(serviceTieredStorage) {
                writePerSecondTiered = extractDoubleFromMap(writePerSecondTieredFromHsqlDb, metricTimestamp);
            }

            // Plain and multiple operations are merged into one figure. For example, read 3.0 plus
            // readMultiple 2.0 gives readThroughputTotal 5.0. Take is summed the same way.
            double readThroughputTotal = readThroughput + readMultipleThroughput;
            double takeThroughputTotal = takeThroughput + takeMultipleThroughput;
            // This count is fetched once per timestamp and holds the current registration count,
            // so every history row carries the same present-time value. A null space asks for the
            // total across all spaces.
            long notifyRegCount = space==null?internalApiDelegator.getNotifyRegCountAllSpaces():internalApiDelegator.getNotifyRegCountForSpaces(space);

            // A null serviceName builds the dashboard-wide message. Otherwise the per-service
            // subclass is built, which also carries the service name.
            SpaceStatisticsThroughputOperationsMessage servicesStatisticsUsageMessage =
                    serviceName == null ?
                            new SpaceStatisticsThroughputOperationsMessage(metricTimestamp, writeThroughput, readThroughputTotal, takeThroughputTotal,executeThroughput,
                                    changeThroughput, updateThroughput, notifyTriggerThroughput, notifySentThroughput,notifyRegCount,
                                    readPerSecondTiered,writePerSecondTiered) :
                            new ServiceSpaceStatisticsThroughputOperationsMessage(serviceName, metricTimestamp, writeThroughput, readThroughputTotal,
                                    takeThroughputTotal,executeThroughput, changeThroughput, updateThroughput, notifyTriggerThroughput, notifySentThroughput,notifyRegCount,
                                    readPerSecondTiered,writePerSecondTiered);

            spaceStatisticsThroughputOperationsMessageList.add(servicesStatisticsUsageMessage);
        }
        return spaceStatisticsThroughputOperationsMessageList;
    }

    /**
     * One static lock serialises sending across every session, so two JSON frames are never
     * written to the same remote endpoint at once. A null message is ignored.
     */
    private static void sendMessage(Message message, WebSocketSession session) {
        if (message != null) {
            String jsonContent = gson.toJson(message);
            synchronized (_lock) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug("send message with id [" + message.getId() + "], session id=" + session.getId());
                }
                if (_logger.isTraceEnabled()) {
                    _logger.trace(" message:" + jsonContent);
                }
                // The session must be a Jetty-backed session, or this cast throws. Sending is
                // asynchronous: the returned future is not awaited, so delivery failures do not
                // surface here.
                JettyWebSocketSession jettyWebSocketSession = (JettyWebSocketSession) session;
                Session nativeSession = (Session) jettyWebSocketSession.getNativeSession();
                // If the socket is already closed, the message is dropped without an error.
                if (nativeSession.isOpen()) {
                    nativeSession.getRemote().sendStringByFuture(jsonContent);
                }
            }
        }
    }



    public void handleTransportError(WebSocketSession session, Throwable exception) {
        _logger.warn("Transport error thrown: " + exception.toString(), exception);
    }

    /**
     * Dropping the wrapper stops any later per-service timestamp updates from reaching this
     * session.
     */
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
        if (_logger.isDebugEnabled()) {
            _logger.debug(" afterConnectionClosed, disconnected from " + session.getRemoteAddress() + ", status:" + status + ", session id=" + session.getId());
        }
        sessions.remove(session.getId());
    }

    /**
     * Holds one timestamp's result from the RAM calculation: the used-RAM percentage and the heap
     * maximum.
     */
    private class RamMemoryUtilization{
        final Double usedRamPerc;
        final Long memoryHeapMax;
        RamMemoryUtilization(Double usedRamPerc,Long memoryHeapMax){
            this.usedRamPerc = usedRamPerc;
            this.memoryHeapMax = memoryHeapMax;
        }
    }
}
