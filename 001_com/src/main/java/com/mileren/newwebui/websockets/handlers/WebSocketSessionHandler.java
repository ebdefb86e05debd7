package com.mileren.newwebui.websockets.handlers;
import com.mileren.internal.utils.GsEnv;
import com.mileren.internal.version.PlatformVersion;
import com.mileren.manager.rest.delegators.InfoApiDelegator;
import com.mileren.manager.rest.delegators.InternalApiDelegator;
import com.mileren.manager.rest.delegators.RequestApiDelegator;
import com.mileren.manager.rest.model.EnvironmentInfo;
import com.mileren.manager.rest.model.ExtendedProcessingUnit;
import com.mileren.manager.rest.model.ProcessingUnitInstanceUtilization;
import com.mileren.manager.rest.model.Request;
import com.mileren.manager.rest.model.SpaceInstanceUI;
import com.mileren.manager.rest.model.SpaceUtilization;
import com.mileren.manager.rest.util.JavaScalaUtil;
import com.mileren.newwebui.HsqlDbDataHandler;
import com.mileren.newwebui.config.ThresholdSettings;
import com.mileren.newwebui.websockets.Message;
import com.mileren.newwebui.websockets.events.ServerTimestampMessage;
import com.mileren.newwebui.websockets.events.SystemInformationMessage;
import com.mileren.newwebui.websockets.events.instances.GetRequestsMessage;
import com.mileren.newwebui.websockets.handlers.wrappers.ExtendedProcessingUnitWrapper;
import com.mileren.newwebui.websockets.handlers.wrappers.ExtendedSpaceWrapper;
import com.mileren.newwebui.websockets.handlers.wrappers.ServiceUtilizationAlertsWrapper;
import com.mileren.newwebui.websockets.handlers.wrappers.SpaceInstanceReadOperationsCountWrapper;
import com.mileren.newwebui.websockets.handlers.wrappers.WebSocketSessionWrapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.j_spaces.kernel.JSpaceUtilities;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.sql.DataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

public class WebSocketSessionHandler extends TextWebSocketHandler {

    @Resource
    private InfoApiDelegator infoApiDelegator;
    @Resource
    private InternalApiDelegator internalApiDelegator;
    @Resource
    private RequestApiDelegator requestApiDelegator;

    private static Logger _logger = LoggerFactory.getLogger(WebSocketSessionHandler.class.getName());
    /**
     * Static, so all handler instances share one registry keyed by session id. A reused id
     * replaces the earlier wrapper.
     */
    private static Map<String, WebSocketSessionWrapper> sessions = new ConcurrentHashMap<String, WebSocketSessionWrapper>();
    /* create a Gson for serialize / deserialize, convert long to Date and vice versa */
    private static Gson gson = new GsonBuilder().
            // deserialization - for messages which client sends to server
            registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, typeOfT, context) -> new Date(json.getAsJsonPrimitive().getAsLong())).
            // serialization - for messages which server sends to client
            registerTypeAdapter(Date.class, (JsonSerializer<Date>) (src, typeOfSrc, context) ->
                    new JsonPrimitive((src.getTime()))).create();

    @Resource
    private DataSource dataSource;
    private AtomicBoolean isMetricsPollingFromDbInvoked = new AtomicBoolean(false);
    private AtomicBoolean isDataSourceProvided = new AtomicBoolean(false);
    private Map<String, ExtendedProcessingUnitWrapper> servicesMap = null;
    private Map<String, ExtendedSpaceWrapper> spacesMap = null;
    private static final int GS_SERVICES_LIFECYCLE_TIMEOUT_IN_SECONDS = 3;
    private static final Object _lock = new Object();
    private static final ThresholdSettings thresholdSettings = new ThresholdSettings(ThresholdSettings.loadProperties());

    /**
     * Prints the results of the Scala Option helpers for a value present and for None, using both
     * the default and the null fallback.
     */
    public static void main(String[] args) {

        String res1 = JavaScalaUtil.getOrElse(JavaScalaUtil.getSomeOptionString(), "defaultstring");
        System.out.println("res1: " + res1);

        String res2 = JavaScalaUtil.getOrElse(JavaScalaUtil.getSomeOptionNone(), "defaultstring");
        System.out.println("res2: " + res2);

        // returns null as value
        String res3 = JavaScalaUtil.getOrNull(JavaScalaUtil.getSomeOptionNone());
        System.out.println("res3: " + res3);
    }

    @Override
    public void afterConnectionEstablished(final WebSocketSession session) {

        if (_logger.isDebugEnabled()) {
            _logger.debug("afterConnectionEstablished, connect from " + session.getRemoteAddress() + ", session id=" + session.getId() + ", sessions list size=" + sessions.size());
        }

        // Throwable is caught so that a failure while loading data is logged and does not
        // propagate out of the connection callback.
        try {

            final WebSocketSessionWrapper webSocketSessionWrapper = new WebSocketSessionWrapper(session);
            // The session is registered before any message is sent, so it stays registered even if
            // a later step throws.
            sessions.put(session.getId(), webSocketSessionWrapper);

            // System info and the server timestamp go out before any stored data, so the client
            // has version and clock details first.
            sendSystemInfoMessage(session);
            sendServerTimestampMessage(session);

            // handle datasource after @Resource 'dataSource' datasource injection
            if (this.isDataSourceProvided.compareAndSet(false, true)) {
                HsqlDbDataHandler.setDataSource(dataSource);
            }

            // retrieve existing data only if hsqldb reporters configured
            if (HsqlDbDataHandler.isHsqlDbMetricsReporterDefined()) {
                retrieveExistingData(session, webSocketSessionWrapper);
            }

            invokeRetrievingDataPeriodically();
        } catch (Throwable e) {
            if (_logger.isErrorEnabled()) {
                _logger.error("Exception thrown while establishing connection message due to " + e.toString(), e);
            }
        }
    }

    private void retrieveExistingData(WebSocketSession session, WebSocketSessionWrapper webSocketSessionWrapper) {
        // Services must be loaded first. The spaces pass (via getCacheHitPercent) and the
        // service-instances pass both read servicesMap, which this call fills.
        retrieveExistingServicesAndSendEvent(session);
        retrieveExistingSpacesUtilizationAndSendEvent(session);
        // Iterates servicesMap directly, so it relies on the services step having populated it.
        retrieveExistingServiceInstancesAndSendEvent(session);
        retrieveExistingRequestsAndSendEvent(session);

        // The wrapper's timestamp is updated only when rows were found, so a null result keeps the
        // previous value.
        Long latestSpaceOperationTpTimestamp = retrieveExistingAllServicesSpaceOperationsThroughputAndLatency(session);
        if (latestSpaceOperationTpTimestamp != null) {
            webSocketSessionWrapper.setLatestSpaceOperationTpTimestamp(latestSpaceOperationTpTimestamp);
        }

        retrieveExistingAllServicesSpaceOperationsThroughputAndLatencyPerService(session);
        retrieveExistingAllServicesMetricsAndSendEventPerService(session);
        retrieveExistingAllServicesBlobStoreMemoryXtendMetricsAndSendEventPerService(session);
        retrieveExistingServicesHostUtilizationInfoPerService(session);

        // One timestamp seeds both the latest retrieved metric and the latest CPU/RAM marker.
        Long latestAllServicesCpuAndRamTimestamp = retrieveExistingAllServicesMetricsAndSendEvent(session);
        if (latestAllServicesCpuAndRamTimestamp != null) {
            webSocketSessionWrapper.setLatestRetrievedMetricTimestamp(latestAllServicesCpuAndRamTimestamp);
            webSocketSessionWrapper.setLatestAllServicesCpuAndRamTimestamp(latestAllServicesCpuAndRamTimestamp);
        }
    }

    private void invokeRetrievingDataPeriodically() {

        // Polling is started only once per handler instance; later connections reuse it.
        if (this.isMetricsPollingFromDbInvoked.compareAndSet(false, true)) {

            retrieveNewDataPeriodically();
        }
    }

    /**
     * Failures are logged and swallowed so that the connection setup continues.
     */
    private void sendServerTimestampMessage(WebSocketSession session) {
        try {
            sendMessage(new Message("server-timestamp", new ServerTimestampMessage(System.currentTimeMillis())), session);
        } catch (Throwable t) {
            if (_logger.isErrorEnabled()) {
                _logger.error("Exception thrown while sending server timestamp message due to " + t.toString(), t);
            }
        }
    }

    private void sendSystemInfoMessage(WebSocketSession session) {
        // A null environment info skips the version message entirely and only logs at info level.
        EnvironmentInfo environmentInfo = infoApiDelegator.infoGet();
        if (environmentInfo != null) {
            try {
                String gs_product = System.getenv("GS_PRODUCT");
                boolean jdbcDriverV3Enabled = JSpaceUtilities.isJdbcDriverV3Enabled();
                // Security defaults to the string "false" when the property is unset.
                String securityEnabled = (String) GsEnv.property("com.gs.security.enabled").get(Boolean.toString(false));
                // The driver defaults to "v3", so the flag sent is true unless the property names
                // another value.
                String jdbcV3Driver = (String) GsEnv.property("com.gs.jdbc.driver").get("v3");
                // A missing GS_PRODUCT variable is reported as "unknown".
                sendMessage(new Message("version", new SystemInformationMessage(environmentInfo.getVersion(), PlatformVersion.getInstance().getDockerTag(), gs_product == null ? "unknown" : gs_product, environmentInfo.getClusterType(), securityEnabled, String.valueOf(jdbcDriverV3Enabled), jdbcV3Driver.equals("v3"))), session);
            } catch (Throwable t) {
                if (_logger.isErrorEnabled()) {
                    _logger.error("Exception thrown while sending system version message due to " + t.toString(), t);
                }
            }
        } else {
            _logger.info("Could not extract the product's version information");
        }
    }

    private void retrieveNewDataPeriodically() {

        // start polling data from HsqlDB only if HsqldbMetricReporter was configured
        if (HsqlDbDataHandler.isHsqlDbMetricsReporterDefined()) {

            // services metrics ...
            retrieveNewMetricsAndSendEventPeriodically();

            retrieveServicesMetricsAndSendEventPeriodically();

            // spaces metrics...
            retrieveSpacesMetricsAndSendEventPeriodically();

            retrieveRequestsAndSendEventPeriodically();
        }
    }

    @PreDestroy
    public void destroy() {
        thresholdSettings.unRegisterWatchForModifications();
    }

    /**
     * Registers the threshold file watch; destroy unregisters it. The settings object is static,
     * so both calls act on the shared instance.
     */
    @PostConstruct
    public void postConstruct() {

        thresholdSettings.registerWatchForModifications();
    }

    private void retrieveExistingServicesAndSendEvent(WebSocketSession session) {
        try {
            // servicesMap is built once, on the first connection whose REST call returns a list.
            // Later connections replay the cached wrappers without calling REST again. A null
            // response leaves the map null, so the next connection retries.
            if (this.servicesMap == null) {
                List<ExtendedProcessingUnit> responseData = internalApiDelegator.getServicesFromRest();
                if (responseData != null) {

                    // The map is assigned before it is filled, so an exception mid-loop leaves a
                    // partial map. Later connections then replay only the services added before
                    // the failure.
                    this.servicesMap = new ConcurrentHashMap<>();

                    Map<String, ServiceUtilizationAlertsWrapper> cpuUtilizationInfoFromHsqlDb = HsqlDbDataHandler.getCpuUtilizationInfoFromHsqlDb();
                    Map<String, ServiceUtilizationAlertsWrapper> ramUtilizationPercentInfoFromHsqlDb = HsqlDbDataHandler.getRamUtilizationPercentInfoFromHsqlDb();
                    Map<String, ServiceUtilizationAlertsWrapper> ramUtilizationBytesInfoFromHsqlDb = HsqlDbDataHandler.getRamUtilizationBytesInfoFromHsqlDb();


                    Map<String, ServiceUtilizationAlertsWrapper> replicationRedologUsedPercentUtilizationInfoFromHsqlDb = HsqlDbDataHandler.getReplicationRedologUsedPercentUtilizationInfoFromHsqlDb();
                    Map<String, ServiceUtilizationAlertsWrapper> replicationRedologSizeUtilizationInfoFromHsqlDb = HsqlDbDataHandler.getReplicationRedologSizeUtilizationInfoFromHsqlDb();


                    for (ExtendedProcessingUnit processingUnit : responseData) {

                        String serviceName = processingUnit.getName();
                        List<ProcessingUnitInstanceUtilization> serviceInstances = internalApiDelegator.getServiceInstancesUtilizationFromRest(serviceName);

                        ExtendedProcessingUnitWrapper extendedProcessingUnitWrapper = populateProcessingUnitWithDataFromDb(processingUnit, cpuUtilizationInfoFromHsqlDb, ramUtilizationPercentInfoFromHsqlDb, ramUtilizationBytesInfoFromHsqlDb, replicationRedologUsedPercentUtilizationInfoFromHsqlDb, replicationRedologSizeUtilizationInfoFromHsqlDb, serviceInstances);
                        this.servicesMap.put(serviceName, extendedProcessingUnitWrapper);
                        sendServiceMessage("service-added", extendedProcessingUnitWrapper, session);
                    }
                }
            } else {

                Collection<ExtendedProcessingUnitWrapper> existingServices = this.servicesMap.values();
                for (ExtendedProcessingUnitWrapper processingUnitWrapper : existingServices) {

                    sendServiceMessage("service-added", processingUnitWrapper, session);
                }
            }
        } catch (Throwable t) {

            if (_logger.isErrorEnabled()) {
                _logger.error("Exception thrown while retrieving existing services and sending event due:" + t.toString(), t);
            }
        }
    }

    private void retrieveNewRequestsAndSendEvent(List<Request> responseData, WebSocketSessionWrapper session) {
        try {

            List<Request> requests = session.getRequests();
            // Sends only when the list changed since the last send to this session. A session with
            // no stored list always gets the first result.
            if (requests == null || !requests.equals(responseData)) {
                // The stored list is updated before sending, so a failed send is not retried for
                // the same data.
                session.setRequests(responseData);
                sendMessage(new Message("requests-info", new GetRequestsMessage(responseData)), session.getSession());
            }
        } catch (Throwable t) {

            if (_logger.isErrorEnabled()) {
                _logger.error("Exception thrown while retrieving existing services and sending event due:" + t.toString(), t);
            }
        }
    }

    private void retrieveExistingSpacesUtilizationAndSendEvent(WebSocketSession session) {
        try {
            // Same once-only pattern as services: the cached branch replays spacesMap, and the
            // first branch fetches from REST and the database.
            if (this.spacesMap == null) {
                List<SpaceUtilization> responseData = internalApiDelegator.getSpacesUtilizationFromRest();
                if (responseData != null) {

                    this.spacesMap = new ConcurrentHashMap<>();

                    Map<String, Map<String, List<SpaceInstanceReadOperationsCountWrapper>>> spaceInstancesReadOperationCountsMetrics = HsqlDbDataHandler.getSpaceInstancesReadOperationCountsMetrics();
                    Map<String, Map<String, List<SpaceInstanceReadOperationsCountWrapper>>> spaceInstancesReadOperationCountsMetrics2 = HsqlDbDataHandler.getSpaceInstancesRAMReadOperationCountsMetrics();
                    Map<String, ServiceUtilizationAlertsWrapper> spaceInstancesRamUtilizationBytesInfoFromHsqlDb = HsqlDbDataHandler.getSpaceInstancesRamUtilizationBytesInfoFromHsqlDb();

                    Map<String, Map<String, Map<Integer, Long>>> spaceDataTypesReadCounts = retrieveAllSpacesDataTypeReadCountMetrics();
                    Map<String, Map<String, Map<Integer, Long>>> spaceTotalDataTypesReadCounts = retrieveAllSpacesDataTypeReadCountMetrics2();

                    for (SpaceUtilization spaceUtilization : responseData) {

                        String spaceName = spaceUtilization.getName();
                        String serviceName = spaceUtilization.getServiceName();

                        Double cacheHitPercent = getCacheHitPercent(serviceName);

                        List<SpaceInstanceUI> spaceInstances = internalApiDelegator.getSpaceInstancesUtilizationFromRest(spaceName);

                        // The partition and instance counts may be null when the topology option
                        // is empty; the read-count filter then relies on whichever one is present.
                        Integer newNumberOfPartition = JavaScalaUtil.getOrNull(spaceUtilization.getTopology().getPartitions());
                        Integer numberOfInstances = JavaScalaUtil.getOrNull(spaceUtilization.getTopology().getInstances());

                        Map<String, List<SpaceInstanceReadOperationsCountWrapper>> readOperationsCounts = spaceInstancesReadOperationCountsMetrics.get(spaceName);
                        Map<String, List<SpaceInstanceReadOperationsCountWrapper>> readOperationsCounts2 = spaceInstancesReadOperationCountsMetrics2.get(spaceName);

                        // delta between the first and last read counts per partition
                        Map<String, Long> readCountsDelta = handleReadOperationsCountMetricsFromDb(newNumberOfPartition, numberOfInstances, readOperationsCounts);
                        Map<String, Long> totalReadCountsDelta = handleReadOperationsCountMetricsFromDb(newNumberOfPartition, numberOfInstances, readOperationsCounts);

                        ServiceUtilizationAlertsWrapper instancesRamUtilizationInBytes = spaceInstancesRamUtilizationBytesInfoFromHsqlDb.get(serviceName);

                        // RAM utilisation for primaries is computed only when the database has a
                        // row for the service; otherwise null is passed.
                        ExtendedSpaceWrapper spaceWrapper = new ExtendedSpaceWrapper(spaceUtilization, spaceInstances, readCountsDelta, totalReadCountsDelta, instancesRamUtilizationInBytes != null ? getPrimaryInstancesOnlyRamUtilization(newNumberOfPartition, instancesRamUtilizationInBytes.getInstancesAvgUtilization(), readOperationsCounts.values()) : null, cacheHitPercent, spaceDataTypesReadCounts.get(spaceName), spaceTotalDataTypesReadCounts.get(spaceName));
                        sendSpaceMessage("space-added", spaceWrapper, session);
                    }
                }
            } else {

                Collection<ExtendedSpaceWrapper> existingSpaces = this.spacesMap.values();
                for (ExtendedSpaceWrapper spaceWrapper : existingSpaces) {

                    sendSpaceMessage("space-added", spaceWrapper, session);
                }
            }
        } catch (Throwable t) {

            if (_logger.isErrorEnabled()) {
                _logger.error("Exception thrown while retrieving existing spaces and sending event due to " + t.toString(), t);
            }
        }
    }

    /**
     * Returns null unless the service is in servicesMap, is labelled "memoryxtend", and has at
     * least one stored cache-hit sample. It reads servicesMap, so services must be loaded before
     * spaces are processed.
     */
    private Double getCacheHitPercent(String serviceName) {
        Double cacheHitPercent = null;
        ExtendedProcessingUnitWrapper extendedProcessingUnitWrapper = this.servicesMap.get(serviceName);
        if (extendedProcessingUnitWrapper != null) {
            String serviceLabel = JavaScalaUtil.getOrNull(extendedProcessingUnitWrapper.getProcessingUnit().getProcessingUnitLabel());
            if ("memoryxtend".equals(serviceLabel)) {
                // cache hit percent applies to memoryxtend services only; the latest value is taken
                Map<Long, Number> existingAvgSpaceBlobStoreCacheHitPercentMetricsFromHsqlDbPerService = HsqlDbDataHandler.getAvgBlobStoreCacheHitPercentMetricsFromHsqlDbPerService(serviceName);

                if (_logger.isDebugEnabled()) {
                    _logger.debug("> content existingAvgSpaceBlobStoreCacheHitPercentMetricsFromHsqlDbPerService=" + Arrays.toString(existingAvgSpaceBlobStoreCacheHitPercentMetricsFromHsqlDbPerService.entrySet().toArray(new Map.Entry[0])));
                }

                if (!existingAvgSpaceBlobStoreCacheHitPercentMetricsFromHsqlDbPerService.isEmpty()) {
                    // The loop keeps the value the map's iteration yields last, so the result is
                    // the latest value only when that iteration order follows the timestamp keys.
                    Iterator<Number> iterator = existingAvgSpaceBlobStoreCacheHitPercentMetricsFromHsqlDbPerService.values().iterator();
                    Number cacheHitPercentLocal = null;
                    while (iterator.hasNext()) {
                        cacheHitPercentLocal = iterator.next();
                    }
                    // The cast assumes the stored Number is a Double; any other Number type throws
                    // ClassCastException, which the caller's catch absorbs. A null value here
                    // returns null.
                    cacheHitPercent = (Double) cacheHitPercentLocal;
                }
            }
        }
        return cacheHitPercent;
    }

    /**
     * Turns each partition's time-ordered read-total samples into one read delta: last sample
     * minus first sample. For samples 100, 150, 180 the delta is 80. A null map gives an empty
     * result.
     */
    private Map<String, Long> handleReadOperationsCountMetricsFromDb
            (Integer numberOfPartitions,
             Integer numberOfInstances,
             Map<String, List<SpaceInstanceReadOperationsCountWrapper>> spaceInstancesReadOperationsCountMetricsMap) {

        Map<String, Long> retMap = new HashMap<>();
        if (spaceInstancesReadOperationsCountMetricsMap != null) {

            Set<String> partitionsIds = spaceInstancesReadOperationsCountMetricsMap.keySet(); // partitions ids keys
            for (String partitionId : partitionsIds) { // partition id

                List<SpaceInstanceReadOperationsCountWrapper> spaceInstanceReadOperationsCountWrappers = spaceInstancesReadOperationsCountMetricsMap.get(partitionId); // list of read total count per ts

                long totalReadDelta = 0;
                // An empty sample list still yields an entry with delta 0 if the partition passes
                // the filter below.
                if (!spaceInstanceReadOperationsCountWrappers.isEmpty()) {

                    SpaceInstanceReadOperationsCountWrapper spaceInstanceReadOperationsCountWrapperFirst = spaceInstanceReadOperationsCountWrappers.get(0);
                    SpaceInstanceReadOperationsCountWrapper spaceInstanceReadOperationsCountWrapperLast = spaceInstanceReadOperationsCountWrappers.get(spaceInstanceReadOperationsCountWrappers.size() - 1);

                    long lastReadCount = spaceInstanceReadOperationsCountWrapperLast.getReadTotalCount();
                    long firstReadCount = spaceInstanceReadOperationsCountWrapperFirst.getReadTotalCount();

                    // a lower last count means the counter was reset, so the last count is taken as is
                    long readCountDelta = lastReadCount >= firstReadCount ? lastReadCount - firstReadCount : lastReadCount;
                    totalReadDelta += readCountDelta;
                }

                // A partition id is kept only if it is at most the partition count, or if the
                // space has a single instance. With 2 partitions and ids "1", "2" and "3", only
                // "1" and "2" are kept. Ids must parse as integers; otherwise parseInt throws, and
                // the caller's catch ends the whole spaces pass.
                if ((numberOfPartitions != null && Integer.parseInt(partitionId) <= numberOfPartitions) || (numberOfInstances != null && numberOfInstances == 1)) {
                    retMap.put(partitionId, totalReadDelta);
                }

            }
        }
        return retMap;
    }

    /**
     * Each service is sent separately, so one failing service does not stop the others.
     */
    private void retrieveExistingServiceInstancesAndSendEvent(WebSocketSession session) {

        for (ExtendedProcessingUnitWrapper processingUnitWrapper : this.servicesMap.values()) {

            try {
                String serviceName = processingUnitWrapper.getProcessingUnit().getName();
                sendServiceInstancesMessage("service-instances-added", serviceName, processingUnitWrapper.getProcessingUnit().getProcessingUnitType(), processingUnitWrapper.getInstancesCollection(), session);
            } catch (Throwable t) {
                if (_logger.isErrorEnabled()) {
                    _logger.error("Exception thrown while sending instance added event due:" + t.toString(), t);
                }
            }
        }
    }

    private void retrieveExistingRequestsAndSendEvent(WebSocketSession session) {

        // Passing null to requestsGet is the only call shape used here. The result is sent without
        // the change check used by the periodic path.
        List<Request> responseData = requestApiDelegator.requestsGet(null);
        sendMessage(new Message("requests-info", new GetRequestsMessage(responseData)), session);
    }
}
