/*
 * Spring text WebSocket handler pushing service, space and instance state and metrics to browser
 * sessions. Each connection joins a static session registry and gets version and server-time
 * messages. When the database metrics reporter is configured, it also gets a replay of services,
 * spaces and metric history, and the first connection schedules the polls. The polls diff REST
 * snapshots against servicesMap and spacesMap to push added, updated and removed events, and query
 * the database from the oldest timestamp any session holds. Session wrappers record the newest
 * timestamp sent per metric stream, and every message goes out as JSON through sendMessage under
 * one static lock.
 */
package com.mileren.newwebui.websockets.handlers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.j_spaces.kernel.JSpaceUtilities;
import com.mileren.internal.server.metadata.IServerTypeDesc;
import com.mileren.internal.utils.GsEnv;
import com.mileren.internal.version.PlatformVersion;
import com.mileren.manager.rest.delegators.InfoApiDelegator;
import com.mileren.manager.rest.delegators.InternalApiDelegator;
import com.mileren.manager.rest.delegators.RequestApiDelegator;
import com.mileren.manager.rest.model.DataTypeCountPerPartitions;
import com.mileren.manager.rest.model.EnvironmentInfo;
import com.mileren.manager.rest.model.ExtendedProcessingUnit;
import com.mileren.manager.rest.model.ExtendedSpaceTypeStatistics;
import com.mileren.manager.rest.model.ExtendedSpaceTypesStatistics;
import com.mileren.manager.rest.model.IndexAndTypes;
import com.mileren.manager.rest.model.ObjectTypeMetadata;
import com.mileren.manager.rest.model.ObjectTypesProperties;
import com.mileren.manager.rest.model.ObjectsTypesMetadata;
import com.mileren.manager.rest.model.ProcessingUnitHostUtilization;
import com.mileren.manager.rest.model.ProcessingUnitInstanceUtilization;
import com.mileren.manager.rest.model.ProcessingUnitTopology;
import com.mileren.manager.rest.model.Request;
import com.mileren.manager.rest.model.SpaceInstanceUI;
import com.mileren.manager.rest.model.SpaceUtilization;
import com.mileren.manager.rest.model.TieredStorageConfigUnit;
import com.mileren.manager.rest.util.JavaScalaUtil;
import com.mileren.newwebui.HsqlDbDataHandler;
import com.mileren.newwebui.config.ThresholdSettings;
import com.mileren.newwebui.utils.Constants;
import com.mileren.newwebui.utils.OpsManagerScheduledThreadPool;
import com.mileren.newwebui.utils.WebUiUtils;
import com.mileren.newwebui.websockets.Message;
import com.mileren.newwebui.websockets.events.ServerTimestampMessage;
import com.mileren.newwebui.websockets.events.SystemInformationMessage;
import com.mileren.newwebui.websockets.events.dashboard.ServiceMessage;
import com.mileren.newwebui.websockets.events.dashboard.ServicesStatisticsUsageHistoryMessage;
import com.mileren.newwebui.websockets.events.dashboard.ServicesStatisticsUsageMessage;
import com.mileren.newwebui.websockets.events.dashboard.SpaceStatisticsThroughputOperationsHistoryMessage;
import com.mileren.newwebui.websockets.events.dashboard.SpaceStatisticsThroughputOperationsMessage;
import com.mileren.newwebui.websockets.events.instances.GetRequestsMessage;
import com.mileren.newwebui.websockets.events.instances.MemoryXtendStatisticsHistoryMessage;
import com.mileren.newwebui.websockets.events.instances.MemoryXtendStatisticsMessage;
import com.mileren.newwebui.websockets.events.instances.ServiceHostsUtilization;
import com.mileren.newwebui.websockets.events.instances.ServiceInstanceMessage;
import com.mileren.newwebui.websockets.events.instances.ServiceInstancesMessage;
import com.mileren.newwebui.websockets.events.instances.ServiceSpaceStatisticsThroughputOperationsMessage;
import com.mileren.newwebui.websockets.events.instances.ServiceStatisticsUsageMessage;
import com.mileren.newwebui.websockets.events.spaces.SpaceMessage;
import com.mileren.newwebui.websockets.events.spaces.SpaceTypeStatistics;
import com.mileren.newwebui.websockets.events.spaces.TieredStorageConfiguration;
import com.mileren.newwebui.websockets.handlers.wrappers.ExtendedProcessingUnitWrapper;
import com.mileren.newwebui.websockets.handlers.wrappers.ExtendedSpaceWrapper;
import com.mileren.newwebui.websockets.handlers.wrappers.ServiceUtilizationAlertsWrapper;
import com.mileren.newwebui.websockets.handlers.wrappers.SpaceInstanceReadOperationsCountWrapper;
import com.mileren.newwebui.websockets.handlers.wrappers.WebSocketSessionWrapper;
import com.mileren.start.SystemLocations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.sql.DataSource;

import org.eclipse.jetty.websocket.api.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.adapter.jetty.JettyWebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;
import scala.collection.JavaConversions;
import scala.collection.Seq;

/**
 * Pushes processing-unit (service) and per-instance state to a WebSocket session, and decides
 * whether two snapshots differ enough to need resending.
 * Text WebSocket endpoint that polls services and spaces every few seconds and pushes added,
 * updated and removed events to every open session.
 * Tracks known processing units and their instances, and pushes space and service change events to
 * WebSocket sessions as text messages.
 * Spring text WebSocket handler that polls stored metrics and pushes them to every open browser
 * session, tracking per session the newest timestamp already sent so each point goes out once.
 */
public class WebSocketSessionHandler extends TextWebSocketHandler {

    /**
     * Read only in sendSystemInfoMessage, which builds the version message from the environment
     * info it returns.
     */
    @Resource
    private InfoApiDelegator infoApiDelegator;
    /**
     * Every REST read of services, spaces, instances, host utilization, type properties, heap
     * reports, context properties and notify counts goes through this delegator. Several of those
     * calls run once per service, space type or throughput timestamp on each polling tick.
     */
    @Resource
    private InternalApiDelegator internalApiDelegator;
    /**
     * Lists requests. The same list feeds the requests messages and isServiceUndeploying, which
     * looks for undeploy requests that name a service.
     */
    @Resource
    private RequestApiDelegator requestApiDelegator;

    private static Logger _logger = LoggerFactory.getLogger(WebSocketSessionHandler.class.getName());
    /**
     * Static, so all handler instances share one registry keyed by session id. A reused id
     * replaces the earlier wrapper.
     * Static and concurrent because scheduler threads iterate it while sessions are added and
     * removed, and all handler instances share the same set of sessions.
     * Static and concurrent, so all handler instances share one session registry and it can be
     * read while sessions are added or removed.
     * This map is static, so every instance of this handler shares one session registry.
     * ConcurrentHashMap lets its values be iterated while sessions are added or removed.
     * This map is static, so it is shared by every handler instance. It is keyed by session id,
     * and entries are removed when the connection closes.
     */
    private static Map<String, WebSocketSessionWrapper> sessions = new ConcurrentHashMap<String, WebSocketSessionWrapper>();
    /* create a Gson for serialize / deserialize, convert long to Date and vice versa */
    private static Gson gson = new GsonBuilder().
            // deserialization - for messages which client sends to server
            registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, typeOfT, context) -> new Date(json.getAsJsonPrimitive().getAsLong())).
            // serialization - for messages which server sends to client
            registerTypeAdapter(Date.class, (JsonSerializer<Date>) (src, typeOfSrc, context) ->
                    new JsonPrimitive((src.getTime()))).create();

    /**
     * Handed to HsqlDbDataHandler once per handler instance, on the first connection, through the
     * isDataSourceProvided flag below.
     */
    @Resource
    private DataSource dataSource;
    /**
     * Set by the first connection to this instance, so retrieveNewDataPeriodically schedules its
     * tasks at most once; compareAndSet keeps that true when sessions connect at the same time. It
     * is set even when no reporter is configured, so later connections do not check again.
     */
    private AtomicBoolean isMetricsPollingFromDbInvoked = new AtomicBoolean(false);
    /**
     * compareAndSet lets only the first connection on this instance pass the data source to
     * HsqlDbDataHandler.
     */
    private AtomicBoolean isDataSourceProvided = new AtomicBoolean(false);
    /**
     * Stays null until assigned; while null the periodic services task returns at once on every
     * tick.
     * Keyed by service name. Stays null until assigned, and the instance refresh iterates it
     * directly. While it is null, that refresh ends in its outer catch and only logs.
     * Stays null until assigned; the all-services throughput method dereferences it directly and
     * fails if called before it is set.
     * servicesMap stays null until assigned; while it is null the per-service history methods
     * send nothing.
     */
    //services list
    private Map<String, ExtendedProcessingUnitWrapper> servicesMap = null;
    /**
     * Keyed by space name. Stays null until a connection's spaces REST call returns a list; while
     * it is null the spaces poll returns at once and retrieveSpaceInstancesAndSendEvents is never
     * reached. When a space changes, its entry is replaced with a whole new wrapper.
     */
    private Map<String, ExtendedSpaceWrapper> spacesMap = null;
    private static final int GS_SERVICES_LIFECYCLE_TIMEOUT_IN_SECONDS = 3;
    /**
     * Static monitor held by sendMessage while it checks and writes to a session. Writes from the
     * scheduler threads, the shared send pool and connection threads therefore never interleave,
     * even across handler instances.
     */
    private static final Object _lock = new Object();
    /**
     * Each scheduling method adds its executor here so destroy can shut all of them down. The
     * synchronized wrapper makes adds from different threads atomic.
     */
    private final List<ScheduledExecutorService> scheduledExecutorServices = Collections.synchronizedList(new ArrayList<>());
    /**
     * Loaded once when the class initializes and shared by all instances. postConstruct and
     * destroy start and stop its modification watch, and getLimitFraction reads the limits from
     * it.
     */
    private static final ThresholdSettings thresholdSettings = new ThresholdSettings(ThresholdSettings.loadProperties());

    /**
     * Stand-alone check of JavaScalaUtil. It prints a present option's value, the fallback
     * "defaultstring" for an empty option, and the null that getOrNull gives for an empty option.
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

    /**
     * Called by Spring once per new connection. The wrapper is registered before anything is sent,
     * so the polling tasks include the session at once. Then the method sends the version and
     * server-time messages, wires the data source, replays existing state when the database
     * reporter is configured, and makes sure the polling tasks run.
     */
    @Override
    public void afterConnectionEstablished(final WebSocketSession session) {

        if (_logger.isDebugEnabled()) {
            _logger.debug("afterConnectionEstablished, connect from " + session.getRemoteAddress() + ", session id=" + session.getId() + ", sessions list size=" + sessions.size());
        }

        try {

            final WebSocketSessionWrapper webSocketSessionWrapper = new WebSocketSessionWrapper(session);
            // The registry entry lives until afterConnectionClosed removes it. The catch below
            // does not remove it, so a session whose setup failed still receives polled events.
            sessions.put(session.getId(), webSocketSessionWrapper);

            // sendServerTimestampMessage catches its own failures. An exception from infoGet in
            // sendSystemInfoMessage reaches the catch below and skips the rest of the setup.
            sendSystemInfoMessage(session);
            sendServerTimestampMessage(session);

            // handle datasource after @Resource 'dataSource' datasource injection
            if (this.isDataSourceProvided.compareAndSet(false, true)) {
                HsqlDbDataHandler.setDataSource(dataSource);
            }

            // retrieve existing data only if hsqldb reporters configured
            if (HsqlDbDataHandler.isHsqlDbMetricsReporterDefined()) {
                // Replay runs only when the database reporter is configured. Otherwise the session
                // gets just the two messages above, and this connection builds neither servicesMap
                // nor spacesMap.
                retrieveExistingData(session, webSocketSessionWrapper);
            }

            // Called on every connection; the flag inside lets only the first one on this instance
            // schedule the tasks.
            invokeRetrievingDataPeriodically();
        } catch (Throwable e) {
            // Throwable is caught, so a setup failure is logged rather than passed to the
            // container; the session stays registered because put already ran.
            if (_logger.isErrorEnabled()) {
                _logger.error("Exception thrown while establishing connection message due to " + e.toString(), e);
            }
        }
    }

    /**
     * Replays current state to one new session. Services must come first because they build
     * servicesMap, which the space replay reads for cache hit percentages and which the instance,
     * per-service and host steps iterate. The returned timestamps seed this session's wrapper so
     * the periodic polls send only newer points.
     */
    private void retrieveExistingData(WebSocketSession session, WebSocketSessionWrapper webSocketSessionWrapper) {
        retrieveExistingServicesAndSendEvent(session);
        retrieveExistingSpacesUtilizationAndSendEvent(session);
        retrieveExistingServiceInstancesAndSendEvent(session);
        // Unlike its neighbours, retrieveExistingRequestsAndSendEvent catches nothing. A failure
        // there ends this replay and goes to the catch in afterConnectionEstablished, which also
        // skips the polling start for that call.
        retrieveExistingRequestsAndSendEvent(session);

        // Null when there is no throughput history. The wrapper is then left unchanged, and
        // getMinSpaceOperationsTpTimestamp ignores null timestamps when it chooses where to start.
        Long latestSpaceOperationTpTimestamp = retrieveExistingAllServicesSpaceOperationsThroughputAndLatency(session);
        if (latestSpaceOperationTpTimestamp != null) {
            webSocketSessionWrapper.setLatestSpaceOperationTpTimestamp(latestSpaceOperationTpTimestamp);
        }

        // These per-service replays set their per-service timestamps themselves, on every
        // registered session and not only on this one.
        retrieveExistingAllServicesSpaceOperationsThroughputAndLatencyPerService(session);
        retrieveExistingAllServicesMetricsAndSendEventPerService(session);
        retrieveExistingAllServicesBlobStoreMemoryXtendMetricsAndSendEventPerService(session);
        retrieveExistingServicesHostUtilizationInfoPerService(session);

        // One timestamp seeds two fields. The generic latest-retrieved timestamp is what the
        // all-services CPU/RAM poll compares each point against. The all-services CPU/RAM
        // timestamp sets where that poll's query starts.
        Long latestAllServicesCpuAndRamTimestamp = retrieveExistingAllServicesMetricsAndSendEvent(session);
        if (latestAllServicesCpuAndRamTimestamp != null) {
            webSocketSessionWrapper.setLatestRetrievedMetricTimestamp(latestAllServicesCpuAndRamTimestamp);
            webSocketSessionWrapper.setLatestAllServicesCpuAndRamTimestamp(latestAllServicesCpuAndRamTimestamp);
        }
    }

    /**
     * Starts the polling tasks at most once per handler instance. compareAndSet is true only for
     * the first caller; later connections return without scheduling anything.
     */
    private void invokeRetrievingDataPeriodically() {

        if (this.isMetricsPollingFromDbInvoked.compareAndSet(false, true)) {

            retrieveNewDataPeriodically();
        }
    }

    /**
     * Sends the server's current epoch milliseconds under the id server-timestamp; a failure is
     * logged and does not stop the connection setup.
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

    /**
     * Builds the version message from the environment info plus an environment variable, the
     * platform's Docker tag and two properties. A null environment info only logs at info level
     * and sends nothing. Only the preparation and the send are inside the try, so an exception
     * from infoGet goes to the caller.
     */
    private void sendSystemInfoMessage(WebSocketSession session) {
        EnvironmentInfo environmentInfo = infoApiDelegator.infoGet();
        if (environmentInfo != null) {
            try {
                // An unset GS_PRODUCT environment variable is sent as "unknown".
                String gs_product = System.getenv("GS_PRODUCT");
                boolean jdbcDriverV3Enabled = JSpaceUtilities.isJdbcDriverV3Enabled();
                // Both properties are read with a default argument, "false" for security and "v3"
                // for the JDBC driver. The casts to String assume the values are strings.
                String securityEnabled = (String) GsEnv.property("com.gs.security.enabled").get(Boolean.toString(false));
                String jdbcV3Driver = (String) GsEnv.property("com.gs.jdbc.driver").get("v3");
                // The last argument is true only when the JDBC driver property equals "v3"
                // exactly. The other JDBC argument is the separate JSpaceUtilities flag, sent as
                // text.
                sendMessage(new Message("version", new SystemInformationMessage(environmentInfo.getVersion(), PlatformVersion.getInstance().getDockerTag(), gs_product == null ? "unknown" : gs_product, environmentInfo.getClusterType(), securityEnabled, String.valueOf(jdbcDriverV3Enabled), jdbcV3Driver.equals("v3"))), session);
            } catch (Throwable t) {
                if (_logger.isErrorEnabled()) {
                    _logger.error("Exception thrown while sending system version message due to " + t.toString(), t);
                }
            }
        } else {
            // Logged at info rather than error; the session carries on without a version message.
            _logger.info("Could not extract the product's version information");
        }
    }

    /**
     * Schedules four independent single-thread tasks: CPU/RAM and throughput metrics every 5
     * seconds, services and spaces every 3 seconds, and requests every second. Each task first
     * runs after one period. The reporter is checked only here and only once, because the flag
     * that leads here is already set.
     */
    private void retrieveNewDataPeriodically() {

        // start polling data from HsqlDB only if HsqldbMetricReporter was configured
        if (HsqlDbDataHandler.isHsqlDbMetricsReporterDefined()) {

            // services metrics ...
            retrieveNewMetricsAndSendEventPeriodically();

            // Services and spaces run on separate executors, so a slow services tick does not hold
            // up the spaces tick. Both can read servicesMap at the same time.
            retrieveServicesMetricsAndSendEventPeriodically();

            // spaces metrics...
            retrieveSpacesMetricsAndSendEventPeriodically();

            // The requests task needs no cached map; it compares each session's last list with a
            // fresh one.
            retrieveRequestsAndSendEventPeriodically();
        }
    }

    /**
     * Called by Spring on shutdown. It stops the threshold settings watch and interrupts every
     * polling executor through shutdownNow, so a running tick may be cut short. Tasks already
     * submitted to the shared send pool are not stopped here.
     */
    @PreDestroy
    public void destroy() {
        thresholdSettings.unRegisterWatchForModifications();
        // Iterating a Collections.synchronizedList requires holding its lock; otherwise a
        // concurrent add could throw ConcurrentModificationException.
        synchronized (scheduledExecutorServices) {
            for (ScheduledExecutorService executor : scheduledExecutorServices) {
                executor.shutdownNow();
            }
        }
    }

    /**
     * Starts watching the threshold settings for changes once Spring has built the bean; destroy
     * stops the watch.
     */
    @PostConstruct
    public void postConstruct() {

        thresholdSettings.registerWatchForModifications();
    }

    /**
     * The first caller builds servicesMap from the REST service list joined with database
     * utilization, sending service-added for each service as it goes. Later callers just replay
     * the cached wrappers to the given session. A null REST response leaves servicesMap null, so
     * the next connection tries again.
     */
    private void retrieveExistingServicesAndSendEvent(WebSocketSession session) {
        try {
            if (this.servicesMap == null) {
                List<ExtendedProcessingUnit> responseData = internalApiDelegator.getServicesFromRest();
                if (responseData != null) {

                    this.servicesMap = new ConcurrentHashMap<>();

                    // Each utilization map is fetched once for all services and keyed by service
                    // name; populateProcessingUnitWithDataFromDb looks each service up in them.
                    Map<String, ServiceUtilizationAlertsWrapper> cpuUtilizationInfoFromHsqlDb = HsqlDbDataHandler.getCpuUtilizationInfoFromHsqlDb();
                    Map<String, ServiceUtilizationAlertsWrapper> ramUtilizationPercentInfoFromHsqlDb = HsqlDbDataHandler.getRamUtilizationPercentInfoFromHsqlDb();
                    Map<String, ServiceUtilizationAlertsWrapper> ramUtilizationBytesInfoFromHsqlDb = HsqlDbDataHandler.getRamUtilizationBytesInfoFromHsqlDb();


                    Map<String, ServiceUtilizationAlertsWrapper> replicationRedologUsedPercentUtilizationInfoFromHsqlDb = HsqlDbDataHandler.getReplicationRedologUsedPercentUtilizationInfoFromHsqlDb();
                    Map<String, ServiceUtilizationAlertsWrapper> replicationRedologSizeUtilizationInfoFromHsqlDb = HsqlDbDataHandler.getReplicationRedologSizeUtilizationInfoFromHsqlDb();


                    for (ExtendedProcessingUnit processingUnit : responseData) {

                        String serviceName = processingUnit.getName();
                        // One REST call per service, for its instances, which seed the wrapper's
                        // instance collection. The periodic services poll passes null here instead
                        // and copies the instances from the old wrapper.
                        List<ProcessingUnitInstanceUtilization> serviceInstances = internalApiDelegator.getServiceInstancesUtilizationFromRest(serviceName);

                        ExtendedProcessingUnitWrapper extendedProcessingUnitWrapper = populateProcessingUnitWithDataFromDb(processingUnit, cpuUtilizationInfoFromHsqlDb, ramUtilizationPercentInfoFromHsqlDb, ramUtilizationBytesInfoFromHsqlDb, replicationRedologUsedPercentUtilizationInfoFromHsqlDb, replicationRedologSizeUtilizationInfoFromHsqlDb, serviceInstances);
                        this.servicesMap.put(serviceName, extendedProcessingUnitWrapper);
                        // Each message is sent right after its service is stored, so a failure on
                        // a later service leaves the earlier ones both cached and sent.
                        sendServiceMessage("service-added", extendedProcessingUnitWrapper, session);
                    }
                }
            } else {

                // Replay path: nothing is fetched again, so a new session sees the services as of
                // the last services poll, all marked service-added.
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

    /**
     * Sends requests-info to one session only when the list differs from the last one stored for
     * that session. The comparison uses List.equals, which compares elements in order. Every
     * session of a tick stores the same list object.
     */
    private void retrieveNewRequestsAndSendEvent(List<Request> responseData, WebSocketSessionWrapper session) {
        try {

            List<Request> requests = session.getRequests();
            // A null stored list always counts as a change.
            if (requests == null || !requests.equals(responseData)) {
                session.setRequests(responseData);
                sendMessage(new Message("requests-info", new GetRequestsMessage(responseData)), session.getSession());
            }
        } catch (Throwable t) {

            if (_logger.isErrorEnabled()) {
                _logger.error("Exception thrown while retrieving existing services and sending event due:" + t.toString(), t);
            }
        }
    }

    /**
     * Same pattern as the services replay: the first caller builds spacesMap from the spaces REST
     * list, database read counts and RAM use, and sends space-added for each space. Later callers
     * replay the cached wrappers. It reads servicesMap for cache hit percentages, so it runs after
     * the services replay.
     */
    private void retrieveExistingSpacesUtilizationAndSendEvent(WebSocketSession session) {
        try {
            if (this.spacesMap == null) {
                List<SpaceUtilization> responseData = internalApiDelegator.getSpacesUtilizationFromRest();
                if (responseData != null) {

                    this.spacesMap = new ConcurrentHashMap<>();

                    // Both read-count maps are keyed by space name, then by partition id, and hold
                    // each partition's rows in the order HsqlDbDataHandler returns them. The
                    // second map holds the RAM read counts.
                    Map<String, Map<String, List<SpaceInstanceReadOperationsCountWrapper>>> spaceInstancesReadOperationCountsMetrics = HsqlDbDataHandler.getSpaceInstancesReadOperationCountsMetrics();
                    Map<String, Map<String, List<SpaceInstanceReadOperationsCountWrapper>>> spaceInstancesReadOperationCountsMetrics2 = HsqlDbDataHandler.getSpaceInstancesRAMReadOperationCountsMetrics();
                    Map<String, ServiceUtilizationAlertsWrapper> spaceInstancesRamUtilizationBytesInfoFromHsqlDb = HsqlDbDataHandler.getSpaceInstancesRamUtilizationBytesInfoFromHsqlDb();

                    // Per-type read counts from about the last seven seconds, keyed by space name,
                    // then type name, then an Integer key.
                    Map<String, Map<String, Map<Integer, Long>>> spaceDataTypesReadCounts = retrieveAllSpacesDataTypeReadCountMetrics();
                    Map<String, Map<String, Map<Integer, Long>>> spaceTotalDataTypesReadCounts = retrieveAllSpacesDataTypeReadCountMetrics2();

                    for (SpaceUtilization spaceUtilization : responseData) {

                        String spaceName = spaceUtilization.getName();
                        String serviceName = spaceUtilization.getServiceName();

                        // Looks the service up in servicesMap; a space whose service is not cached
                        // gets null.
                        Double cacheHitPercent = getCacheHitPercent(serviceName);

                        List<SpaceInstanceUI> spaceInstances = internalApiDelegator.getSpaceInstancesUtilizationFromRest(spaceName);

                        // Topology values may be absent; getOrNull turns an empty option into
                        // null, and handleReadOperationsCountMetricsFromDb then cannot use it for
                        // its partition check.
                        Integer newNumberOfPartition = (Integer) JavaScalaUtil.getOrNull(spaceUtilization.getTopology().getPartitions());
                        Integer numberOfInstances = (Integer) JavaScalaUtil.getOrNull(spaceUtilization.getTopology().getInstances());

                        // Null when the database has no read rows for this space. The delta map is
                        // then empty and no primary RAM map is built.
                        Map<String, List<SpaceInstanceReadOperationsCountWrapper>> readOperationsCounts = spaceInstancesReadOperationCountsMetrics.get(spaceName);
                        Map<String, List<SpaceInstanceReadOperationsCountWrapper>> readOperationsCounts2 = spaceInstancesReadOperationCountsMetrics2.get(spaceName);

                        // delta between the first and last read counts per partition
                        Map<String, Long> readCountsDelta = handleReadOperationsCountMetricsFromDb(newNumberOfPartition, numberOfInstances, readOperationsCounts);
                        Map<String, Long> totalReadCountsDelta = handleReadOperationsCountMetricsFromDb(newNumberOfPartition, numberOfInstances, readOperationsCounts2);

                        // The RAM-bytes map is keyed by service name, so several spaces of one
                        // service share the same entry.
                        ServiceUtilizationAlertsWrapper instancesRamUtilizationInBytes = spaceInstancesRamUtilizationBytesInfoFromHsqlDb.get(serviceName);

                        // RAM utilisation for primaries is computed only when the database has a
                        // row for the service and read counts of the space; otherwise null is passed.
                        ExtendedSpaceWrapper spaceWrapper = new ExtendedSpaceWrapper(spaceUtilization, spaceInstances, readCountsDelta, totalReadCountsDelta, instancesRamUtilizationInBytes != null && readOperationsCounts != null ? getPrimaryInstancesOnlyRamUtilization(newNumberOfPartition, instancesRamUtilizationInBytes.getInstancesAvgUtilization(), readOperationsCounts.values()) : null, cacheHitPercent, spaceDataTypesReadCounts.get(spaceName), spaceTotalDataTypesReadCounts.get(spaceName));
                        // Each space is stored and sent before the next is processed. For every
                        // space, sendSpaceMessage makes a heap report call plus one properties
                        // call per type.
                        this.spacesMap.put(spaceName, spaceWrapper);
                        sendSpaceMessage("space-added", spaceWrapper, session);
                    }
                }
            } else {

                // Replay path: the cached wrappers as of the last spaces poll, each sent as
                // space-added with freshly built type details.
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
     * Returns null unless the service is cached, is labelled memoryxtend, and has cache hit values
     * in the database. In that case it keeps the last value in the map's iteration order, cast to
     * Double.
     */
    private Double getCacheHitPercent(String serviceName) {
        Double cacheHitPercent = null;
        // Dereferences servicesMap directly, so callers need it assigned; a null map throws
        // NullPointerException into the caller's catch.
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
                    Iterator<Number> iterator = existingAvgSpaceBlobStoreCacheHitPercentMetricsFromHsqlDbPerService.values().iterator();
                    Number cacheHitPercentLocal = null;
                    // Walks the whole value collection just to keep the final element.
                    while (iterator.hasNext()) {
                        cacheHitPercentLocal = iterator.next();
                    }
                    // The cast requires the stored Number to be a Double; any other subtype throws
                    // ClassCastException.
                    cacheHitPercent = (Double) cacheHitPercentLocal;
                }
            }
        }
        return cacheHitPercent;
    }

    /**
     * Builds a map from partition id to read-count delta for one space, where each delta is the
     * last row's total minus the first row's. Example: rows 100, 130, 160 give 60, and rows 500
     * then 20 give 20, the reset case. Null input gives an empty map.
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
                // An empty row list leaves the delta at 0, and that 0 can still be stored below.
                if (!spaceInstanceReadOperationsCountWrappers.isEmpty()) {

                    SpaceInstanceReadOperationsCountWrapper spaceInstanceReadOperationsCountWrapperFirst = spaceInstanceReadOperationsCountWrappers.get(0);
                    SpaceInstanceReadOperationsCountWrapper spaceInstanceReadOperationsCountWrapperLast = spaceInstanceReadOperationsCountWrappers.get(spaceInstanceReadOperationsCountWrappers.size() - 1);

                    long lastReadCount = spaceInstanceReadOperationsCountWrapperLast.getReadTotalCount();
                    long firstReadCount = spaceInstanceReadOperationsCountWrapperFirst.getReadTotalCount();

                    // a lower last count means the counter was reset, so the last count is taken as is
                    long readCountDelta = lastReadCount >= firstReadCount ? lastReadCount - firstReadCount : lastReadCount;
                    totalReadDelta += readCountDelta;
                }

                // Keeps only partition ids up to the topology's partition count, or every id when
                // the space has a single instance. Example: with 2 partitions, ids "1" and "2" are
                // kept and "3" is dropped. Ids must parse as integers whenever a partition count
                // is known, or parseInt throws.
                if ((numberOfPartitions != null && Integer.parseInt(partitionId) <= numberOfPartitions) || (numberOfInstances != null && numberOfInstances == 1)) {
                    retMap.put(partitionId, totalReadDelta);
                }

            }
        }
        return retMap;
    }

    /**
     * Sends service-instances-added to the new session for each cached service with its cached
     * instances. Services without instances are skipped inside sendServiceInstancesMessage, and a
     * null servicesMap sends nothing.
     */
    private void retrieveExistingServiceInstancesAndSendEvent(WebSocketSession session) {

        if (this.servicesMap == null) {
            return;
        }
        for (ExtendedProcessingUnitWrapper processingUnitWrapper : this.servicesMap.values()) {

            // Each service has its own try, so a failure on one service still lets the others be
            // sent.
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

    /**
     * Sends all current requests to the new session; requestsGet is called with null.
     */
    private void retrieveExistingRequestsAndSendEvent(WebSocketSession session) {

        List<Request> responseData = requestApiDelegator.requestsGet(null);
        sendMessage(new Message("requests-info", new GetRequestsMessage(responseData)), session);
    }

    /**
     * Generates an {@link ExtendedProcessingUnitWrapper} from {@link ExtendedProcessingUnit}
     * and the {@link ServiceUtilizationAlertsWrapper}'s of the processing unit from the DB,
     * together with the CPU/RAM/redo log severity counts.
     *
     * Each of the maps is a map between service name and its ServiceUtilizationAlertsWrapper.
     *
     * @param processingUnit the object to be wrapped
     * @param cpuUtilizationInfoFromHsqlDb CPU ServiceUtilizationAlertsWrapper From DB
     * @param ramUtilizationPercentInfoFromHsqlDb RAM percentage ServiceUtilizationAlertsWrapper From DB
     * @param ramUtilizationBytesInfoFromHsqlDb RAM in bytes ServiceUtilizationAlertsWrapper From DB
     * @param replicationRedologUsedPercentUtilizationInfoFromHsqlDb replication redo log used percent ServiceUtilizationAlertsWrapper From DB
     * @param replicationRedologSizeUtilizationInfoFromHsqlDb replication redo log size ServiceUtilizationAlertsWrapper From DB
     * @param serviceInstances utilization of the processing unit instances
     * @return the wrapped processing unit
     */
    private ExtendedProcessingUnitWrapper populateProcessingUnitWithDataFromDb(
            ExtendedProcessingUnit processingUnit,
            Map<String, ServiceUtilizationAlertsWrapper> cpuUtilizationInfoFromHsqlDb,
            Map<String, ServiceUtilizationAlertsWrapper> ramUtilizationPercentInfoFromHsqlDb,
            Map<String, ServiceUtilizationAlertsWrapper> ramUtilizationBytesInfoFromHsqlDb,
            Map<String, ServiceUtilizationAlertsWrapper> replicationRedologUsedPercentUtilizationInfoFromHsqlDb,
            Map<String, ServiceUtilizationAlertsWrapper> replicationRedologSizeUtilizationInfoFromHsqlDb,
            List<ProcessingUnitInstanceUtilization> serviceInstances) {


        String serviceName = processingUnit.getName();


        // Each lookup returns null when the database has no rows for the service; the calculate
        // and count helpers treat null as zero.
        ServiceUtilizationAlertsWrapper cpuUtilizationAlertsWrapper = cpuUtilizationInfoFromHsqlDb.get(serviceName);
        ServiceUtilizationAlertsWrapper ramUtilizationPercentAlertsWrapper = ramUtilizationPercentInfoFromHsqlDb.get(serviceName);
        ServiceUtilizationAlertsWrapper ramUtilizationBytesAlertsWrapper = ramUtilizationBytesInfoFromHsqlDb.get(serviceName);
        ServiceUtilizationAlertsWrapper replicationRedoLogUsedPercentAlertsWrapper = replicationRedologUsedPercentUtilizationInfoFromHsqlDb.get(serviceName);
        ServiceUtilizationAlertsWrapper replicationRedoLogSizeAlertsWrapper = replicationRedologSizeUtilizationInfoFromHsqlDb.get(serviceName);


        // CPU and RAM percent are averages over the instances; RAM bytes is a sum over them.
        double cpuUtilization = calculateServiceUtilizationInPercent(cpuUtilizationAlertsWrapper);
        double ramUtilizationInPercent = calculateServiceUtilizationInPercent(ramUtilizationPercentAlertsWrapper);
        long ramUtilizationInBytes = calculateServiceRamUtilizationInBytes(ramUtilizationBytesAlertsWrapper);
        // A CPU or RAM severity count is the number of instances at or above this service's limit
        // fraction for that metric.
        int cpuUtilizationSeverityCounts=getUtilizationSeverityCounts(cpuUtilizationAlertsWrapper,getLimitFraction(serviceName, processingUnit.getProcessingUnitType(), "cpu"), true);
        int ramUtilizationSeverityCounts=getUtilizationSeverityCounts(ramUtilizationPercentAlertsWrapper,getLimitFraction(serviceName, processingUnit.getProcessingUnitType(), "ram"), false);
        // Kept as the redo log count for every type other than stateful.
        int replicationRedologUtilizationUsedPercentSeverityCounts=-1;

        if("stateful".equals(processingUnit.getProcessingUnitType())){
            replicationRedologUtilizationUsedPercentSeverityCounts=getUtilizationSeverityCounts(replicationRedoLogUsedPercentAlertsWrapper, getLimitFraction(serviceName, processingUnit.getProcessingUnitType(), "redolog"), false);
        }

        // The two percentages are rounded through WebUiUtils.decimalFormatter and parsed back, so
        // the wrapper and isProcessingUnitsEqual see the rounded value. parseDouble needs the
        // formatter to produce a dot-decimal number.
        ExtendedProcessingUnitWrapper wrapper=new ExtendedProcessingUnitWrapper(
                processingUnit,
                cpuUtilizationSeverityCounts,
                ramUtilizationSeverityCounts,
                replicationRedologUtilizationUsedPercentSeverityCounts,
                Double.parseDouble(WebUiUtils.decimalFormatter.format(cpuUtilization)),
                Double.parseDouble(WebUiUtils.decimalFormatter.format(ramUtilizationInPercent)),
                ramUtilizationInBytes,
                cpuUtilizationAlertsWrapper,
                ramUtilizationPercentAlertsWrapper,
                ramUtilizationBytesAlertsWrapper,
                replicationRedoLogUsedPercentAlertsWrapper,
                replicationRedoLogSizeAlertsWrapper,
                serviceInstances
        );

        if (_logger.isDebugEnabled()) {
            _logger.debug("Create ExtendedProcessingUnitWrapper:" + wrapper + ", cpuUtilization=" + cpuUtilization + ", ramUtilizationInPercent=" + ramUtilizationInPercent);
        }
        return wrapper;

    }

    /**
     * Calculates the CPU/RAM-Utilization of the processing unit in percents
     *
     * The map between the instance id and its CPU/RAM (percent) usage of the
     * ServiceUtilizationAlertsWrapper family, has key of the instance id,
     * and value of the wanted CPU/RAM (percent) usage.
     *
     * @param serviceUtilizationAlertsWrapper the service utilization family class
     * @return average percent utilization of all the processing unit instances
     */
    private double calculateServiceUtilizationInPercent(ServiceUtilizationAlertsWrapper serviceUtilizationAlertsWrapper) {
        // Average of the wrapper's per-instance values. Example: instances at 0.4 and 0.6 give
        // 0.5. A null wrapper or an empty map gives 0.
        double retValue = 0;

        if (serviceUtilizationAlertsWrapper != null) {
            // Average the per-instance utilization values
            Map<String, Number> instancesUsagePerc = serviceUtilizationAlertsWrapper.getInstancesAvgUtilization();
            Collection<Number> values = instancesUsagePerc.values();
            double sum = 0;

            for (Number val : values) {
                // Each value must be a Double, or the cast throws ClassCastException.
                sum += (Double) val;
            }

            // Guards the division, so an empty map yields 0 instead of NaN.
            if (!values.isEmpty()) {
                retValue = sum / values.size();
            }
        }

        return retValue;
    }

    /**
     * Calculates the RAM utilization of the processing unit
     *
     * The map between the instance id and its Utilization (bytes) usage of the
     * ServiceUtilizationAlertsWrapper family, has key of the instance id,
     * and value of the wanted RAM (bytes) usage.
     *
     * @param serviceUtilizationAlertsWrapper the service utilization family class
     * @return sum ram usage
     */
    private long calculateServiceRamUtilizationInBytes(ServiceUtilizationAlertsWrapper serviceUtilizationAlertsWrapper) {
        // Sum of the per-instance byte values. Example: 100 and 250 give 350. A null wrapper or an
        // empty map gives 0, and each value must be a Long.
        long retValue = 0;

        if (serviceUtilizationAlertsWrapper != null) {
            Map<String, Number> instancesUsagePerc = serviceUtilizationAlertsWrapper.getInstancesAvgUtilization();
            Collection<Number> values = instancesUsagePerc.values();

            for (Number val : values) {
                retValue += (Long) val;
            }
        }

        return retValue;
    }


    /**
     * Gets a string of (latest) heap report of a given service
     * @param spaceName the service name
     * @return a string of the heap report, or an empty string if none exists
     */
    private String getReportString(String spaceName)  {

        // Get Space Object Analysis
        String latestHeapReport = "";

        SystemLocations.singleton().config().toAbsolutePath();

        try {

            // Any exception, including one for a report that does not exist, is logged at debug
            // level, and the empty string is returned.
            latestHeapReport = internalApiDelegator.getHeapSizeReportByName(spaceName);
        }
        catch (Exception e) {
            if (_logger.isDebugEnabled()) {
                _logger.debug("Object Analysis for [" + spaceName + "] space doesn't exist ");
            }
        }

        return latestHeapReport;
    }

    /**
     * Sends a message of addition/update of a given space to the client with complete UI details
     * @param spaceMessageId space message id (add, update, delete)
     * @param spaceWrapper the space UtilizationInfo
     * @param session web socket session
     * 
     */
    private void sendSpaceMessage(String spaceMessageId,
                                  ExtendedSpaceWrapper spaceWrapper,
                                  WebSocketSession session) {

        // Builds and sends one space event to one session. A full message gathers the heap report,
        // persistence, security, tiering, disk size, topology, cache hit, max heap and per-type
        // statistics, plus the wrapper's read deltas and RAM map. Only the send is inside the try,
        // so an exception while building goes to the caller.
        SpaceUtilization spaceUtilization = spaceWrapper.getSpaceUtlization();
        String spaceName = spaceUtilization.getName();
        SpaceMessage message=null;

        // space-removed needs only the name, so none of the lookups below run for removals.
        if (spaceMessageId.equals("space-removed")) {
            message = new SpaceMessage(spaceName);
        } else {

            String serviceName = spaceUtilization.getServiceName();

            //Object analysis
            String latestHeapReport =getReportString(serviceName);
            // Absent Scala options become null, so persistent and disk size may be sent as null.
            Boolean persistent = (Boolean) JavaScalaUtil.getOrNull(spaceUtilization.getPersistent());
            Boolean secured = spaceUtilization. getSecured();
            Boolean isTiered = spaceUtilization. getTiered();

            Map<String,TieredStorageConfiguration> tieredStorageConfiguration=new HashMap<String,TieredStorageConfiguration>();


            // isTiered is unboxed here, so getTiered must not return null.
            if(isTiered) {
                // The tiered configuration option is converted from a Scala map to a Java view,
                // and each rule becomes a TieredStorageConfiguration. A space that is not tiered
                // sends an empty map.
                Map<String,TieredStorageConfigUnit> tieredStorageConfiguration2 = JavaConversions.mapAsJavaMap((scala.collection.Map)JavaScalaUtil.getOrNull(spaceUtilization.getTieredConfiguration()));

                for(Map.Entry<String,TieredStorageConfigUnit> stringTieredStorageConfigUnitEntry : tieredStorageConfiguration2.entrySet()){
                    tieredStorageConfiguration.put(stringTieredStorageConfigUnitEntry.getKey(),new TieredStorageConfiguration(stringTieredStorageConfigUnitEntry.getValue().getRuleType(),stringTieredStorageConfigUnitEntry.getValue().getRuleConfig()));
                }
            }

            Long   diskSize = (Long)JavaScalaUtil.getOrNull(spaceUtilization.getDiskSize());

            // Topology data
            ProcessingUnitTopology topology = spaceUtilization.getTopology();
            Integer backupsPerPartition = (Integer)JavaScalaUtil.getOrNull(topology.getBackupsPerPartition());
            Integer partitions =(Integer) JavaScalaUtil.getOrNull(topology.getPartitions());
            String clusterSchema = (String)JavaScalaUtil.getOrNull(topology.getSchema());

            // Taken from the wrapper, as computed when the wrapper was built; it is not
            // recalculated here.
            Double cacheHitPercent = spaceWrapper.getCacheHitPercent();

            // Get space types count:
            Map<String, SpaceTypeStatistics> retObjectTypes = new HashMap<String, SpaceTypeStatistics>();

            ObjectsTypesMetadata objectTypesMetadata = spaceUtilization.getObjectTypesMetadata();
            ExtendedSpaceTypesStatistics objectTypes = spaceUtilization.getObjectTypes();

            // Type statistics go out only when both the type metadata and the type statistics are
            // present and non-empty; otherwise an empty map is sent.
            if (objectTypesMetadata != null && !objectTypesMetadata.isEmpty() && objectTypes != null && !objectTypes.isEmpty()) {

                Set<String> types = JavaConversions.setAsJavaSet(objectTypesMetadata.keySet());
                Map<String, Map<Integer, Long>> dataTypesReadCounts = spaceWrapper.getDataTypesReadCounts();
                Map<String, Map<Integer, Long>> totalDataTypesReadCounts = spaceWrapper.getTotalDataTypesReadCounts();

                for (String type : types) {
                    ObjectTypeMetadata objectTypeMetadata   = (ObjectTypeMetadata)JavaScalaUtil.getOrNull(objectTypesMetadata.get(type));
                    ExtendedSpaceTypeStatistics spaceTypesStatistics = (ExtendedSpaceTypeStatistics)JavaScalaUtil.getOrNull(objectTypes.get(type));

                    // One REST call per type on every full space message.
                    ObjectTypesProperties spaceTypeProperties = internalApiDelegator.getSpaceTypePropertiesFromRest(spaceName, type);

                    String id = objectTypeMetadata != null ? objectTypeMetadata.getId() : null;
                    String routing = objectTypeMetadata != null ? objectTypeMetadata.getRouting() : null;
                    List<IndexAndTypes> indexes = objectTypeMetadata != null ? JavaConversions.seqAsJavaList((Seq)JavaScalaUtil.getOrNull(objectTypeMetadata.getIndexes())) : null;
                    Integer entriesCount = spaceTypesStatistics != null ? spaceTypesStatistics.getEntries(): null;
                    Integer tieredCount = spaceTypesStatistics != null ? spaceTypesStatistics.getTieredEntries(): null;
                    Integer notifyTemplatesCount = spaceTypesStatistics != null ? spaceTypesStatistics.getNotifyTemplates(): null;
                    DataTypeCountPerPartitions dataTypeCountsPerPartitions = spaceTypesStatistics != null ? spaceTypesStatistics.getDataTypeCountsPerPartitions() : null;
                    // objectTypeMetadata is dereferenced here, so every type listed in the
                    // metadata keys needs a metadata value.
                    Boolean isBroadcast = objectTypeMetadata.getBroadcast();

                    // Broadcast types are held in every partition, so count them once
                    Integer newEntriesCount = isBroadcast ? entriesCount  / partitions : entriesCount;

                    // Per-type read counts are looked up only when the wrapper holds those maps; a
                    // type with none gets null.
                    retObjectTypes.put(type, new SpaceTypeStatistics(newEntriesCount,tieredCount,notifyTemplatesCount,id, routing, indexes, spaceTypeProperties, dataTypeCountsPerPartitions,
                            (dataTypesReadCounts != null) ? dataTypesReadCounts.get(type) : null,
                            (totalDataTypesReadCounts != null) ? totalDataTypesReadCounts.get(type) : null, isBroadcast));
                }
            }

            message = new SpaceMessage(
                    spaceName,
                    latestHeapReport,
                    serviceName,
                    persistent,
                    secured,
                    isTiered,
                    tieredStorageConfiguration,
                    diskSize,
                    clusterSchema,
                    partitions,
                    backupsPerPartition,
                    cacheHitPercent,
                    spaceUtilization.getSpaceMaxHeapInBytes(),
                    retObjectTypes,
                    spaceWrapper.getReadCountsDelta(),
                    spaceWrapper.getTotalReadCountsDelta(),
                    spaceWrapper.getRamUtilization()
            );
        }
        if (_logger.isDebugEnabled()) {
            _logger.debug("Existing space before send:" + message);
        }

        // Send failures are logged per space, and the caller continues with the next event.
        try {
            sendMessage(new Message(spaceMessageId, message), session);
        }
        catch(Throwable e) {
            if (_logger.isErrorEnabled()) {
                _logger.error("Exception thrown while sending space [" + spaceName + "] details message due to " + e.toString(), e);
            }
        }

    }


    /**
     * Sends a message of addition/update of type objects on a given space to the client
     * @param spaceName space name
     * @param updatedObjectTypes list of objects types to update
     * @param session web socket session
     * 
     */
    private void sendSpaceObjectsTypesUpdatedMessage(String spaceName, Map<String, SpaceTypeStatistics> updatedObjectTypes, WebSocketSession session) {

        // Partial update carrying only the space name and the changed types; an empty map sends
        // nothing.
        if (!updatedObjectTypes.isEmpty()) {
            SpaceMessage message = new SpaceMessage(spaceName, null, null,
                    null, updatedObjectTypes,
                    null,
                    null, null, null);

            if (_logger.isDebugEnabled()) {
                _logger.debug("Space objects updated before send:" + message);
            }

            try {
                sendMessage(new Message("space-objects-updated", message), session);
            }
            catch(Throwable e) {
                if (_logger.isErrorEnabled()) {
                    _logger.error("Exception thrown while sending space [" + spaceName + "] objects updated message due to " + e.toString(), e);
                }
            }
        }
    }

    /**
     * Sends a message of addition/update of disk size on a given space to the client
     * @param spaceName space name
     * @param diskSize disk size to update
     * @param session web socket session
     *
     */
    private void diskSizeUpdatedMessage(String spaceName, Long diskSize, WebSocketSession session) {

        // A null disk size sends nothing.
        if (diskSize != null) {
            SpaceMessage message = new SpaceMessage(spaceName, diskSize);

            if (_logger.isDebugEnabled()) {
                _logger.debug("Space disk size before send:" + message);
            }

            try {
                sendMessage(new Message("disk-size-updated", message), session);
            }
            catch(Throwable e) {
                if (_logger.isErrorEnabled()) {
                    _logger.error("Exception thrown while sending space [" + spaceName + "] objects updated message due to " + e.toString(), e);
                }
            }
        }
    }

    /**
     * Sends a message of addition/update of data type read count on a given space to the client
     * @param spaceName space name
     * @param updatedDataTypeReadCount list of data types to update
     * @param session web socket session
     * 
     */
    private void sendDataTypeReadCountUpdatedMessage(String spaceName, Map<String, SpaceTypeStatistics> updatedDataTypeReadCount, WebSocketSession session) {

        // The emptiness check runs before the root type is removed, so a map holding only the root
        // type still sends a message whose type map is empty.
        if (!updatedDataTypeReadCount.isEmpty()) {
            Map<String, SpaceTypeStatistics> dataTypeReadCount = new HashMap<>(updatedDataTypeReadCount);
            SpaceMessage message = new SpaceMessage(spaceName, null, null,
                    null, dataTypeReadCount,
                    null,
                    null, null, null);

            // The root type entry is removed from the message's own copy after the message has
            // been built but before it is sent, so the map the caller passed in is not changed.
            dataTypeReadCount.remove(IServerTypeDesc.ROOT_TYPE_NAME);

            if (_logger.isDebugEnabled()) {
                _logger.debug("Space objects updated before send:" + message);
            }

            try {
                sendMessage(new Message("space-data-type_read-count-updated", message), session);
            }
            catch(Throwable e) {
                if (_logger.isErrorEnabled()) {
                    _logger.error("Exception thrown while sending space [" + spaceName + "] data type read counts updated message due to " + e.toString(), e);
                }
            }
        }
    }

    /**
     * Sends a message of addition/update of number of partition on a give space to the client
     * @param spaceName space name
     * @param numOfPartition number of partitions
     * @param session web socket session
     * 
     */
    private void sendNumberOfPartitionMessage(String spaceName, Integer numOfPartition, WebSocketSession session) {
        // Sent on every call; the partition count is not checked for null.
        SpaceMessage message = new SpaceMessage(spaceName, numOfPartition, null, null, null, null, null, null, null);

        if (_logger.isDebugEnabled()) {
            _logger.debug("Space objects updated before send:" + message);
        }

        try {
            sendMessage(new Message("space-num-of-partitions-updated", message), session);
        }
        catch(Throwable e) {
            if (_logger.isErrorEnabled()) {
                _logger.error("Exception thrown while sending space [" + spaceName + "] number of partition updated message due to " + e.toString(), e);
            }
        }
    }

    /**
     * Send a message of service name that hosted the space.
     * @param spaceName space name
     * @param serviceName hosted service name
     * @param session web socket session
     * 
     */
    private void sendNewServiceNameMessage(String spaceName, String serviceName, WebSocketSession session) {
        // Tells the client which service now hosts the space; the message carries only the new
        // name.
        SpaceMessage message = new SpaceMessage(spaceName, null, null, null, null, null, null, serviceName, null);

        if (_logger.isDebugEnabled()) {
            _logger.debug("Space objects updated before send:" + message);
        }

        try {
            sendMessage(new Message("space-service-name", message), session);
        }
        catch(Throwable e) {
            if (_logger.isErrorEnabled()) {
                _logger.error("Exception thrown while sending space [" + spaceName + "] number of partition updated message due to " + e.toString(), e);
            }
        }
    }

    /**
     * Sends a message of addition/update of number of reads since last iteration
     * @param spaceName space name
     * @param readDeltasMetrics collection containing read differentials for a space
     * @param session web socket session
     * 
     */
    private void sendSpaceReadDeltasUpdatedMessage(String spaceName, Map<String, Long> readDeltasMetrics, WebSocketSession session) {

        // Partial message holding the partition id to read delta map; an empty map sends nothing.
        if (!readDeltasMetrics.isEmpty()) {
            SpaceMessage message = new SpaceMessage(spaceName, null, null, null, null, readDeltasMetrics, null, null, null);

            if (_logger.isDebugEnabled()) {
                _logger.debug("Space instances read count before send:" + message);
            }

            try {
                sendMessage(new Message("space-instances-read-count-deltas", message), session);
            }
            catch(Throwable e) {
                if (_logger.isErrorEnabled()) {
                    _logger.error("Exception thrown while sending space [" + spaceName + "] read counts delta message due to " + e.toString(), e);
                }
            }
        }
    }

    /**
     * Sends a message of addition/update of number of RAM reads since last iteration
     * @param spaceName space name
     * @param readDeltasMetrics collection containing RAM read differentials for a space
     * @param session web socket session
     * 
     */
    private void sendSpaceRAMReadDeltasUpdatedMessage(String spaceName, Map<String, Long> readDeltasMetrics, WebSocketSession session) {

        // Same as the read deltas message, but the map fills the RAM read delta slot and uses its
        // own message id.
        if (!readDeltasMetrics.isEmpty()) {
            SpaceMessage message = new SpaceMessage(spaceName, null, null, null, null, null, null, null, readDeltasMetrics);

            if (_logger.isDebugEnabled()) {
                _logger.debug("Space instances read count before send:" + message);
            }

            try {
                sendMessage(new Message("space-instances-ram-read-count-deltas", message), session);
            }
            catch(Throwable e) {
                if (_logger.isErrorEnabled()) {
                    _logger.error("Exception thrown while sending space [" + spaceName + "] read counts delta message due to " + e.toString(), e);
                }
            }
        }
    }

    /**
     * Sends a message of addition/update of used ram by instances
     * @param spaceName space name
     * @param instancesUsedRam collection containing used ram per instance of a space
     * @param session web socket session
     * 
     */
    private void sendSpaceInstancesUsedRamUpdatedMessage(String spaceName, Map<String, Number> instancesUsedRam, WebSocketSession session) {

        // Partial message holding the primary-instance RAM map built by
        // getPrimaryInstancesOnlyRamUtilization; an empty map sends nothing.
        if (!instancesUsedRam.isEmpty()) {
            SpaceMessage message = new SpaceMessage(spaceName, null, null, null, null, null, instancesUsedRam, null, null);

            if (_logger.isDebugEnabled()) {
                _logger.debug("Space instances used ram before send:" + message);
            }

            try {
                sendMessage(new Message("space-instances-used-ram", message), session);
            }
            catch(Throwable e) {
                if (_logger.isErrorEnabled()) {
                    _logger.error("Exception thrown while sending space [" + spaceName + "] instances used ram message due to " + e.toString(), e);
                }
            }
        }
    }

    /**
     * Sends a message of update of the cache hit percent of a given space
     * @param spaceName space name
     * @param cacheHitPercent cache hit percent of the space
     * @param session web socket session
     * 
     */
    private void sendSpaceCacheHitPercentUpdatedMessage(String spaceName, Double cacheHitPercent, WebSocketSession session) {

        // Always sends, even when cacheHitPercent is null; the spaces poll calls this only with a
        // non-null value.
        SpaceMessage message = new SpaceMessage(spaceName, null, cacheHitPercent, null, null, null, null, null, null);

        if (_logger.isDebugEnabled()) {
            _logger.debug("Space cache hits before send:" + message);
        }

        try {
            sendMessage(new Message("space-cache-hit-updated", message), session);
        }
        catch(Throwable e) {
            if (_logger.isErrorEnabled()) {
                _logger.error("Exception thrown while sending space [" + spaceName + "] cache hit percent updated message due to " + e.toString(), e);
            }
        }
    }

    /**
     * Sends a message of addition/update of number of total max heap since last iteration
     * @param spaceName space name
     * @param totalMaxHeapInBytes total max heap for space in bytes
     * @param session web socket session
     * 
     */
    private void sendSpaceTotalMaxHeapUpdatedMessage(String spaceName, Long totalMaxHeapInBytes, WebSocketSession session) {

        // Always sends; the value is the space's current max heap in bytes.
        SpaceMessage message = new SpaceMessage(spaceName, null, null,totalMaxHeapInBytes, null, null, null, null, null);

        if (_logger.isDebugEnabled()) {
            _logger.debug("Space total max heap before send:" + message);
        }

        try {
            sendMessage(new Message("space-total-max-heap-updated", message), session);
        }
        catch(Throwable e) {
            if (_logger.isErrorEnabled()) {
                _logger.error("Exception thrown while sending space [" + spaceName + "] total max heap updated message due to " + e.toString(), e);
            }
        }
    }

    /**
     * Planned instance count: partitions times one plus backups when both are known, otherwise the
     * topology's instance count. Example: 4 partitions with 1 backup give 8. The int return
     * unboxes the fallback, so the topology needs either both partition values or an instance
     * count.
     */
    private static int getPlannedInstances(ProcessingUnitTopology topology) {
        Integer partitions = (Integer)JavaScalaUtil.getOrNull(topology.partitions());
        Integer backupsPerPartition = (Integer)JavaScalaUtil.getOrNull(topology.backupsPerPartition());
        Integer instances = (Integer)JavaScalaUtil.getOrNull(topology.instances());
        if (partitions != null && backupsPerPartition != null) {
            return partitions * (backupsPerPartition + 1);
        }
        return instances;
    }

    /**
     * Partition count, else instance count, else 0.
     */
    private static int getPartitions(ProcessingUnitTopology topology) {
        Integer partitions = (Integer)JavaScalaUtil.getOrNull(topology.partitions());
        Integer instances = (Integer)JavaScalaUtil.getOrNull(topology.instances());
        if (partitions != null) {
            return partitions;
        } else if (instances != null) {
            return instances;
        } else {
            return 0;
        }
    }

    /**
     * Builds and sends one service event to one session. service-removed carries only the name.
     * Other ids carry type, label, counts, health, alerts, severity, CPU and RAM use and context
     * properties, which cost one REST call per message.
     */
    private void sendServiceMessage(String serviceMessageId,
                                    ExtendedProcessingUnitWrapper processingUnitWrapper,
                                    WebSocketSession session) {

        ExtendedProcessingUnit processingUnit = processingUnitWrapper.getProcessingUnit();
        String name = processingUnit.getName();
        ServiceMessage message;
        if (serviceMessageId.equals("service-removed")) {
            message = new ServiceMessage(name);
        } else {
            // These values come from the wrapper, as computed when it was built.
            double usedCpu = processingUnitWrapper.getUsedCpu();
            double usedRamPercent = processingUnitWrapper.getUsedRamPercent();
            processingUnitWrapper.getUsedRamInBytes();

            String processingUnitType = processingUnit.getProcessingUnitType();
            String processingUnitLabel = (String)JavaScalaUtil.getOrNull(processingUnit.getProcessingUnitLabel());
            String processingUnitLabelType = (String)JavaScalaUtil.getOrNull(processingUnit.getProcessingUnitLabelType());

            ProcessingUnitTopology topology = processingUnit.getTopology();
            int numOfPartitions = getPartitions(topology);
            int plannedNumberOfInstances = getPlannedInstances(topology);
            // Actual instances come from the service's current instance list, planned instances
            // from its topology.
            List<String> instances = JavaConversions.seqAsJavaList(processingUnit.getInstances());
            int actualNumberOfInstances = instances.size();

            Integer disconnectedPartitionsCountInteger = (Integer)JavaScalaUtil.getOrNull(processingUnit.getDisconnectedPartitionsCount());
            Integer naPartitionsCountInteger = (Integer)JavaScalaUtil.getOrNull(processingUnit.getNotAvailablePartitionsCount());
            Integer unhealthyPartitionsCountInteger = (Integer)JavaScalaUtil.getOrNull(processingUnit.getUnhealthyPartitionsCount());

            int ramAlertsCount = processingUnitWrapper.getRamAlertsCount();
            int cpuAlertsCount = processingUnitWrapper.getCpuAlertsCount();
            int redologAlertsCount = processingUnitWrapper.getRedologAlertsCount();

            if (_logger.isDebugEnabled()) {
                if (cpuAlertsCount > 0) {
                    _logger.debug(" service name:" + name + ", cpuAlertsCount=" + cpuAlertsCount);
                }
                _logger.debug("disconnectedPartitionsCountInteger:" + disconnectedPartitionsCountInteger +
                        ", naPartitionsCountInteger:" + naPartitionsCountInteger +
                        ", unhealthyPartitionsCountInteger:" + unhealthyPartitionsCountInteger +
                        ", ramAlertsCount:" + ramAlertsCount +
                        ", cpuAlertsCount:" + cpuAlertsCount +
                        ", redologAlertsCount:" + redologAlertsCount);
            }

            // -1 marks a count that is not available
            int disconnectedPartitionsCount = disconnectedPartitionsCountInteger == null ? -1 : disconnectedPartitionsCountInteger;
            int naPartitionsCount = naPartitionsCountInteger == null ? -1 : naPartitionsCountInteger;
            int unhealthyPartitionsCount = unhealthyPartitionsCountInteger == null ? -1 : unhealthyPartitionsCountInteger;

            // Severity is worked out again from the wrapper for each message; it is not stored.
            Constants.Severity severityState = calculateServiceSeverityState(processingUnitWrapper);
            // The double cast turns the returned map into a String-to-String map without checking
            // its contents.
            Map<String, String> contextProperties = (Map<String, String>) (Map) internalApiDelegator.getContextPropertiesForPu(name);

            // Type, label and label type are lowercased, and absent labels become empty strings;
            // processingUnitType itself must not be null.
            message = new ServiceMessage(name, processingUnitType.toLowerCase(), processingUnitLabel == null ? "" : processingUnitLabel.toLowerCase(), processingUnitLabelType == null ? "" : processingUnitLabelType.toLowerCase(), numOfPartitions,
                    plannedNumberOfInstances, actualNumberOfInstances, disconnectedPartitionsCount,
                    naPartitionsCount, unhealthyPartitionsCount, ramAlertsCount, cpuAlertsCount, redologAlertsCount,
                    severityState.name().toLowerCase(), usedCpu, usedRamPercent, contextProperties);
        }

        if (_logger.isDebugEnabled())
            _logger.debug("Existing pu before send:" + message);
        try {
            sendMessage(new Message(serviceMessageId, message), session);
        } catch (Throwable e) {
            if (_logger.isErrorEnabled()) {
                _logger.error("Exception thrown while sending service [" + name + "] details message due to " + e.toString(), e);
            }
        }
    }

    /**
     * Builds one message listing instances of a service and sends it to one session; an empty
     * collection sends nothing. Removal entries carry only ids, host and pid. Other entries add
     * heap, CPU, redo log, partition status and disk values, with alert flags checked against the
     * service's limits.
     */
    private void sendServiceInstancesMessage(String messageId,
                                             String serviceName,
                                             String serviceType,
                                             Collection<ProcessingUnitInstanceUtilization> instances,
                                             WebSocketSession session) {
        if (instances.isEmpty())
            return;
        if (_logger.isDebugEnabled())
            _logger.debug("Send service instance messages, service:" + serviceName);
        // Limits are looked up once per call, not once per instance.
        double cpuLimitFraction = getLimitFraction(serviceName, serviceType, "cpu");
        double ramLimitFraction = getLimitFraction(serviceName, serviceType, "ram");
        double redoLogLimitFraction = getLimitFraction(serviceName, serviceType, "redolog");

        List<ServiceInstanceMessage> instanceMessages = new ArrayList<ServiceInstanceMessage>(instances.size());
        for (ProcessingUnitInstanceUtilization instance : instances) {
            try {
                String hostId = instance.getHostId();
                String hostAddress = instance.getHostAddress();
                // The pid is the container id with the host id and one more character cut off.
                // Example: host id "h1" and container id "h1-42" give "42". A container id shorter
                // than that throws, and the catch below skips the instance.
                String pidStr = instance.getContainerId().substring(hostId.length() + 1);
                final ServiceInstanceMessage serviceInstanceMessage;
                if (messageId.equals("service-instances-removed")) {
                    // Removal entries are identified by WebUiUtils.createHsqlDbInstanceId, while
                    // added and updated entries use instance.getId().
                    String instanceIdFromHsqldb = WebUiUtils.createHsqlDbInstanceId(instance);
                    serviceInstanceMessage = new ServiceInstanceMessage(instanceIdFromHsqldb, hostId, hostAddress, pidStr, null);
                } else {
                    // Space mode and the redo log values are read only for stateful services;
                    // other types send null.
                    String spaceMode = "stateful".equals(serviceType) ? (String) JavaScalaUtil.getOrNull(instance.getMode()) : null;

                    Double cpuUtilization = (Double)JavaScalaUtil.getOrNull(instance.getCpuUsedPerc());
                    Double ramUtilizationPercent = (Double)JavaScalaUtil.getOrNull(instance.getMemoryHeapUsedPerc());
                    Long ramUtilizationBytes = (Long)JavaScalaUtil.getOrNull(instance.getMemoryHeapUsedInBytes());

                    Double replicationRedoLogUsedPercent = null;
                    Long replicationRedoLogSize = null;
                    Long maxRedoLogCapacity = null;

                    if ("stateful".equals(serviceType)) {
                        replicationRedoLogUsedPercent = (Double) JavaScalaUtil.getOrNull(instance.getRedoLogSizePercent());
                        replicationRedoLogSize = (Long) JavaScalaUtil.getOrNull(instance.getRedoLogSize());
                        maxRedoLogCapacity = (Long) JavaScalaUtil.getOrNull(instance.getMaxRedoLogCapacity());
                    }

                    // A flag is true only when the value is strictly above the limit fraction,
                    // otherwise null and never false; an absent value also gives null. With no
                    // configured limit the fraction is 0, so any positive value raises the flag.
                    Boolean cpuAlert = cpuUtilization == null ? null : cpuUtilization > cpuLimitFraction ? true : null;
                    Boolean ramAlert = ramUtilizationPercent == null ? null : ramUtilizationPercent > ramLimitFraction ? true : null;
                    Boolean replRedologAlert = replicationRedoLogUsedPercent == null ? null : replicationRedoLogUsedPercent > redoLogLimitFraction ? true : null;

                    serviceInstanceMessage = new ServiceInstanceMessage(
                            instance.getId(), hostId, hostAddress, pidStr, Long.valueOf(instance.getMemoryHeapMaxInBytes()),
                            spaceMode,
                            ramUtilizationPercent,
                            ramUtilizationBytes,
                            cpuUtilization,
                            replicationRedoLogUsedPercent,
                            replicationRedoLogSize,
                            maxRedoLogCapacity,
                            ramAlert,
                            cpuAlert,
                            replRedologAlert,
                            (String) JavaScalaUtil.getOrNull(instance.getPartitionStatus()),
                            (String) JavaScalaUtil.getOrNull(instance.getPartitionStatusDescription()),
                            (Long)JavaScalaUtil.getOrNull(instance.diskSize()),
                            (Long)JavaScalaUtil.getOrNull(instance.getFreeSpace())
                    );
                }
                if (_logger.isDebugEnabled())
                    _logger.debug("message:" + serviceInstanceMessage);
                // The list keeps the order of the input collection, without the instances that
                // failed.
                instanceMessages.add(serviceInstanceMessage);
            } catch (Exception e) {
                // A per-instance failure is logged and that instance is dropped; the message is
                // still sent with the rest.
                if (_logger.isErrorEnabled()) {
                    _logger.error(e.toString(), e);
                }
            }
        }
        // Sent even when every instance failed, as a message with an empty list.
        ServiceInstancesMessage message = new ServiceInstancesMessage(serviceName, instanceMessages);
        if (_logger.isDebugEnabled()) {
            _logger.debug("Existing pu before send:" + message);
        }
        try {
            sendMessage(new Message(messageId, message), session);
        } catch (Throwable e) {
            if (_logger.isErrorEnabled()) {
                _logger.error("Exception thrown while sending service [" + serviceName + "] instances statistics message due to " + e.toString(), e);
            }
        }
    }

    /**
     * Turns a configured percentage into a fraction. The setting is looked up with a
     * service-specific key such as "orders.cpu" and a type-wide key such as "stateful.cpu", and
     * then its upper bound is parsed. Example: an upper bound of "85" gives 0.85, and no bound
     * gives 0.
     */
    private double getLimitFraction(String serviceName, String serviceType, String metricName) {
        String setting = thresholdSettings.get(serviceName.concat(".").concat(metricName), serviceType.toLowerCase().concat(".").concat(metricName));
        String limitPercent = thresholdSettings.parse(setting, ThresholdSettings.Bounds.UPPER);
        if (limitPercent == null)
            return 0;
        return Double.parseDouble(limitPercent) / 100d;
    }

    /**
     * SEVERE when any disconnected, unhealthy or not-available partition count is above zero.
     * Otherwise WARNING when any CPU, RAM or redo log alert count is above zero, and otherwise OK.
     * Absent counts are skipped, and a redo log count of -1 never raises WARNING.
     */
    private Constants.Severity calculateServiceSeverityState(ExtendedProcessingUnitWrapper extendedProcessingUnitWrapper) {
        ExtendedProcessingUnit processingUnit = extendedProcessingUnitWrapper.getProcessingUnit();
        Integer disconnectedPartitionsCount = (Integer)JavaScalaUtil.getOrNull(processingUnit.getDisconnectedPartitionsCount());
        Integer unhealthyPartitionsCount = (Integer)JavaScalaUtil.getOrNull(processingUnit.getUnhealthyPartitionsCount());
        Integer notAvailablePartitionsCount = (Integer)JavaScalaUtil.getOrNull(processingUnit.getNotAvailablePartitionsCount());
        if ((disconnectedPartitionsCount != null && disconnectedPartitionsCount > 0) ||
                (unhealthyPartitionsCount != null && unhealthyPartitionsCount > 0) ||
                (notAvailablePartitionsCount != null && notAvailablePartitionsCount > 0)) {
            return Constants.Severity.SEVERE;
        }
        if (extendedProcessingUnitWrapper.getCpuAlertsCount() > 0 ||
                extendedProcessingUnitWrapper.getRamAlertsCount() > 0 ||
                extendedProcessingUnitWrapper.getRedologAlertsCount() > 0) {
            return Constants.Severity.WARNING;
        }
        return Constants.Severity.OK;
    }

    /**
     * Decides whether a fresh service snapshot differs from the cached one enough to send
     * service-updated. It compares RAM percent, the three alert counts, instance count, the three
     * partition health counts, and planned instances for stateless services only. CPU usage is not
     * compared, so a CPU change alone counts as equal.
     */
    private boolean isProcessingUnitsEqual(ExtendedProcessingUnitWrapper processingUnitWrapper1,
                                           ExtendedProcessingUnitWrapper processingUnitWrapper2) {
        if (processingUnitWrapper1 == null && processingUnitWrapper2 == null) {
            return true;
        }
        if (processingUnitWrapper1 == null || processingUnitWrapper2 == null) {
            return false;
        }
        // Exact double comparison; the values were rounded through decimalFormatter when the
        // wrappers were built, so a change finer than the formatter's precision counts as equal.
        if (processingUnitWrapper1.getUsedRamPercent() != processingUnitWrapper2.getUsedRamPercent())
            return false;
        if (!JSpaceUtilities.isObjectEquals(processingUnitWrapper1.getCpuAlertsCount(), processingUnitWrapper2.getCpuAlertsCount()))
            return false;
        if (!JSpaceUtilities.isObjectEquals(processingUnitWrapper1.getRamAlertsCount(), processingUnitWrapper2.getRamAlertsCount()))
            return false;
        if (!JSpaceUtilities.isObjectEquals(processingUnitWrapper1.getRedologAlertsCount(), processingUnitWrapper2.getRedologAlertsCount()))
            return false;
        ExtendedProcessingUnit processingUnit1 = processingUnitWrapper1.getProcessingUnit();
        ExtendedProcessingUnit processingUnit2 = processingUnitWrapper2.getProcessingUnit();
        // Two wrappers without a processing unit count as equal once the wrapper-level fields have
        // matched.
        if (processingUnit1 == null && processingUnit2 == null) {
            return true;
        }
        if (processingUnit1 == null || processingUnit2 == null) {
            return false;
        }
        // Only the number of instances is compared, not which instances they are.
        if (processingUnit1.getInstances().size() != processingUnit2.getInstances().size())
            return false;
        if (!JSpaceUtilities.isObjectEquals(JavaScalaUtil.getOrNull(processingUnit1.getDisconnectedPartitionsCount()), JavaScalaUtil.getOrNull(processingUnit2.disconnectedPartitionsCount())))
            return false;
        if (!JSpaceUtilities.isObjectEquals(JavaScalaUtil.getOrNull(processingUnit1.getNotAvailablePartitionsCount()), JavaScalaUtil.getOrNull(processingUnit2.notAvailablePartitionsCount())))
            return false;
        if (!JSpaceUtilities.isObjectEquals(JavaScalaUtil.getOrNull(processingUnit1.getUnhealthyPartitionsCount()), JavaScalaUtil.getOrNull(processingUnit2.unhealthyPartitionsCount())))
            return false;
        // Planned instances are checked only for stateless services.
        if ("stateless".equals(processingUnit1.getProcessingUnitType())) {
            if (getPlannedInstances(processingUnit1.getTopology()) != getPlannedInstances(processingUnit2.getTopology())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Decides whether a fresh space snapshot differs from the cached one. It compares cache hit,
     * primary RAM map, read deltas, RAM read deltas, disk size, service name, type statistics, max
     * heap and per-type read counts. Instances, topology and getTotalDataTypesReadCounts are not
     * compared, so a partition count change alone counts as equal.
     */
    private boolean isSpacesEqual(ExtendedSpaceWrapper spaceWrapper1,
                                  ExtendedSpaceWrapper spaceWrapper2) {
        if (spaceWrapper1 == null && spaceWrapper2 == null) {
            return true;
        }
        if (spaceWrapper1 == null || spaceWrapper2 == null) {
            return false;
        }
        SpaceUtilization spaceUtilization1 = spaceWrapper1.getSpaceUtlization();
        SpaceUtilization spaceUtilization2 = spaceWrapper2.getSpaceUtlization();
        // A snapshot without a SpaceUtilization matches only another one without it; when both
        // lack it, the later field comparisons all see nulls.
        if ((spaceUtilization1 == null || spaceUtilization2 == null) &&
                !(spaceUtilization1 == null && spaceUtilization2 == null)) {
            return false;
        }
        Double cachePercent1 = spaceWrapper1.getCacheHitPercent();
        Double cachePercent2 = spaceWrapper2.getCacheHitPercent();
        if ((cachePercent1 == null || cachePercent2 == null) &&
                !(cachePercent1 == null && cachePercent2 == null)) {
            return false;
        }
        if (cachePercent1 != null) {
            if (!cachePercent1.equals(cachePercent2)) {
                return false;
            }
        }
        Map<String, Number> ramUtilization1 = spaceWrapper1.getRamUtilization();
        Map<String, Number> ramUtilization2 = spaceWrapper2.getRamUtilization();
        if ((ramUtilization1 == null || ramUtilization2 == null) &&
                !(ramUtilization1 == null && ramUtilization2 == null)) {
            return false;
        }
        if (ramUtilization1 != null) {
            if (!ramUtilization1.equals(ramUtilization2)) {
                return false;
            }
        }
        Map<String, Long> readCountsDelta1 = spaceWrapper1.getReadCountsDelta();
        Map<String, Long> readCountsDelta2 = spaceWrapper2.getReadCountsDelta();
        if ((readCountsDelta1 == null || readCountsDelta2 == null) &&
                !(readCountsDelta1 == null && readCountsDelta2 == null)) {
            return false;
        }
        if (readCountsDelta1 != null) {
            if (!readCountsDelta1.equals(readCountsDelta2)) {
                return false;
            }
        }
        if (!JSpaceUtilities.isObjectEquals(spaceWrapper1.getTotalReadCountsDelta(), spaceWrapper2.getTotalReadCountsDelta())) {
            return false;
        }
        Long diskSize1 = spaceUtilization1 != null ? (Long) JavaScalaUtil.getOrNull(spaceUtilization1.getDiskSize()) : null;
        Long diskSize2 = spaceUtilization2 != null ? (Long) JavaScalaUtil.getOrNull(spaceUtilization2.getDiskSize()) : null;
        if (!JSpaceUtilities.isObjectEquals(diskSize1, diskSize2)) {
            return false;
        }
        String serviceName1 = spaceUtilization1 != null ? spaceUtilization1.getServiceName() : null;
        String serviceName2 = spaceUtilization2 != null ? spaceUtilization2.getServiceName() : null;
        if (!JSpaceUtilities.isObjectEquals(serviceName1, serviceName2)) {
            return false;
        }
        ExtendedSpaceTypesStatistics objectTypes1 = spaceUtilization1 != null ? spaceUtilization1.getObjectTypes() : null;
        ExtendedSpaceTypesStatistics objectTypes2 = spaceUtilization2 != null ? spaceUtilization2.getObjectTypes() : null;
        if ((objectTypes1 == null || objectTypes2 == null) &&
                !(objectTypes1 == null && objectTypes2 == null)) {
            return false;
        }
        if (objectTypes1 != null) {
            if (!objectTypes1.equals(objectTypes2)) {
                return false;
            }
        }
        // getSpaceMaxHeapInBytes is boxed only when the utilization exists, so the null branches
        // matter only when the utilization is absent.
        Long maxHeapInBytes1 = spaceUtilization1 != null ? Long.valueOf(spaceUtilization1.getSpaceMaxHeapInBytes()) : null;
        Long maxHeapInBytes2 = spaceUtilization2 != null ? Long.valueOf(spaceUtilization2.getSpaceMaxHeapInBytes()) : null;
        if ((maxHeapInBytes1 == null || maxHeapInBytes2 == null) &&
                !(maxHeapInBytes1 == null && maxHeapInBytes2 == null)) {
            return false;
        }
        if (maxHeapInBytes1 != null) {
            if (!maxHeapInBytes1.equals(maxHeapInBytes2)) {
                return false;
            }
        }
        Map<String, Map<Integer, Long>> dataTypesReadCounts1 = spaceWrapper1.getDataTypesReadCounts();
        Map<String, Map<Integer, Long>> dataTypesReadCounts2 = spaceWrapper2.getDataTypesReadCounts();
        if ((dataTypesReadCounts1 == null || dataTypesReadCounts2 == null) &&
                !(dataTypesReadCounts1 == null && dataTypesReadCounts2 == null)) {
            return false;
        }
        if (dataTypesReadCounts1 != null) {
            if (!dataTypesReadCounts1.equals(dataTypesReadCounts2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Schedules the services poll on its own single-thread executor, first after 3 seconds and
     * then every 3 seconds. Each tick rebuilds wrappers from REST and database data and sorts them
     * into new, updated and removed against servicesMap. It updates the map, queues each session's
     * events on the shared pool, then refreshes instances. A scheduled task that throws stops
     * repeating, so the body catches Throwable.
     */
    private void retrieveServicesMetricsAndSendEventPeriodically() {
        Runnable servicesFetchTask = () -> {
            if (_logger.isTraceEnabled()) {
                _logger.trace("Services Task invoked");
            }
            // Until a connection has built servicesMap there is nothing to compare against, so the
            // tick does nothing.
            if (servicesMap == null) {
                return;
            }
            try {
                Map<String, ExtendedProcessingUnitWrapper> newServices = new HashMap<>();
                List<ExtendedProcessingUnitWrapper> updatedServices = new ArrayList<>();

                // Starts as a copy of every cached service; each service found in the REST list is
                // taken out, so what remains was not returned this tick.
                Map<String, ExtendedProcessingUnitWrapper> servicesForRemove = new HashMap<>(servicesMap);

                // A null list skips the whole tick, leaving the map, the sessions and the
                // instances untouched.
                List<ExtendedProcessingUnit> responseData = internalApiDelegator.getServicesFromRest();

                if (responseData != null) {
                    Map<String, ServiceUtilizationAlertsWrapper> cpuUtilizationInfoFromHsqlDb = HsqlDbDataHandler.getCpuUtilizationInfoFromHsqlDb();
                    Map<String, ServiceUtilizationAlertsWrapper> ramUtilizationPercentInfoFromHsqlDb = HsqlDbDataHandler.getRamUtilizationPercentInfoFromHsqlDb();
                    Map<String, ServiceUtilizationAlertsWrapper> ramUtilizationBytesInfoFromHsqlDb = HsqlDbDataHandler.getRamUtilizationBytesInfoFromHsqlDb();
                    Map<String, ServiceUtilizationAlertsWrapper> replicationRedologUsedPercentUtilizationInfoFromHsqlDb =
                            HsqlDbDataHandler.getReplicationRedologUsedPercentUtilizationInfoFromHsqlDb();
                    Map<String, ServiceUtilizationAlertsWrapper> replicationRedologSizeUtilizationInfoFromHsqlDb =
                            HsqlDbDataHandler.getReplicationRedologSizeUtilizationInfoFromHsqlDb();

                    for (ExtendedProcessingUnit pu : responseData) {
                        String serviceName = pu.getName();

                        // Instances are passed as null. Changed services get the old wrapper's
                        // instances copied in below, and new services get theirs from
                        // retrieveServiceInstancesAndSendEvents at the end of the tick.
                        ExtendedProcessingUnitWrapper extendedProcessingUnitWrapper =
                                populateProcessingUnitWithDataFromDb(pu, cpuUtilizationInfoFromHsqlDb,
                                                                     ramUtilizationPercentInfoFromHsqlDb,
                                                                     ramUtilizationBytesInfoFromHsqlDb,
                                                                     replicationRedologUsedPercentUtilizationInfoFromHsqlDb,
                                                                     replicationRedologSizeUtilizationInfoFromHsqlDb, null);

                        ExtendedProcessingUnitWrapper foundProcessingUnitWrapper = servicesMap.get(serviceName);
                        if (foundProcessingUnitWrapper == null) {
                            newServices.put(serviceName, extendedProcessingUnitWrapper);
                        } else {
                            // Only services already known are removal candidates, so new services
                            // never appear in servicesForRemove.
                            servicesForRemove.remove(serviceName);

                            boolean processingUnitsEqual = isProcessingUnitsEqual(foundProcessingUnitWrapper, extendedProcessingUnitWrapper);

                            if (!processingUnitsEqual) {
                                // A changed service gets a new wrapper; copying the old instances
                                // into it keeps the instance diff below working against the same
                                // known set.
                                extendedProcessingUnitWrapper.addInstances(foundProcessingUnitWrapper.getInstances());
                                updatedServices.add(extendedProcessingUnitWrapper);
                            } else if (servicesMap.containsKey(serviceName)) {
                                ExtendedProcessingUnitWrapper existingServiceWrapper = servicesMap.get(serviceName);
                                existingServiceWrapper.updateWrappers(extendedProcessingUnitWrapper);
                            }
                        }

                    }

                    //add new services to services map
                    servicesMap.putAll(newServices);

                    //remove non-existing services from services map
                    for (String removedPuName : servicesForRemove.keySet()) {
                        // A service that REST no longer returns stays in the map while an undeploy
                        // request for it is listed. It is dropped on a later tick once no such
                        // request exists, and each check is a requests REST call.
                        if (isServiceUndeploying(removedPuName) == null) {
                            servicesMap.remove(removedPuName);
                            // Every session also drops its per-service state for the removed
                            // service.
                            for (WebSocketSessionWrapper webSocketWrapper : sessions.values()) {
                                webSocketWrapper.removeService(removedPuName);
                            }
                        }
                    }

                    //update services map with updated services
                    for (ExtendedProcessingUnitWrapper extendedProcessingUnitWrapper : updatedServices) {
                        // Replacing these entries last lets the instance diff below see the new
                        // wrappers of changed services.
                        servicesMap.put(extendedProcessingUnitWrapper.getProcessingUnit().getName(), extendedProcessingUnitWrapper);
                    }

                    //send event
                    Collection<WebSocketSessionWrapper> sessionWrappers = sessions.values();

                    if (_logger.isDebugEnabled()) {
                        _logger.trace("sessions count=" + sessions.size());
                        _logger.trace("existing pu count=" + responseData.size());
                    }

                    // Events go to every registered session using the same collections for all of
                    // them; those collections are not modified after this loop.
                    for (WebSocketSessionWrapper wrapper : sessionWrappers) {
                        sendAllServiceEventsToSession(wrapper.getSession(), newServices, updatedServices, servicesForRemove);
                    }

                    //retrieve service instances and send their events
                    retrieveServiceInstancesAndSendEvents();
                }
            } catch (Throwable e) {
                if (_logger.isErrorEnabled()) {
                    _logger.error("Failed to retrieve services and to send event due " + e.toString(), e);
                }
            }
        };
        // Each call creates a new executor, so two calls would run two services polls; the flag in
        // invokeRetrievingDataPeriodically keeps it to one per instance.
        ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        scheduledExecutorServices.add(scheduledExecutorService);
        // Fixed rate on one thread: when a tick runs longer than 3 seconds, the next one starts
        // late, right after it ends, and never overlaps it.
        scheduledExecutorService.scheduleAtFixedRate(
                servicesFetchTask, 3, 3, TimeUnit.SECONDS);
    }

    /**
     * Returns the id of the first request whose description contains both "Undeploy" and the
     * service name in square brackets, or null. Example: a description containing "Undeploy" and
     * "[orders]" matches the service orders. The match is case-sensitive, and each check makes one
     * REST call.
     */
    private String isServiceUndeploying(String serviceName) {
        List<Request> responseData = requestApiDelegator.requestsGet(null);
        for (Request r : responseData) {
            if (r.getDescription().contains("Undeploy") && r.getDescription().contains("[" + serviceName + "]")) {
                return r.getId();
            }
        }
        return null;
    }

    /**
     * Queues one task on the shared thread pool that sends this session its service events in a
     * fixed order: removed, added, updated. The polling thread does not wait for these sends.
     */
    private void sendAllServiceEventsToSession(WebSocketSession session,
                                               Map<String, ExtendedProcessingUnitWrapper> newServices,
                                               List<ExtendedProcessingUnitWrapper> updatedServices,
                                               Map<String, ExtendedProcessingUnitWrapper> servicesForRemove) {

        Runnable sendEventsTask = () -> {

            // The undeploy check is repeated here, per session, so a service the poll kept in the
            // map because of an undeploy request is not reported as removed either.
            for (ExtendedProcessingUnitWrapper removedService : servicesForRemove.values()) {
                if (isServiceUndeploying(removedService.getProcessingUnit().getName()) == null) {
                    sendServiceMessage("service-removed", removedService, session);
                }
            }

            for (ExtendedProcessingUnitWrapper newService : newServices.values()) {
                sendServiceMessage("service-added", newService, session);
            }

            for (ExtendedProcessingUnitWrapper updatedService : updatedServices) {
                sendServiceMessage("service-updated", updatedService, session);
            }
        };

        // If the pool has several threads, batches for different sessions can run at once; the
        // lock in sendMessage keeps their writes apart.
        ExecutorService threadPool = OpsManagerScheduledThreadPool.getThreadPool();
        threadPool.submit(sendEventsTask);
    }


    /**
     * Spaces counterpart of the services poll, on its own executor, first after 3 seconds and then
     * every 3 seconds. It builds a fresh wrapper for each space in the REST list. For changed
     * spaces it collects only the parts that moved into per-kind maps, so sessions get small
     * partial messages rather than whole spaces. Removed spaces are dropped without an undeploy
     * check.
     */
    private void retrieveSpacesMetricsAndSendEventPeriodically() {
        Runnable spacesFetchTask = () -> {

            if (_logger.isTraceEnabled()) {
                _logger.trace("Spaces Task invoked");
            }
            if (spacesMap == null) {
                return;
            }
            try {
                Map<String, ExtendedSpaceWrapper> newSpaces = new HashMap<>();

                Map<String, Integer> changedPartition = new HashMap<>();
                Map<String, Long> changedDiskSize = new HashMap<>();
                Map<String, String> changedName = new HashMap<>();

                List<ExtendedSpaceWrapper> updatedSpaces = new ArrayList<>();
                Map<String, Map<String, SpaceTypeStatistics>> updatedSpaceObjectTypesMetadataMap = new HashMap<>();
                Map<String, Double> updatedCacheHitPercentMap = new HashMap<>();
                Map<String, Map<String, Number>> instancesRamUtilizationMap = new HashMap<>();

                //Read operations count deltas per data type
                Map<String, Map<String, Long>> updatedSpaceReadMetricsDeltasMap = new HashMap<>();
                Map<String, Map<String, Long>> updatedSpaceRAMReadMetricsDeltasMap = new HashMap<>();

                // Copy of the cache; spaces found below are taken out of it, leaving the ones REST
                // no longer returns.
                Map<String, ExtendedSpaceWrapper> spacesForRemove = new HashMap<>(spacesMap);

                Map<String, Long> totalMaxHeapInBytesMap = new HashMap<>();

                //Updated DataType metrics map
                Map<String, Map<String, SpaceTypeStatistics>> updatedDataTypeReadCountMap = new HashMap<>();
                // The REST list and all database maps are fetched before the null check, so the
                // database is queried on each tick even when REST returns null.
                List<SpaceUtilization> responseData = internalApiDelegator.getSpacesUtilizationFromRest();

                Map<String, Map<String, List<SpaceInstanceReadOperationsCountWrapper>>> spaceInstancesReadOperationCountsMetrics
                        = HsqlDbDataHandler.getSpaceInstancesReadOperationCountsMetrics();
                Map<String, Map<String, List<SpaceInstanceReadOperationsCountWrapper>>> spaceInstancesReadOperationCountsMetrics2
                        = HsqlDbDataHandler.getSpaceInstancesRAMReadOperationCountsMetrics();
                Map<String, ServiceUtilizationAlertsWrapper> spaceInstancesRamUtilizationBytesInfoFromHsqlDb =
                        HsqlDbDataHandler.getSpaceInstancesRamUtilizationBytesInfoFromHsqlDb();

                // Per-type read counts from the last seven seconds, fetched once for all spaces.
                Map<String, Map<String, Map<Integer, Long>>> spaceDataTypesReadCounts = retrieveAllSpacesDataTypeReadCountMetrics();
                Map<String, Map<String, Map<Integer, Long>>> spaceTotalDataTypesReadCounts = retrieveAllSpacesDataTypeReadCountMetrics2();

                if (responseData != null) {

                    for (SpaceUtilization spaceUtilization : responseData) {
                        String spaceName = spaceUtilization.getName();
                        String serviceName = spaceUtilization.getServiceName();

                        // Recomputed each tick from the database for memoryxtend services.
                        Double cacheHitPercent = getCacheHitPercent(serviceName);

                        //Update Read Metrics handling
                        Map<String, List<SpaceInstanceReadOperationsCountWrapper>> readOperationCountsMetrics
                                = spaceInstancesReadOperationCountsMetrics.get(spaceName);
                        Map<String, List<SpaceInstanceReadOperationsCountWrapper>> readOperationCountsMetrics2
                                = spaceInstancesReadOperationCountsMetrics2.get(spaceName);

                        Integer newNumberOfPartition =
                                (Integer) JavaScalaUtil.getOrNull(spaceUtilization.getTopology().getPartitions());
                        Integer numberOfInstances =
                                (Integer) JavaScalaUtil.getOrNull(spaceUtilization.getTopology().getInstances());

                        // Same delta rules as in the connection replay: last minus first per
                        // partition, limited to the known partitions.
                        Map<String, Long> readCountsDelta =
                            handleReadOperationsCountMetricsFromDb(newNumberOfPartition, numberOfInstances, readOperationCountsMetrics);
                        Map<String, Long> totalReadCountsDelta =
                                handleReadOperationsCountMetricsFromDb(newNumberOfPartition, numberOfInstances, readOperationCountsMetrics2);

                        ServiceUtilizationAlertsWrapper instancesRamUtilizationInBytes =
                                spaceInstancesRamUtilizationBytesInfoFromHsqlDb.get(serviceName);

                        // Stays null unless both the RAM bytes for the service and the read rows
                        // for the space exist, as in the replay path.
                        Map<String, Number> stringNumberMap = null;
                        if (instancesRamUtilizationInBytes != null && readOperationCountsMetrics != null) {
                            stringNumberMap =
                            getPrimaryInstancesOnlyRamUtilization(newNumberOfPartition,
                                                                  instancesRamUtilizationInBytes.getInstancesAvgUtilization(),
                                                                  readOperationCountsMetrics.values());
                        }

                        // Instances are passed as null; changed spaces get the cached instances
                        // copied in below.
                        ExtendedSpaceWrapper extendedSpaceWrapper =
                                new ExtendedSpaceWrapper(spaceUtilization, null, readCountsDelta, totalReadCountsDelta,
                                                         stringNumberMap, cacheHitPercent,
                                        spaceDataTypesReadCounts.get(spaceName), spaceTotalDataTypesReadCounts.get(spaceName));

                        ExtendedSpaceWrapper foundSpaceWrapper = spacesMap.get(spaceName);
                        if (foundSpaceWrapper == null) {
                            newSpaces.put(spaceName, extendedSpaceWrapper);
                        } else {
                            spacesForRemove.remove(spaceName);

                            // Only spaces that differ by isSpacesEqual reach the per-kind checks;
                            // each check then compares a narrower field to decide which partial
                            // messages to send.
                            boolean spacesEqual = this.isSpacesEqual(foundSpaceWrapper, extendedSpaceWrapper);

                            if (!spacesEqual) {
                                // The old instances are copied into the new wrapper so
                                // retrieveSpaceInstancesAndSendEvents compares against the known
                                // set.
                                extendedSpaceWrapper.addInstances(foundSpaceWrapper.getInstances());
                                updatedSpaces.add(extendedSpaceWrapper);

                                Integer currNumberOfPartition =
                                        (Integer) JavaScalaUtil.getOrNull(foundSpaceWrapper.getSpaceUtlization().getTopology().getPartitions());
                                // Partition and disk size changes are reported only when both the
                                // old and the new value are known, and only for spaces
                                // isSpacesEqual already found different.
                                if (currNumberOfPartition != null && newNumberOfPartition != null &&
                                                !currNumberOfPartition.equals(newNumberOfPartition)) {
                                    changedPartition.put(spaceName, newNumberOfPartition);
                                }
                                Long currDiskSize =
                                        (Long) JavaScalaUtil.getOrNull(foundSpaceWrapper.getSpaceUtlization().getDiskSize());
                                Long newDiskSize =
                                        (Long) JavaScalaUtil.getOrNull(spaceUtilization.getDiskSize());
                                if (currDiskSize != null && newDiskSize != null &&
                                        !currDiskSize.equals(newDiskSize)) {
                                    changedDiskSize.put(spaceName, newDiskSize);
                                }

                                String currServiceName = foundSpaceWrapper.getSpaceUtlization().getServiceName();
                                String extandedServiceName = extendedSpaceWrapper.getSpaceUtlization().getServiceName();
                                // currServiceName must not be null, since equals is called on it.
                                if (!currServiceName.equals(extandedServiceName)) {
                                    changedName.put(spaceName, extandedServiceName);
                                }

                                // Stored even when empty; sendSpaceObjectsTypesUpdatedMessage then
                                // sends nothing for that space.
                                Map<String, SpaceTypeStatistics> changedSpaceTypes = compareAndReturnChangedDataTypes(spaceName,
                                                                       extendedSpaceWrapper.getSpaceUtlization(), foundSpaceWrapper.getSpaceUtlization());
                                updatedSpaceObjectTypesMetadataMap.put(spaceName, changedSpaceTypes);

                                //Check changes in Data Type Read Count
                                Map<String, SpaceTypeStatistics> changedDataTypesReadCount =
                                        compareAndReturnChangedDataTypeReadCounts(extendedSpaceWrapper.getDataTypesReadCounts(),
                                                                      foundSpaceWrapper.getDataTypesReadCounts(),
                                                                      extendedSpaceWrapper.getTotalDataTypesReadCounts());
                                // Only non-empty results are kept, unlike the object type map
                                // above.
                                if (!changedDataTypesReadCount.isEmpty()) {
                                    updatedDataTypeReadCountMap.put(spaceName, changedDataTypesReadCount);
                                }

                                // A cache hit change is reported only when the new value is
                                // non-null; a value that turns null sends nothing.
                                if ((!JSpaceUtilities.isObjectEquals(foundSpaceWrapper.getCacheHitPercent(), extendedSpaceWrapper.getCacheHitPercent()))
                                        && extendedSpaceWrapper.getCacheHitPercent() != null) {
                                    updatedCacheHitPercentMap.put(spaceName, extendedSpaceWrapper.getCacheHitPercent());
                                }

                                // Max heap is compared for every changed space, and the new value
                                // is sent when it differs.
                                if (!JSpaceUtilities.isObjectEquals(extendedSpaceWrapper.getSpaceUtlization().getSpaceMaxHeapInBytes(),
                                                                    foundSpaceWrapper.getSpaceUtlization().getSpaceMaxHeapInBytes())) {
                                    totalMaxHeapInBytesMap.put(spaceName, extendedSpaceWrapper.getSpaceUtlization().getSpaceMaxHeapInBytes());
                                }

                                //Read Metrics Delta Update
                                Map<String, Long> changedReadMetricsDelta =
                                        compareAndReturnChangedDataTypes(extendedSpaceWrapper.getReadCountsDelta(),
                                                                      foundSpaceWrapper.getReadCountsDelta());
                                // compareAndReturnChangedDataTypes returns null when the deltas
                                // are equal, so only changed delta maps are kept.
                                if (changedReadMetricsDelta != null) {
                                    updatedSpaceReadMetricsDeltasMap.put(spaceName, changedReadMetricsDelta);
                                }

                                Map<String, Long> changedReadRAMMetricsDelta =
                                        compareAndReturnChangedDataTypes(extendedSpaceWrapper.getTotalReadCountsDelta(),
                                                                         foundSpaceWrapper.getTotalReadCountsDelta());
                                if (changedReadRAMMetricsDelta != null) {
                                    updatedSpaceRAMReadMetricsDeltasMap.put(spaceName, changedReadRAMMetricsDelta);
                                }

                                // The primary RAM map is sent for every changed space that has
                                // one, whether or not the map itself changed.
                                if (extendedSpaceWrapper.getRamUtilization() != null) {
                                    instancesRamUtilizationMap.put(spaceName, extendedSpaceWrapper.getRamUtilization());
                                }

                            } else if (spacesMap.containsKey(spaceName)) {
                                ExtendedSpaceWrapper wrapper = spacesMap.get(spaceName);
                            }
                        }
                    }

                    //add new spaces to spaces map
                    spacesMap.putAll(newSpaces);

                    //remove non-existing spaces from spaces map
                    for (String removedSpaceName : spacesForRemove.keySet()) {
                        // Removed spaces leave the cache here; their space-removed events are
                        // built from the old wrappers in sendAllSpaceEventsToSession.
                        spacesMap.remove(removedSpaceName);
                    }

                    //update spaces map with updated spaces
                    for (ExtendedSpaceWrapper extendedSpaceWrapper : updatedSpaces) {
                        spacesMap.put(extendedSpaceWrapper.getSpaceUtlization().getName(), extendedSpaceWrapper);
                    }

                    //send event
                    Collection<WebSocketSessionWrapper> sessionWrappers = sessions.values();
                    // Every session gets the same change maps; none of them is modified after this
                    // loop.
                    for (WebSocketSessionWrapper wrapper : sessionWrappers) {
                        sendAllSpaceEventsToSession(wrapper.getSession(), spacesForRemove, newSpaces, changedPartition,
                                                    changedDiskSize, changedName, updatedSpaceObjectTypesMetadataMap,
                                                    updatedDataTypeReadCountMap, updatedSpaceReadMetricsDeltasMap,
                                                    updatedSpaceRAMReadMetricsDeltasMap,
                                                    instancesRamUtilizationMap, updatedCacheHitPercentMap, totalMaxHeapInBytesMap);
                    }
                    //retrieve space instances and send their events
                    retrieveSpaceInstancesAndSendEvents();
                }
            } catch (Throwable e) {
                if (_logger.isErrorEnabled()) {
                    _logger.error("Failed to retrieve services and to send event due to " + e.toString(), e);
                }
            }
        };
        // Kept in scheduledExecutorServices so destroy can stop it.
        ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        scheduledExecutorServices.add(scheduledExecutorService);
        scheduledExecutorService.scheduleAtFixedRate(
                spacesFetchTask, 3, 3, TimeUnit.SECONDS);
    }

    /**
     * Queues one task on the shared pool that sends one session the tick's space events in a fixed
     * order. Removed and added come first, then partition count, disk size, service name, object
     * types, type read counts, read deltas, RAM read deltas, primary RAM, cache hit and max heap.
     * A failure while building a full message in sendSpaceMessage ends the rest of that batch for
     * the session.
     */
    private void sendAllSpaceEventsToSession( WebSocketSession session,
                                              Map<String, ExtendedSpaceWrapper> spacesForRemove,
                                              Map<String, ExtendedSpaceWrapper> newSpaces,
                                              Map<String, Integer> changedPartitions,
                                              Map<String, Long> changedDiskSize,
                                              Map<String, String> changedName,
                                              Map<String, Map<String, SpaceTypeStatistics>> updatedSpaceObjectTypesMetadataMap,
                                              Map<String, Map<String, SpaceTypeStatistics>> updatedDataTypeReadCountMap,
                                              Map<String, Map<String, Long>> updatedSpaceReadMetricsDeltasMap,
                                              Map<String, Map<String, Long>> updatedSpaceRAMReadMetricsDeltasMap,
                                              Map<String, Map<String, Number>> instancesRamUtilizationMap,
                                              Map<String, Double> updatedCacheHitPercentMap,
                                              Map<String, Long> totalMaxHeapInBytesMap)
    {

        // create task and send all events for this session asynchronously
        Runnable sendEventsTask = () -> {

            // send space-removed events
            for( ExtendedSpaceWrapper removedSpace : spacesForRemove.values() ) {
                // Removal messages carry only the space name, so the content of the cached wrapper
                // does not matter here.
                sendSpaceMessage("space-removed", removedSpace, session);
            }

            // send space-added events
            for( ExtendedSpaceWrapper newSpace : newSpaces.values() ) {
                // New spaces get full messages, each with a heap report call and per-type REST
                // calls.
                sendSpaceMessage("space-added", newSpace, session);
            }

            // send changed number of partitions events
            for( Map.Entry<String, Integer> entry : changedPartitions.entrySet() ) {
                String spaceName = entry.getKey();
                sendNumberOfPartitionMessage(spaceName, entry.getValue(), session);
            }

            // send changed disk size events
            for( Map.Entry<String, Long> entry : changedDiskSize.entrySet() ) {
                String spaceName = entry.getKey();
                diskSizeUpdatedMessage(spaceName, entry.getValue(), session);
            }

            // send new name events
            for( Map.Entry<String, String> entry : changedName.entrySet() ) {
                String spaceName = entry.getKey();
                sendNewServiceNameMessage(spaceName, entry.getValue(), session);
            }

            // send space objects types updated events
            // this code iterate over updatedSpaceObjectTypesMetadataMap - each entry
            // represents all changed space type for a specific space.
            for( Map.Entry<String, Map<String, SpaceTypeStatistics>> entry : updatedSpaceObjectTypesMetadataMap.entrySet() ) {
                String spaceName = entry.getKey();
                Map<String, SpaceTypeStatistics> changedSpaceTypes = entry.getValue();
                sendSpaceObjectsTypesUpdatedMessage(spaceName, changedSpaceTypes, session);
            }

            // send data type count read updated events
            // this code iterate over updatedDataTypeReadCountMap - each entry
            // represents all changed data_type count read metrics for a specific space.
            for( Map.Entry<String, Map<String, SpaceTypeStatistics>> entry : updatedDataTypeReadCountMap.entrySet() ) {
                String spaceName = entry.getKey();
                Map<String, SpaceTypeStatistics> changedDataTypeReadCount = entry.getValue();
                sendDataTypeReadCountUpdatedMessage(spaceName, changedDataTypeReadCount, session);
            }

            // send space read deltas events
            for( Map.Entry<String, Map<String, Long>> entry : updatedSpaceReadMetricsDeltasMap.entrySet() ) {
                String spaceName = entry.getKey();
                Map<String, Long> readDeltasMetrics = entry.getValue();
                sendSpaceReadDeltasUpdatedMessage(spaceName, readDeltasMetrics, session);
            }

            // send space RAM read deltas events
            for( Map.Entry<String, Map<String, Long>> entry : updatedSpaceRAMReadMetricsDeltasMap.entrySet() ) {
                String spaceName = entry.getKey();
                Map<String, Long> readDeltasMetrics = entry.getValue();
                sendSpaceRAMReadDeltasUpdatedMessage(spaceName, readDeltasMetrics, session);
            }

            // send space instances used RAM changes on primary instances metrics
            for( Map.Entry<String, Map<String, Number>> entry : instancesRamUtilizationMap.entrySet() ) {
                String spaceName = entry.getKey();
                Map<String, Number> instancesRam = entry.getValue();
                sendSpaceInstancesUsedRamUpdatedMessage(spaceName, instancesRam, session);
            }

            // send cache hit percent updates.
            for( Map.Entry<String, Double> entry : updatedCacheHitPercentMap.entrySet() ) {
                String spaceName = entry.getKey();
                Double cacheHitPercent = entry.getValue();
                sendSpaceCacheHitPercentUpdatedMessage(spaceName, cacheHitPercent, session);
            }

            // send total max heap updates.
            for( Map.Entry<String, Long> entry : totalMaxHeapInBytesMap.entrySet() ) {
                String spaceName = entry.getKey();
                Long totalMaxHeapInBytes = entry.getValue();
                sendSpaceTotalMaxHeapUpdatedMessage(spaceName, totalMaxHeapInBytes, session);
            }

        };

        // Submitted without waiting, so the next tick may start before this batch has gone out.
        ExecutorService threadPool = OpsManagerScheduledThreadPool.getThreadPool();
        threadPool.submit(sendEventsTask);


    }

    /**
     * Maps each partition id to the RAM use of that partition's primary: the last read row's
     * instance is taken as primary, and its value is looked up. Example: partition "1" whose last
     * row names instance X, with X at 500, gives "1" to 500. Partitions without rows, without a
     * RAM value, or above the partition count are left out; a null count leaves the map empty.
     */
    private Map<String, Number> getPrimaryInstancesOnlyRamUtilization(Integer numberOfPartitions,
                                                                      Map<String, Number> instancesAvgUtilization,
                                                                      Collection<List<SpaceInstanceReadOperationsCountWrapper>> readCounts)
    {
        Map<String, Number> retVal = new HashMap<>();

        for( List<SpaceInstanceReadOperationsCountWrapper> spaceInstanceReadOperationsCountWrappersList : readCounts ) {
            if( !spaceInstanceReadOperationsCountWrappersList.isEmpty() ) {
                // get the last instance as it should represent the primary
                SpaceInstanceReadOperationsCountWrapper lastSpaceInstanceReadOperationsCountWrapper = spaceInstanceReadOperationsCountWrappersList.get(spaceInstanceReadOperationsCountWrappersList.size() - 1) ;
                String puInstanceId = lastSpaceInstanceReadOperationsCountWrapper.getPuInstanceId();
                if( instancesAvgUtilization.containsKey(puInstanceId) ) {
                    // put primary instance only. also check that the partition value is in range
                    String partitionId = lastSpaceInstanceReadOperationsCountWrapper.getPartitionId();
                    // The check short-circuits, so parseInt runs only when a partition count is
                    // known.
                    if( numberOfPartitions == null || Integer.parseInt(partitionId) > numberOfPartitions ) {
                        // ignore it
                    }
                    else {
                        retVal.put(partitionId, instancesAvgUtilization.get(puInstanceId));
                    }
                }
            }
        }

        return retVal;
    }

    /**
     * Picks the entries for the given instance ids from the utilization map; an id absent from
     * that map is stored with a null value.
     */
    private Map<String, Number> getInstanceRamUtilizationForPrimaryInstancesOnly(Map<String, Number> instancesAvgUtilization,
                                                                                 Set<String> primarySpaceInstancesIds) {
        Map<String, Number> retValue = new HashMap<>();

        Collection<Number> values = instancesAvgUtilization.values();
        for( String primarySpaceInstanceId : primarySpaceInstancesIds ) {
            retValue.put(primarySpaceInstanceId, instancesAvgUtilization.get(primarySpaceInstanceId));
        }

        return retValue;
    }

    /**
     * Returns statistics, keyed by type name, for types that are new or changed between two
     * snapshots of one space. A new type gets full statistics with metadata and REST properties. A
     * known type is reported with counts and per-partition rows when its entries or notify
     * templates changed, or when its number of per-partition rows changed. Types present only in
     * the old snapshot are not reported.
     */
    private Map<String, SpaceTypeStatistics> compareAndReturnChangedDataTypes(String spaceName, SpaceUtilization newSpaceUtilization, SpaceUtilization currentSpaceUtilization ) {

        Map<String, SpaceTypeStatistics> retMap = new HashMap<>();

        ExtendedSpaceTypesStatistics newSpaceTypesStatistics = newSpaceUtilization.getObjectTypes();

        // The Scala map of type statistics is viewed as a Java map, and the loop follows that
        // map's iteration.
        Map<String, ExtendedSpaceTypeStatistics> stringExtendedSpaceTypeStatisticsMap = JavaConversions.mapAsJavaMap(newSpaceTypesStatistics);
        Set<Map.Entry<String, ExtendedSpaceTypeStatistics>> newDataTypeEntries = stringExtendedSpaceTypeStatisticsMap.entrySet();
        for( Map.Entry<String, ExtendedSpaceTypeStatistics> entry : newDataTypeEntries ) {
            String newTypeName = entry.getKey();
            ExtendedSpaceTypeStatistics newTypeStatistics = entry.getValue();

            ExtendedSpaceTypesStatistics currentSpaceTypesStatistics = currentSpaceUtilization.getObjectTypes();
            ExtendedSpaceTypeStatistics currentSpaceTypeStatistics = JavaScalaUtil.getOrNull(currentSpaceTypesStatistics.get(newTypeName));

            ExtendedSpaceTypesStatistics currSpaceTypesStatistics = currentSpaceUtilization.getObjectTypes();
            Map<String, ExtendedSpaceTypeStatistics> currstringExtendedSpaceTypeStatisticsMap = JavaConversions.mapAsJavaMap(currSpaceTypesStatistics);

            DataTypeCountPerPartitions dataTypeCountPerPartitions = stringExtendedSpaceTypeStatisticsMap.get(newTypeName) != null ? stringExtendedSpaceTypeStatisticsMap.get(newTypeName).getDataTypeCountsPerPartitions() : null;
            DataTypeCountPerPartitions dataTypeCountPerPartitions2 = currstringExtendedSpaceTypeStatisticsMap.get(newTypeName) != null ? currstringExtendedSpaceTypeStatisticsMap.get(newTypeName).getDataTypeCountsPerPartitions() : null;


            // A type absent from the current snapshot counts as new.
            if( currentSpaceTypeStatistics == null ) {
                // new type - create a Space changed event with all its statistics

                ObjectTypeMetadata newObjectTypeMetadata = JavaScalaUtil.getOrNull(newSpaceUtilization.getObjectTypesMetadata().get(newTypeName));
                ExtendedSpaceTypesStatistics objectTypes = newSpaceUtilization.getObjectTypes();
                ExtendedSpaceTypeStatistics extendedSpaceTypeStatistics = JavaScalaUtil.getOrNull(objectTypes.get(newTypeName));

                // One REST call per new type.
                ObjectTypesProperties spaceTypeProperties = internalApiDelegator.getSpaceTypePropertiesFromRest(spaceName, newTypeName);

                String id = newObjectTypeMetadata != null ? newObjectTypeMetadata.getId() : null;
                String routing = newObjectTypeMetadata != null ? newObjectTypeMetadata.getRouting() : null;
                List<IndexAndTypes> indexes = newObjectTypeMetadata != null ? JavaConversions.seqAsJavaList(JavaScalaUtil.getOrNull(newObjectTypeMetadata.getIndexes())) : null;
                boolean isBroadcast = newObjectTypeMetadata != null && newObjectTypeMetadata.getBroadcast();


                Integer numberOfPartitions = (Integer) JavaScalaUtil.getOrNull(newSpaceUtilization.getTopology().getPartitions());

                Integer numberOfInstances = (Integer) JavaScalaUtil.getOrNull(newSpaceUtilization.getTopology().getInstances());

                int newEntriesCount = 0;

                // Broadcast types divide the entries by the partition count, and other types use
                // the entries as they are. Without a partition count, a single-instance space uses
                // the entries as they are; otherwise the count is 0. Example: a broadcast type
                // with 12 entries over 3 partitions gives 4.
                if( newTypeStatistics != null && numberOfPartitions != null && numberOfPartitions != 0 ){
                    newEntriesCount = isBroadcast ? newTypeStatistics.getEntries() / numberOfPartitions : newTypeStatistics.getEntries();
                }
                else if(numberOfInstances != null && numberOfInstances == 1) {
                    newEntriesCount = newTypeStatistics.getEntries();
                }

                // Read counts are left null here; they travel in the separate read count messages.
                retMap.put( newTypeName, new SpaceTypeStatistics(
                        newEntriesCount,
                        newTypeStatistics.getTieredEntries(),
                        newTypeStatistics.getNotifyTemplates(),
                        id,
                        routing,
                        indexes,
                        spaceTypeProperties,
                        extendedSpaceTypeStatistics != null ? extendedSpaceTypeStatistics.getDataTypeCountsPerPartitions() : null,
                        null,
                        null,
                        isBroadcast) );
            }
            else {
                // entries or notify templates changed - report the type
                if ( (newTypeStatistics.getEntries() != currentSpaceTypeStatistics.getEntries() ||
                        newTypeStatistics.getNotifyTemplates() != currentSpaceTypeStatistics.getNotifyTemplates())  && dataTypeCountPerPartitions != null ){


                    // Entries or notify templates changed and per-partition rows exist, so the
                    // entry count is worked out with the same rules as for a new type.
                    Integer numberOfPartitions = (Integer) JavaScalaUtil.getOrNull(newSpaceUtilization.getTopology().getPartitions());
                    Integer numberOfInstances = (Integer) JavaScalaUtil.getOrNull(newSpaceUtilization.getTopology().getInstances());

                    ObjectTypeMetadata newObjectTypeMetadata = JavaScalaUtil.getOrNull(newSpaceUtilization.getObjectTypesMetadata().get(newTypeName));
                    boolean isBroadcast = newObjectTypeMetadata != null && newObjectTypeMetadata.getBroadcast();

                    int newEntriesCount = 0;
                    if( numberOfPartitions != null && numberOfPartitions != 0 ){
                        newEntriesCount = isBroadcast ? newTypeStatistics.getEntries() / numberOfPartitions : newTypeStatistics.getEntries();
                    }
                    else if(numberOfInstances != null && numberOfInstances == 1) {
                        newEntriesCount = newTypeStatistics.getEntries();
                    }

                    // drop counts of partitions beyond the current number of partitions
                    if( numberOfPartitions != null ) {
                        // removeIf changes the list that getDataTypeCountsPerPartitions returned
                        // from the new snapshot's statistics. Example: with 2 partitions, a row
                        // for partition 3 is removed.
                        dataTypeCountPerPartitions.removeIf(d -> d.getPartitionId() > numberOfPartitions);
                    }

                     // This shorter constructor sends counts and per-partition rows without
                     // metadata or properties.
                     retMap.put(newTypeName, new SpaceTypeStatistics(
                            newEntriesCount,
                            newTypeStatistics.getTieredEntries(),
                            newTypeStatistics.getNotifyTemplates(),

                            dataTypeCountPerPartitions));
                    }
                else {
                    // report the type when the number of per-partition counts changed
                    if (dataTypeCountPerPartitions != null && dataTypeCountPerPartitions2 != null && dataTypeCountPerPartitions.size() != dataTypeCountPerPartitions2.size() ){

                        // Counts are unchanged but the number of per-partition rows differs
                        // between the snapshots, so the type is sent again with its current rows.
                        // Here the rows are not filtered by partition count.
                        Integer numberOfPartitions = (Integer) JavaScalaUtil.getOrNull(newSpaceUtilization.getTopology().getPartitions());
                        ObjectTypeMetadata newObjectTypeMetadata = JavaScalaUtil.getOrNull(newSpaceUtilization.getObjectTypesMetadata().get(newTypeName));
                        Integer numberOfInstances = (Integer) JavaScalaUtil.getOrNull(newSpaceUtilization.getTopology().getInstances());

                        boolean isBroadcast = newObjectTypeMetadata != null && newObjectTypeMetadata.getBroadcast();

                        int newEntriesCount = 0;
                        if( numberOfPartitions != null && numberOfPartitions != 0 ){
                            newEntriesCount = isBroadcast ? newTypeStatistics.getEntries() / numberOfPartitions : newTypeStatistics.getEntries();
                        }
                        else if(numberOfInstances != null && numberOfInstances == 1) {
                            newEntriesCount = newTypeStatistics.getEntries();
                        }

                        retMap.put( newTypeName, new SpaceTypeStatistics(
                                newEntriesCount,
                                newTypeStatistics.getTieredEntries(),
                                newTypeStatistics.getNotifyTemplates(),

                                dataTypeCountPerPartitions));

                    }
                }
            }

        }

        return retMap;
    }

    /**
     * Compares per-type read counts of the new and cached snapshots and returns the types whose
     * counts differ. Each returned type carries its read counts and its RAM read counts from the
     * third map. A null new map gives an empty result, and types present only in the cached map
     * are not reported.
     */
    private Map<String, SpaceTypeStatistics> compareAndReturnChangedDataTypeReadCounts( Map<String, Map<Integer, Long>> newSpaceDataTypeReadCounts,
                                                                                        Map<String, Map<Integer, Long>> currentSpaceDataTypeReadCounts,
                                                                                        Map<String, Map<Integer, Long>> newSpaceRAMDataTypeReadCounts) {

        Map<String, SpaceTypeStatistics> retMap = new HashMap<>();

        if( newSpaceDataTypeReadCounts != null) {

            Set<Map.Entry<String, Map<Integer, Long>>> entries = newSpaceDataTypeReadCounts.entrySet();
            for( Map.Entry<String, Map<Integer, Long>> entry : entries ) {
                String dataTypeName = entry.getKey();
                Map<Integer, Long> typeReadCounts = entry.getValue();

                // The RAM map is dereferenced whenever the new read count map is non-null, so
                // callers must then pass a non-null RAM map.
                Map<Integer, Long> integerLongMap = newSpaceRAMDataTypeReadCounts.get(dataTypeName);

                // Equality covers the whole per-type map, so one changed entry resends all of that
                // type's counts; a null cached map makes every type count as changed.
                if (!JSpaceUtilities.isObjectEquals(typeReadCounts, currentSpaceDataTypeReadCounts == null ? null : currentSpaceDataTypeReadCounts.get(dataTypeName) )) {

                    retMap.put(dataTypeName, new SpaceTypeStatistics(typeReadCounts, integerLongMap));

                }
            }
        }

        return retMap;
    }

    /**
     * Returns the new delta map when it differs from the cached one, otherwise null. The new map
     * must not be null; handleReadOperationsCountMetricsFromDb always returns a map.
     */
    private Map<String, Long> compareAndReturnChangedDataTypes(Map<String, Long> newReadMetricsDeltas,
                                                               Map<String, Long> currentReadMetricsDeltas) {

        return !newReadMetricsDeltas.equals(currentReadMetricsDeltas) ? newReadMetricsDeltas : null;

    }

    /**
     * Compares every cached service's instances with a fresh REST list and sends the result to all
     * sessions. A first pass marks all known instances as removal candidates keyed by
     * ExtendedProcessingUnitWrapper.createKey. The second pass moves each instance REST still
     * returns into the new or updated map, then applies and sends the three sets per service.
     * Every surviving instance is sent as updated on every tick.
     */
    private void retrieveServiceInstancesAndSendEvents() {

        try {
            // find service instances that were added, updated or removed
            Map<String, Map<String, ProcessingUnitInstanceUtilization>> newServiceInstances = new HashMap<>();
            Map<String, Map<String, ProcessingUnitInstanceUtilization>> updatedServiceInstances = new HashMap<>();
            Map<String, Map<String, ProcessingUnitInstanceUtilization>> serviceInstancesForRemove = new HashMap<>();

            // initialize all service maps
            for ( ExtendedProcessingUnitWrapper serviceWrapper : servicesMap.values() ) {

                Map<String, ProcessingUnitInstanceUtilization> instancesForRemove = new HashMap<>();

                String serviceName = serviceWrapper.getProcessingUnit().getName();

                // Maps are prepared for all services before any fetch, so the lookups by service
                // name in the second pass find a map.
                serviceInstancesForRemove.put(serviceName, instancesForRemove);
                // preparing new instances and instances for remove

                newServiceInstances.put(serviceName, new HashMap<>());
                updatedServiceInstances.put(serviceName, new HashMap<>());


                Collection<ProcessingUnitInstanceUtilization> instancesCollection = serviceWrapper.getInstancesCollection();

                // every known instance is a removal candidate until it is found again
                for( ProcessingUnitInstanceUtilization puInstance : instancesCollection ) {
                    instancesForRemove.put(ExtendedProcessingUnitWrapper.createKey(puInstance), puInstance);
                }
            }

            Collection<ExtendedProcessingUnitWrapper> serviceWrappers = servicesMap.values();

            // for each service retrieve all its instances
            for ( ExtendedProcessingUnitWrapper serviceWrapper : serviceWrappers) {

                String serviceName = serviceWrapper.getProcessingUnit().getName();

                try {
                    // One REST call per service per tick. A null response leaves every known
                    // instance of that service a removal candidate, so all of them are removed and
                    // reported as removed.
                    List<ProcessingUnitInstanceUtilization> serviceInstancesUtilizationFromRest = internalApiDelegator.getServiceInstancesUtilizationFromRest(serviceName);
                    if( serviceInstancesUtilizationFromRest != null ) {

                        for( ProcessingUnitInstanceUtilization instanceUtilization : serviceInstancesUtilizationFromRest ) {

                            String serviceInstanceId = ExtendedProcessingUnitWrapper.createKey(instanceUtilization);

                            // Membership is checked on the wrapper, which for a service changed
                            // this tick holds the instances copied from its cached wrapper.
                            if( !serviceWrapper.containsServiceInstance(serviceInstanceId) ) {
                                // new instance
                                newServiceInstances.get(serviceName).put(serviceInstanceId, instanceUtilization);
                            }
                            else {

                                // known instance - keep it and mark it as updated
                                serviceInstancesForRemove.get(serviceName).remove(serviceInstanceId);
                                // Known instances are always treated as updated; no fields are
                                // compared.
                                updatedServiceInstances.get(serviceName).put(serviceInstanceId, instanceUtilization);
                            }
                        }
                    }

                    // update service wrapper with instances and send new instances events.
                    updateServiceWrapperWithInstancesAndSendInstancesMessage(serviceWrapper, newServiceInstances,
                            updatedServiceInstances, serviceInstancesForRemove );
                }
                catch (Throwable e) {
                    // A failure for one service is logged, and the remaining services are still
                    // processed.
                    if( _logger.isErrorEnabled()) {
                        _logger.error("Failed to retrieve service instances due " + e.toString(), e);
                    }
                }
            }


        }
        catch (Throwable e) {
            if( _logger.isErrorEnabled()) {
                _logger.error("Failed to retrieve service instances and to send event due " + e.toString(), e);
            }
        }


    }

	/*
	Total used ram in % and ram available, stored per timestamp
	 * Pairs the used RAM percentage with the heap maximum for one timestamp, so both come from the
	 * same sample.
	 * Holds one timestamp's result from the RAM calculation: the used-RAM percentage and the heap
	 * maximum.
	 */
	private class RamMemoryUtilization {
		/**
		 * Ratio of summed used bytes to summed available bytes, not multiplied by 100.
		 */
		final Double usedRamPerc;
		/**
		 * Holds the summed available RAM computed by calculateServicesUsedRamPercentage.
		 */
		final Long memoryHeapMax;

		RamMemoryUtilization(Double usedRamPerc, Long memoryHeapMax) {
			this.usedRamPerc = usedRamPerc;
			this.memoryHeapMax = memoryHeapMax;
		}
	}

	/**
	 * Space counterpart of the instance diff, keyed by ExtendedSpaceWrapper.createKey. It only
	 * updates the cached wrappers and sends no messages.
	 */
	private void retrieveSpaceInstancesAndSendEvents() {
		try {
			Map<String, Map<String, SpaceInstanceUI>> newSpaceInstances = new HashMap<>();
			Map<String, Map<String, SpaceInstanceUI>> updatedSpaceInstances = new HashMap<>();
			Map<String, Map<String, SpaceInstanceUI>> spaceInstancesForRemove = new HashMap<>();
			// First pass: every cached space's instances become removal candidates.
			for (ExtendedSpaceWrapper spaceWrapper : spacesMap.values()) {
				Map<String, SpaceInstanceUI> instancesForRemove = new HashMap<>();
				String spaceName = spaceWrapper.getSpaceUtlization().getName();
				spaceInstancesForRemove.put(spaceName, instancesForRemove);
				newSpaceInstances.put(spaceName, new HashMap<>());
				updatedSpaceInstances.put(spaceName, new HashMap<>());
				for (SpaceInstanceUI spaceInstance : spaceWrapper.getInstancesCollection()) {
					instancesForRemove.put(ExtendedSpaceWrapper.createKey(spaceInstance), spaceInstance);
				}
			}

			Collection<ExtendedSpaceWrapper> spaceWrappers = spacesMap.values();
			for (ExtendedSpaceWrapper spaceWrapper : spaceWrappers) {
				String spaceName = spaceWrapper.getSpaceUtlization().getName();

				try {
					// One REST call per space per tick. A null result leaves all known instances
					// as candidates, and they are then removed.
					List<SpaceInstanceUI> spaceInstancesFromRest = internalApiDelegator.getSpaceInstancesUtilizationFromRest(spaceName);
					if (spaceInstancesFromRest != null) {
						for (SpaceInstanceUI spaceInstance : spaceInstancesFromRest) {
							String spaceInstanceId = ExtendedSpaceWrapper.createKey(spaceInstance);
							// A key the wrapper does not know is new; a known key stops being a
							// removal candidate and is recorded as updated.
							if (!spaceWrapper.containsSpaceInstance(spaceInstanceId)) {
								newSpaceInstances.get(spaceName).put(spaceInstanceId, spaceInstance);
							} else {
								spaceInstancesForRemove.get(spaceName).remove(spaceInstanceId);
								updatedSpaceInstances.get(spaceName).put(spaceInstanceId, spaceInstance);
							}
						}
					}

					// Applies the additions, removals and updates for this space to its wrapper.
					updateSpaceWrapperWithInstances(spaceWrapper, newSpaceInstances, updatedSpaceInstances, spaceInstancesForRemove);
				} catch (Throwable e) {
					if (_logger.isErrorEnabled()) {
						_logger.error("Failed to retrieve space instances due to " + e.toString(), e);
					}
				}
			}
		} catch (Throwable e) {
			if (_logger.isErrorEnabled()) {
				_logger.error("Failed to retrieve service instances and to send event due to " + e.toString(), e);
			}
		}
	}

	/**
	 * Applies one service's new, removed and updated instances to its wrapper, then broadcasts
	 * service-instances-removed, -added and -updated in that order to every session. Each send is
	 * skipped when its set is empty.
	 */
	private void updateServiceWrapperWithInstancesAndSendInstancesMessage(ExtendedProcessingUnitWrapper serviceWrapper, Map<String, Map<String, ProcessingUnitInstanceUtilization>> newServiceInstances, Map<String, Map<String, ProcessingUnitInstanceUtilization>> updatedServiceInstances, Map<String, Map<String, ProcessingUnitInstanceUtilization>> serviceInstancesForRemove) {

		String serviceName = serviceWrapper.getProcessingUnit().getName();
		String serviceType = serviceWrapper.getProcessingUnit().getProcessingUnitType();

		Map<String, ProcessingUnitInstanceUtilization> totalNewServiceInstances = newServiceInstances.get(serviceName);
		// When the service has no removal map, the empty-list fallback keeps removeInstances and
		// the removed message below working.
		Collection<String> totalRemovedServiceInstancesId = serviceInstancesForRemove.get(serviceName) != null ? serviceInstancesForRemove.get(serviceName).keySet() : Collections.emptyList();
		Collection<ProcessingUnitInstanceUtilization> totalRemovedServiceInstances = serviceInstancesForRemove.get(serviceName) != null ? serviceInstancesForRemove.get(serviceName).values() : Collections.emptyList();
		Map<String, ProcessingUnitInstanceUtilization> totalUpdatedServiceInstances = updatedServiceInstances.get(serviceName);

		// The wrapper is updated before any message goes out.
		serviceWrapper.addInstances(totalNewServiceInstances);
		serviceWrapper.removeInstances(totalRemovedServiceInstancesId);
		serviceWrapper.updateInstances(totalUpdatedServiceInstances);

		sendServiceInstancesMessage("service-instances-removed", serviceName, serviceType, totalRemovedServiceInstances);
		sendServiceInstancesMessage("service-instances-added", serviceName, serviceType, totalNewServiceInstances.values());
		sendServiceInstancesMessage("service-instances-updated", serviceName, serviceType, totalUpdatedServiceInstances.values());
	}

	private void updateSpaceWrapperWithInstances(ExtendedSpaceWrapper spaceWrapper, Map<String, Map<String, SpaceInstanceUI>> newSpaceInstances, Map<String, Map<String, SpaceInstanceUI>> updatedSpaceInstances, Map<String, Map<String, SpaceInstanceUI>> spaceInstancesForRemove) {
		String spaceName = spaceWrapper.getSpaceUtlization().getName();

		Map<String, SpaceInstanceUI> totalNewSpaceInstances = newSpaceInstances.get(spaceName);
		Collection<String> totalRemovedSpaceInstancesId = spaceInstancesForRemove.get(spaceName) != null ? spaceInstancesForRemove.get(spaceName).keySet() : Collections.emptyList();
		Map<String, SpaceInstanceUI> totalUpdatedSpaceInstances = updatedSpaceInstances.get(spaceName);

		spaceWrapper.addInstances(totalNewSpaceInstances);
		spaceWrapper.removeInstances(totalRemovedSpaceInstancesId);
		spaceWrapper.updateInstances(totalUpdatedSpaceInstances);
	}

	/**
	 * Broadcasts one instances message to every registered session. Each session gets its own
	 * build, so the limit lookups and pid parsing run once per session.
	 */
	private void sendServiceInstancesMessage(String messageId, String serviceName, String serviceType, Collection<ProcessingUnitInstanceUtilization> instances) {
		Collection<WebSocketSessionWrapper> sessionWrappers = sessions.values();
		for (WebSocketSessionWrapper wrapper : sessionWrappers) {
			WebSocketSession session = wrapper.getSession();
			sendServiceInstancesMessage(messageId, serviceName, serviceType, instances, session);
		}
	}

	/**
	 * Counts instances whose value is at or above the limit fraction. Example: values 0.9 and 0.5
	 * with a limit of 0.8 give 1. A null wrapper gives 0, and a limit of 0, which getLimitFraction
	 * returns when no limit is set, counts every instance.
	 */
	private int getUtilizationSeverityCounts(ServiceUtilizationAlertsWrapper serviceUtilizationAlertsWrapper, double limitFraction, boolean log) {
		int resultCount = 0;
		if (serviceUtilizationAlertsWrapper != null) {
			Map<String, Number> instancesCpuUsagePerc = serviceUtilizationAlertsWrapper.getInstancesAvgUtilization();//instaneIdCpuUsage pairs
			Set<Map.Entry<String, Number>> entries = instancesCpuUsagePerc.entrySet();
			for (Map.Entry<String, Number> entry : entries) {
				String instanceId = entry.getKey();
				// Each value must be a Double; a null value would fail when unboxed for the
				// comparison.
				Double usedPerc = (Double) entry.getValue();
				if (_logger.isTraceEnabled()) {
					_logger.trace("before checking for " + limitFraction * 100 + "% , puName:" + serviceUtilizationAlertsWrapper.getPuName() + ", instance:" + instanceId + ", usedPerc:" + usedPerc);
				}
				if (usedPerc >= limitFraction) {
					resultCount++;
				}
			}
		}
		return resultCount;
	}

	/**
	 * Schedules the metrics poll, first after 5 seconds and then every 5 seconds. Each tick sends
	 * new all-services throughput, then per-service throughput, CPU/RAM, memoryxtend off-heap and
	 * host utilization, then all-services CPU/RAM. The steps share one try, so an exception in one
	 * skips the rest of that tick.
	 */
	private void retrieveNewMetricsAndSendEventPeriodically() {
		Runnable metricsFetchTask = () -> {
			if (_logger.isTraceEnabled()) {
				_logger.trace("Task invoked");
			}

			try {

				// getMinSpaceOperationsTpTimestamp is null when there are no sessions, which makes
				// the call return at once.
				retrieveNewAllServicesSpaceOperationsThroughputStatisticsAndLatency(getMinSpaceOperationsTpTimestamp());
				// This step and the next three iterate servicesMap directly, so they throw until
				// the map has been built; the catch below then ends the tick.
				retrieveNewAllServicesSpaceOperationsThroughputStatisticsAndLatencyPerService();

				retrieveNewAllServicesMetricsPerService();
				retrieveNewAllServicesBlobStoreOffHeapMetricsPerService();
				retrieveNewAllServicesHostUtilizationInfoPerService();

				// Returns the earlier of the last CPU and last RAM timestamps read, or null when
				// there were none.
				Long minAllServicesCpuAndRamTimestamp = retrieveNewAllServicesMetrics(getMinAllServicesCpuAndRamTimestamp());
				if (minAllServicesCpuAndRamTimestamp != null) {
					Collection<WebSocketSessionWrapper> values = sessions.values();
					for (WebSocketSessionWrapper webSocketSessionWrapper : values) {
						// Timestamps only move forward: a session already past this point keeps
						// its own value.
						if (minAllServicesCpuAndRamTimestamp > webSocketSessionWrapper.getLatestRetrievedMetricTimestamp()) {
							if (_logger.isTraceEnabled()) {
								_logger.trace("set new timestamp:" + new Date(minAllServicesCpuAndRamTimestamp) + " to session:" + webSocketSessionWrapper.getSession().getId());
							}
							webSocketSessionWrapper.setLatestRetrievedMetricTimestamp(minAllServicesCpuAndRamTimestamp);
							webSocketSessionWrapper.setLatestAllServicesCpuAndRamTimestamp(minAllServicesCpuAndRamTimestamp);
						}
					}
				}
			} catch (Throwable t) {
				if (_logger.isErrorEnabled()) {
					_logger.error("Failed to retrieve new metrics and to send event due " + t.toString(), t);
				}
			}
		};

		ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		scheduledExecutorServices.add(scheduledExecutorService);

		// First run after 5 seconds, then every 5; the replay on connect has already seeded each
		// session's timestamps.
		scheduledExecutorService.scheduleAtFixedRate(metricsFetchTask, 5, 5, TimeUnit.SECONDS);
	}

	/**
	 * Schedules the requests poll, first after one second and then every second. A single REST
	 * call per tick is shared by all sessions, and each session receives the list only when its
	 * copy differs.
	 */
	private void retrieveRequestsAndSendEventPeriodically() {
		Runnable RequestsTask = () -> {
			if (_logger.isTraceEnabled()) {
				_logger.trace("Task invoked");
			}
			try {
				List<Request> responseData = requestApiDelegator.requestsGet(null);
				Collection<WebSocketSessionWrapper> sessionWrappers = sessions.values();
				for (WebSocketSessionWrapper wrapper : sessionWrappers) {
					retrieveNewRequestsAndSendEvent(responseData, wrapper);
				}
			} catch (Throwable t) {
				if (_logger.isErrorEnabled()) {
					_logger.error("Failed to retrieve new requests and to send event due " + t.toString(), t);
				}
			}
		};
		ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		scheduledExecutorServices.add(scheduledExecutorService);
		scheduledExecutorService.scheduleAtFixedRate(RequestsTask, 1, 1, TimeUnit.SECONDS);
	}

	/**
	 * Sends new all-services CPU/RAM points to each session and returns the timestamp to continue
	 * from. Rows since fromTimestamp are read once. A point goes to a session only when it is
	 * newer than that session's latest retrieved timestamp and has CPU, RAM bytes and RAM percent.
	 * Session timestamps are not changed here; the caller advances them.
	 */
	private Long retrieveNewAllServicesMetrics(Long fromTimestamp) {
		// Null means there are no sessions, so nothing is queried.
		if (fromTimestamp == null) return null;

		Map<Long, Number> latestCpuMetricsFromHsqlDb = HsqlDbDataHandler.getAllServicesCpuMetricsFromHsqlDb(fromTimestamp);
		Map<Long, Number> latestUsedRamInBytesMetricsFromHsqlDb = HsqlDbDataHandler.getAllServicesRamSumBytesMetricsFromHsqlDb(fromTimestamp);
		Map<Long, Map<String, Number>> latestRamBytesMetricsFromHsqlDb = HsqlDbDataHandler.getAllServicesRamBytesMetricsFromHsqlDb(fromTimestamp);
		Map<Long, Map<String, Number>> latestRamPercentMetricsFromHsqlDb = HsqlDbDataHandler.getAllServicesRamPercentageMetricsFromHsqlDb(fromTimestamp);

		if (_logger.isDebugEnabled()) {
			_logger.debug("--current statistics-- from "	+ new Date(fromTimestamp));
		}

		// RAM percent per timestamp is derived from the per-instance bytes and percentages rather
		// than read directly.
		Map<Long, RamMemoryUtilization> ramUtilization = calculateServicesUsedRamPercentage(latestRamBytesMetricsFromHsqlDb, latestRamPercentMetricsFromHsqlDb);
		Set<Long> timestampKeys;
		// Iterates whichever map has more timestamps, so a timestamp present only in the other map
		// is never visited; on a tie the RAM bytes map is used.
		if (latestCpuMetricsFromHsqlDb.size() > latestUsedRamInBytesMetricsFromHsqlDb.size()) {
			timestampKeys = latestCpuMetricsFromHsqlDb.keySet();
		} else {
			timestampKeys = latestUsedRamInBytesMetricsFromHsqlDb.keySet();
		}

		Collection<WebSocketSessionWrapper> sessionWrappers = sessions.values();
		if (_logger.isDebugEnabled()) {
			_logger.debug("sessions count=" + sessions.size());
			_logger.debug("Cpu metrics count=" + latestCpuMetricsFromHsqlDb.size());
			_logger.debug("Used Ram metrics count=" + latestUsedRamInBytesMetricsFromHsqlDb.size());
		}

		// Computed before the loop, and returned even when no session received anything.
		Long minMetricsTimestamp = getLastMetricMinTimestamp(latestCpuMetricsFromHsqlDb, latestUsedRamInBytesMetricsFromHsqlDb);

		for (WebSocketSessionWrapper wrapper : sessionWrappers) {
			if (_logger.isTraceEnabled()) {
				_logger.trace("Within for, session id=" + wrapper.getSession().getId() + ", latestTimestamp:" + new Date(wrapper.getLatestRetrievedMetricTimestamp()));
			}
			long latestRetrievedMetricTimestamp = wrapper.getLatestRetrievedMetricTimestamp();
			WebSocketSession session = wrapper.getSession();

			if (!timestampKeys.isEmpty()) {
				for (Long metricTimestamp : timestampKeys) {
					// Compared with the generic latest-retrieved timestamp, not with the CPU/RAM
					// timestamp that chose fromTimestamp.
					boolean sendMessage = metricTimestamp > latestRetrievedMetricTimestamp;
					if (_logger.isTraceEnabled()) {
						_logger.trace("METRIC, Is latest greater than received:" + sendMessage + ", timestamp=" + new Date(metricTimestamp) + ", latestRetrievedMetricTimestamp=" + new Date(latestRetrievedMetricTimestamp));
					}
					Double cpuUsagePercent = (Double) latestCpuMetricsFromHsqlDb.get(metricTimestamp);
					Long ramUsageBytes = (Long) latestUsedRamInBytesMetricsFromHsqlDb.get(metricTimestamp);
					Double ramUsagePercent  = null;
					if (ramUtilization.get(metricTimestamp) != null) {
						ramUsagePercent = ramUtilization.get(metricTimestamp).usedRamPerc;
					}

					// A timestamp lacking any of the three values is skipped for this session.
					if (cpuUsagePercent != null && ramUsageBytes != null && ramUsagePercent != null) {
						ServicesStatisticsUsageMessage servicesStatisticsUsageMessage = new ServicesStatisticsUsageMessage(metricTimestamp, cpuUsagePercent, ramUsagePercent, ramUsageBytes);
						if (sendMessage) {
							try {
								sendMessage(new Message("services-stats", servicesStatisticsUsageMessage), session);
							} catch (Throwable e) {
								if (_logger.isErrorEnabled()) {
									_logger.error("Exception thrown while sending all services metrics message due to " + e.toString(), e);
								}
							}
						}
					}
				}
			}
		}

		// Example: a last CPU row at 10000 and a last RAM row at 9000 give 9000, so the next query
		// starts where both series had data.
		return minMetricsTimestamp;
	}

	/**
	 * For each service, reads from the oldest CPU/RAM timestamp any session holds for it and sends
	 * the newer points. Tiered storage is checked by REST on every tick to decide whether disk
	 * size is read.
	 */
	private void retrieveNewAllServicesMetricsPerService() {
		Set<String> serviceNames = servicesMap.keySet();
		for (String serviceName : serviceNames) {
			// One REST call per service per tick.
			boolean serviceTieredStorage = internalApiDelegator.isServiceTieredStorage(serviceName);
			Long fromTimestamp = getCpuAndRamTimestampsPerService(serviceName);
			retrieveNewMetricsPerServiceAndSendMessage(fromTimestamp, serviceName, serviceTieredStorage);
		}
	}

	/**
	 * Off-heap metrics are polled only for stateful services labelled memoryxtend.
	 */
	private void retrieveNewAllServicesBlobStoreOffHeapMetricsPerService() {
		Collection<ExtendedProcessingUnitWrapper> wrappers = servicesMap.values();
		for (ExtendedProcessingUnitWrapper serviceWrapper : wrappers) {
			ExtendedProcessingUnit processingUnit = serviceWrapper.getProcessingUnit();
			if ("stateful".equals(processingUnit.getProcessingUnitType()) && "memoryxtend".equals(JavaScalaUtil.getOrNull(processingUnit.getProcessingUnitLabel()))) {
				String serviceName = processingUnit.getName();
				Long fromTimestamp = getBlobstoreOffheapTimestampsPerService(serviceName);
				retrieveNewBlobStoreOffheapMetricsPerServiceAndSendMessage(fromTimestamp, serviceName);
			}
		}
	}


	/**
	 * The window starts 7000 ms before now, 5000 plus 2000. Example: at 100000 ms the query starts
	 * at 93000.
	 */
	private Map<String, Map<String, Map<Integer, Long>>> retrieveAllSpacesDataTypeReadCountMetrics() {
		long fromTime = System.currentTimeMillis() -5000 -2000;
		Map<String, Map<String, Map<Integer, Long>>> dataTypeReadCountMetrics = HsqlDbDataHandler.getDataTypeReadCountFromHsqlDbPerService(fromTime);
		return dataTypeReadCountMetrics;
	}

	/**
	 * Same window as the previous method, but for the RAM read counts.
	 */
	private Map<String, Map<String, Map<Integer, Long>>> retrieveAllSpacesDataTypeReadCountMetrics2() {
		long fromTime = System.currentTimeMillis() -5000 -2000;
		Map<String, Map<String, Map<Integer, Long>>> dataTypeReadCountMetrics = HsqlDbDataHandler.getRAMDataTypeReadCountFromHsqlDbPerService(fromTime);
		return dataTypeReadCountMetrics;
	}

	/**
	 * Sends the new session one service-hosts-utilization message per cached service; a null
	 * servicesMap sends nothing.
	 */
	private void retrieveExistingServicesHostUtilizationInfoPerService(WebSocketSession session) {
		if (servicesMap == null) {
			return;
		}
		// One REST call per cached service.
		Map<String, ServiceHostsUtilization> serviceHostsUtilizationEvents = retrieveHostUtilizationInfoPerService();
		Collection<ServiceHostsUtilization> values = serviceHostsUtilizationEvents.values();
		for (ServiceHostsUtilization serviceHostUtilizationEvent : values) {
			try {
				sendMessage(new Message("service-hosts-utilization", serviceHostUtilizationEvent), session);
			} catch (Throwable t) {
				if (_logger.isErrorEnabled()) {
					_logger.error("Exception thrown while sending existing hosts utilization message due to " + t.toString(), t);
				}
			}

		}
	}

	/**
	 * Host utilization has no timestamp tracking: each tick fetches it once and sends every
	 * service's message to every session.
	 */
	private void retrieveNewAllServicesHostUtilizationInfoPerService() {
		Map<String, ServiceHostsUtilization> serviceHostsUtilizationEvents = retrieveHostUtilizationInfoPerService();
		Collection<ServiceHostsUtilization> values = serviceHostsUtilizationEvents.values();
		for (WebSocketSessionWrapper wrapper : sessions.values()) {
			for (ServiceHostsUtilization serviceHostUtilizationEvent : values) {
				try {
					sendMessage(new Message("service-hosts-utilization", serviceHostUtilizationEvent), wrapper.getSession());
				} catch (Throwable t) {
					if (_logger.isErrorEnabled()) {
						_logger.error("Exception thrown while sending new all services hosts utilization message due to " + t.toString(), t);
					}
				}
			}
		}
	}

    /**
     * Sends one service's CPU/RAM points that are newer than each session's own per-service
     * timestamp, then records the last one sent on that session. Rows since fromTimestamp are read
     * once for all sessions. RAM percent and summed available RAM come from
     * calculateServicesUsedRamPercentage, and disk size is read only for tiered services,
     * defaulting to 0.
     */
    private void retrieveNewMetricsPerServiceAndSendMessage(Long fromTimestamp, String serviceName, Boolean serviceTieredStorage) {
        if (fromTimestamp == null) {
            return;
        }
        //get cpu usage per timestamp
        Map<Long,Number> latestCpuMetricsFromHsqlDb = HsqlDbDataHandler.getCpuMetricsFromHsqlDbByService(fromTimestamp, serviceName);

        //get used memory in bytes per timestamp
        Map<Long,Number> latestUsedRamInBytesMetricsFromHsqlDb = HsqlDbDataHandler.getRamSumBytesMetricsFromHsqlDbByService(fromTimestamp, serviceName);

        // Stays null for services that are not tiered; the loop reads it only when
        // serviceTieredStorage is true.
        Map<Long,Number> disk = null;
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

        for(WebSocketSessionWrapper wrapper : sessions.values()) {
            // Null when this session has never had data for the service, which lets every point
            // through.
            Long latestRetrievedMetricTimestamp = wrapper.getLatestCpuAndRamTimestampsPerService(serviceName);
            WebSocketSession session = wrapper.getSession();

            if (!timestampKeys.isEmpty()) {
                Long lastTimestamp = null;
                for (Long metricTimestamp : timestampKeys) {
                    //latestRetrievedMetricTimestamp might be null when first time we're retrieving metrics data for the service
                    boolean sendMessage = ((latestRetrievedMetricTimestamp == null) || (metricTimestamp > latestRetrievedMetricTimestamp));
                    if (sendMessage) {

                        // Set for every point newer than the session's timestamp, even one skipped
                        // below for lacking values, so that point is not tried again. Example: a
                        // session at 1000 with keys 1000, 2000 and 3000 gets 2000 and 3000, and
                        // the last of those visited is stored.
                        lastTimestamp = metricTimestamp;
                        Double cpuUsagePercent = (Double) latestCpuMetricsFromHsqlDb.get(metricTimestamp);
                        Long ramUsageBytes = (Long) latestUsedRamInBytesMetricsFromHsqlDb.get(metricTimestamp);
                        Long diskValue;
                        if(serviceTieredStorage) {
                            // A tiered service with no disk row at this timestamp sends 0.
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

                        // memoryHeapMax here is the summed available RAM from
                        // calculateServicesUsedRamPercentage.
                        if (cpuUsagePercent != null && ramUsageBytes != null && ramUsagePercent != null && memoryHeapMax != null && diskValue != null) {
                            // each message is for one point in time -- timestamp
                            ServiceStatisticsUsageMessage servicesStatisticsUsageMessage = new ServiceStatisticsUsageMessage(serviceName, metricTimestamp, cpuUsagePercent, ramUsagePercent, ramUsageBytes, memoryHeapMax, diskValue);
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
                    wrapper.setLatestCpuAndRamTimestampsPerService(serviceName, lastTimestamp);
                }
            }
        }
    }

    /**
     * Off-heap counterpart of the per-service CPU/RAM poll. It sends used percent and used bytes
     * points newer than each session's per-service off-heap timestamp, and records the last one
     * visited for that session.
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
                        lastTimestamp = metricTimestamp;
                        Double percent = (Double) latestBlobStoreOffheapUsedPercentFromHsqlDb.get(metricTimestamp);
                        Long bytes = (Long) latestBlobStoreOffheapUsedBytesFromHsqlDb.get(metricTimestamp);

                        // Both values must exist for a point to be sent; the timestamp still
                        // counts as handled when one is absent.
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

    private void retrieveNewDataTypeReadCountMetricsPerServiceAndSendMessage(String serviceName) {
        //nothing for now which needs to be calculated frequently
        for(WebSocketSessionWrapper wrapper : sessions.values()) {
            wrapper.getSession();
        }
    }

    /**
     * For each cached service, reads from the oldest per-service throughput timestamp any session
     * holds. The service's first space, or null, selects which notify registration count is
     * fetched, and tiered storage is checked per service with a REST call.
     */
    private void retrieveNewAllServicesSpaceOperationsThroughputStatisticsAndLatencyPerService() {
        servicesMap.forEach((serviceName, value) -> {
            Long fromTimestamp = getMinSpaceOperationsTpTimestampPerService(serviceName);
            // Takes the first element of getSpaces in its iteration order, so a service with
            // several spaces reports notify counts for that one space only.
            String space = value.getProcessingUnit().getSpaces().isEmpty() ? null : value.getProcessingUnit().getSpaces().iterator().next();
            boolean serviceTieredStorage = internalApiDelegator.isServiceTieredStorage(serviceName);
            retrieveNewSpaceOperationsThroughputStatisticsAndLatencyPerService(fromTimestamp, serviceName, space, serviceTieredStorage);
        });
    }

    /**
     * Sends new all-services throughput points, one message per timestamp in the write map, to
     * each session whose global throughput timestamp is older. Then every session's timestamp is
     * set to the last message's timestamp.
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

        // With the tiered flag false and the tiered maps null, the all-services message carries
        // tiered rates of 0.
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
        // The timestamp is set on every registered session, whether or not it was sent anything on
        // this tick.
        if(latestSpaceOperationsTpTimestamp!=null) {
            for (WebSocketSessionWrapper wrapper : sessions.values()) {
                //update the latest sent timestamp
                wrapper.setLatestSpaceOperationTpTimestamp(latestSpaceOperationsTpTimestamp);
            }
        }
    }

    /**
     * Per-service throughput poll. It follows the same flow as the all-services one, with
     * per-service queries, the service's tiered read and write rates, and per-service session
     * timestamps.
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

        // The tiered rate maps stay null for services that are not tiered;
        // createSpaceOperationsThroughputMessages reads them only when serviceTieredStorage is
        // true, and extractDoubleFromMap returns 0 for a null map.
        Map<Long,Number> latestSpaceReadTieredStorageThroughputFromHsqlDb = null;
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
        // Overwrites every session's per-service timestamp with the last message's timestamp.
        if(lastTimestamp!=null) {
            for (WebSocketSessionWrapper webSocketWrapper : sessions.values()) {
                //update the latest sent timestamp of the service
                webSocketWrapper.setLatestSpaceOperationTpTimestampsPerService(serviceName, lastTimestamp);
            }
        }
    }

    /**
     * Builds the throughput messages once, then sends each session those newer than its own
     * timestamp: the global one when serviceName is null, otherwise the per-service one. A null
     * session timestamp lets every message through. Returns the last message's timestamp in list
     * order, or null when there are none.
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
            // serviceName selects which of the session's two timestamp kinds is used.
            Long latestSpaceOperationTpTimestamp = serviceName==null?wrapper.getLatestSpaceOperationTpTimestamp():
                    wrapper.getLatestSpaceOperationTpTimestampsPerService(serviceName);

            if(_logger.isTraceEnabled()) {
                _logger.trace("Within for, session id="+wrapper.getSession().getId()+", latestTimestamp:" +
                        (latestSpaceOperationTpTimestamp==null?"[NULL]":new Date(latestSpaceOperationTpTimestamp)));
            }
            WebSocketSession session = wrapper.getSession();
            for(SpaceStatisticsThroughputOperationsMessage message : spaceOperationsThroughputMessages) {
                // Only strictly newer points are sent, so a point at exactly the stored timestamp
                // is not resent.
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
        // The last message follows the write map's iteration order, so it carries the newest
        // timestamp only if that map iterates in ascending order.
        return !spaceOperationsThroughputMessages.isEmpty() ?
                Long.valueOf(spaceOperationsThroughputMessages.get(spaceOperationsThroughputMessages.size() - 1).getTimestamp()) : null;
    }

	// sums used and available ram of all host/pid keys per timestamp
	private Map<Long, RamMemoryUtilization> calculateServicesUsedRamPercentage(Map<Long, Map<String, Number>> ramBytesMetricsFromHsqlDb,
																			   Map<Long, Map<String, Number>> ramPercentMetricsFromHsqlDb) {
		RamMemoryUtilization ramMemoryUtilization;
		Map<Long, RamMemoryUtilization> retValue = new HashMap<>(); // timestamp to ram utilization

		// Only the bytes map's timestamps are visited, and one without a percent map is skipped,
		// so the result may hold fewer timestamps than either input.
		Set<Long> keys = ramBytesMetricsFromHsqlDb.keySet();
		if (_logger.isTraceEnabled()) {
			_logger.trace("ramBytesMetricsFromHsqlDb=" + Arrays.toString(ramBytesMetricsFromHsqlDb.entrySet().toArray(new Map.Entry[0])) +
					", ramPercentMetricsFromHsqlDb=" + Arrays.toString(ramPercentMetricsFromHsqlDb.entrySet().toArray(new Map.Entry[0])));
		}

		for (Long timestamp : keys) {
			Map<String, Number> bytesInternalMap = ramBytesMetricsFromHsqlDb.get(timestamp);
			Map<String, Number> percentInternalMap = ramPercentMetricsFromHsqlDb.get(timestamp);
			if (percentInternalMap == null || bytesInternalMap == null) {
				if (_logger.isDebugEnabled()) {
					_logger.debug(" calculateServicesUsedRamPercentage, metric was not found for date=" + new Date(timestamp) +
							"ramBytesMetricsFromHsqlDb=" + Arrays.toString(ramBytesMetricsFromHsqlDb.entrySet().toArray(new Map.Entry[0])) +
							", ramPercentMetricsFromHsqlDb=" + Arrays.toString(ramPercentMetricsFromHsqlDb.entrySet().toArray(new Map.Entry[0])));
				}
				continue;
			}
			if (_logger.isDebugEnabled()) {
				_logger.debug("Timestamp=" + timestamp + ", date=" + new Date(timestamp) + ", bytesInternalMap.size=" + bytesInternalMap.size());
			}
			Set<String> internalHostPidKeys = bytesInternalMap.keySet();
			long allServicesTotalRamAvailable = 0;
			long allServicesTotalUsedRam = 0;
			// for specific timestamp
			for (String hostPidKey : internalHostPidKeys) {
				Long usedBytes = (Long) bytesInternalMap.get(hostPidKey);
				Double usedPerc = (Double) percentInternalMap.get(hostPidKey);
				// A host/pid key without a byte or percent value is left out of both totals.
				if (null == usedBytes || null == usedPerc) {
					continue;
				}
				// The quotient is taken as that key's available RAM. Example: 200 bytes at 0.5
				// give 400, and 300 bytes at 0.25 give 1200. Together that is 500 used out of 1600
				// available, a ratio of 0.3125.
				final double ramAvailable = usedBytes / usedPerc;
				// Compound += on a long converts the double sum back to long, dropping the
				// fraction after each addition.
				allServicesTotalRamAvailable += ramAvailable;
				allServicesTotalUsedRam += usedBytes;
				if (_logger.isTraceEnabled()) {
					_logger.trace("hostPidKey=" + hostPidKey + "usedBytes:" + usedBytes + ", usedPerc=" + usedPerc + ", ramAvailable=" + ramAvailable);
				}
			}
			// A ratio, not a percent. If every key was skipped, both totals are 0 and the result
			// is NaN, which is still stored.
			double allServicesTotalUsedRamPercent = (double) allServicesTotalUsedRam / (double) allServicesTotalRamAvailable;

			if (_logger.isDebugEnabled()) {
				_logger.debug("allServicesTotalUsedRamPercent:" + allServicesTotalUsedRamPercent + ", timestamp=" + timestamp + ", date=" + new Date(timestamp));
			}
			// The summed available RAM goes into the memoryHeapMax slot.
			ramMemoryUtilization = new RamMemoryUtilization(allServicesTotalUsedRamPercent, allServicesTotalRamAvailable);
			retValue.put(timestamp, ramMemoryUtilization);

		}
		if (_logger.isDebugEnabled()) {
			_logger.debug("Before return ram usage in percent map=" + retValue);
		}
		return retValue;
	}

	/**
	 * Returns the earlier of the last CPU key and the last RAM key, each read by copying the map's
	 * keys into a list and taking the final one. With one map empty the other's last key is
	 * returned, and with both empty null.
	 */
	private Long getLastMetricMinTimestamp(Map<Long, Number> latestCpuMetricsFromHsqlDb, Map<Long, Number> latestUsedRamInBytesMetricsFromHsqlDb) {
		Long cpuLast = null;
		Long ramLast = null;
		if (!latestCpuMetricsFromHsqlDb.isEmpty()) {
			cpuLast = new ArrayList<>(latestCpuMetricsFromHsqlDb.keySet()).get(latestCpuMetricsFromHsqlDb.size() - 1);
		}
		if (!latestUsedRamInBytesMetricsFromHsqlDb.isEmpty()) {
			ramLast = new ArrayList<>(latestUsedRamInBytesMetricsFromHsqlDb.keySet()).get(latestUsedRamInBytesMetricsFromHsqlDb.size() - 1);
		}
		if (cpuLast == null && ramLast == null) {
			return null;
		}
		if (cpuLast == null) {
			return ramLast;
		}
		if (ramLast == null) {
			return cpuLast;
		}
		// Example: CPU ending at 5000 and RAM at 4000 give 4000, so the next query still covers
		// the RAM rows after 4000.
		return Math.min(cpuLast, ramLast);
	}

	/**
	 * Where the all-services throughput query starts. It is null with no sessions, the earliest
	 * non-null session timestamp otherwise, or the default history window when no session has one.
	 * The minimum lets the session furthest behind catch up, while the others filter points by
	 * their own timestamps.
	 */
	private static Long getMinSpaceOperationsTpTimestamp() {
		if (sessions.isEmpty()) {
			return null;
		}
		final Collection<WebSocketSessionWrapper> values = sessions.values();
		List<Long> timestamps = new LinkedList<>();
		for (WebSocketSessionWrapper wrapper : values) {
			Long timestamp = wrapper.getLatestSpaceOperationTpTimestamp();
			if (timestamp != null) {
				timestamps.add(timestamp);
			}
		}
		return timestamps.isEmpty() ? getDefaultFromTimestamp() : Collections.min(timestamps);
	}

	/**
	 * Same rule as above, over the all-services CPU/RAM timestamps.
	 */
	private static Long getMinAllServicesCpuAndRamTimestamp() {
		if (sessions.isEmpty()) {
			return null;
		}
		final Collection<WebSocketSessionWrapper> values = sessions.values();
		List<Long> timestamps = new LinkedList<>();
		for (WebSocketSessionWrapper wrapper : values) {
			Long timestamp = wrapper.getLatestAllServicesCpuAndRamTimestamp();
			if (timestamp != null) {
				timestamps.add(timestamp);
			}
		}
		return timestamps.isEmpty() ? getDefaultFromTimestamp() : Collections.min(timestamps);
	}

	/**
	 * Same rule, over each session's per-service throughput timestamp for the named service.
	 */
	private static Long getMinSpaceOperationsTpTimestampPerService(String serviceName) {
		if (sessions.isEmpty()) {
			return null;
		}
		final Collection<WebSocketSessionWrapper> values = sessions.values();
		List<Long> timestamps = new LinkedList<>();
		for (WebSocketSessionWrapper wrapper : values) {
			Long timestamp = wrapper.getLatestSpaceOperationTpTimestampsPerService(serviceName);
			if (timestamp != null) {
				timestamps.add(timestamp);
			}
		}
		return timestamps.isEmpty() ? getDefaultFromTimestamp() : Collections.min(timestamps);
	}

	/**
	 * Same rule, over the per-service off-heap timestamps.
	 */
	private static Long getBlobstoreOffheapTimestampsPerService(String serviceName) {
		if (sessions.isEmpty()) {
			return null;
		}
		final Collection<WebSocketSessionWrapper> values = sessions.values();
		List<Long> timestamps = new LinkedList<>();
		for (WebSocketSessionWrapper wrapper : values) {
			Long timestamp = wrapper.getLatestBlobStoreOffheapTimestampsPerService(serviceName);
			if (timestamp != null) {
				timestamps.add(timestamp);
			}
		}
		return timestamps.isEmpty() ? getDefaultFromTimestamp() : Collections.min(timestamps);
	}

	/**
	 * Same rule, over the per-service CPU/RAM timestamps.
	 */
	private static Long getCpuAndRamTimestampsPerService(String serviceName) {
		if (sessions.isEmpty()) {
			return null;
		}
		final Collection<WebSocketSessionWrapper> values = sessions.values();
		List<Long> timestamps = new LinkedList<>();
		for (WebSocketSessionWrapper wrapper : values) {
			Long timestamp = wrapper.getLatestCpuAndRamTimestampsPerService(serviceName);
			if (timestamp != null) {
				timestamps.add(timestamp);
			}
		}
		return timestamps.isEmpty() ? getDefaultFromTimestamp() : Collections.min(timestamps);
	}

	/**
	 * Now minus HsqlDbDataHandler.HISTORY_TIME_FRAME. It starts every history replay and is the
	 * poll start when no session has a timestamp.
	 */
	private static long getDefaultFromTimestamp() {
		return System.currentTimeMillis() - HsqlDbDataHandler.HISTORY_TIME_FRAME;
	}

	/**
	 * Replays all-services throughput history from the default window to one session as a single
	 * history message, sent even when empty. It returns the last message's timestamp, or null; any
	 * failure is logged and also returns null.
	 */
	private Long retrieveExistingAllServicesSpaceOperationsThroughputAndLatency(WebSocketSession session) {
		try {
			long fromTime = getDefaultFromTimestamp();
			Map<Long, Number> latestSpaceWriteThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceWriteOperationThroughput(fromTime);
			Map<Long, Number> latestSpaceReadThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceReadOperationThroughput(fromTime);
			Map<Long, Number> latestSpaceReadMultipleThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceReadMultipleOperationThroughput(fromTime);
			Map<Long, Number> latestSpaceTakeThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceTakeOperationThroughput(fromTime);
			Map<Long, Number> latestSpaceTakeMultipleThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceTakeMultipleOperationThroughput(fromTime);
			Map<Long, Number> latestSpaceExecuteThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceExecuteOperationThroughput(fromTime);
			Map<Long, Number> latestSpaceChangeThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceChangeOperationThroughput(fromTime);
			Map<Long, Number> latestSpaceUpdateThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceUpdateOperationThroughput(fromTime);
			Map<Long, Number> latestSpaceNotifyAckThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceNotifyAckOperationThroughput(fromTime);
			Map<Long, Number> latestSpaceNotifySentThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceNotifySentOperationThroughput(fromTime);

			// The notify sent map is also passed for the two tiered parameters; with
			// serviceTieredStorage false they are not read, and the tiered rates are 0.
			final List<SpaceStatisticsThroughputOperationsMessage> existingSpaceStatisticsThroughputOperationsMessageList = createSpaceOperationsThroughputMessages(
					null, null, false, latestSpaceWriteThroughputFromHsqlDb, latestSpaceReadThroughputFromHsqlDb,
					latestSpaceReadMultipleThroughputFromHsqlDb, latestSpaceTakeThroughputFromHsqlDb, latestSpaceTakeMultipleThroughputFromHsqlDb,
					latestSpaceExecuteThroughputFromHsqlDb, latestSpaceChangeThroughputFromHsqlDb, latestSpaceUpdateThroughputFromHsqlDb,
					latestSpaceNotifyAckThroughputFromHsqlDb, latestSpaceNotifySentThroughputFromHsqlDb, latestSpaceNotifySentThroughputFromHsqlDb,
					latestSpaceNotifySentThroughputFromHsqlDb);

			sendMessage(new Message("space-operations-throughput-history",
					new SpaceStatisticsThroughputOperationsHistoryMessage(existingSpaceStatisticsThroughputOperationsMessageList)), session);
			return !existingSpaceStatisticsThroughputOperationsMessageList.isEmpty() ?
					existingSpaceStatisticsThroughputOperationsMessageList.get(existingSpaceStatisticsThroughputOperationsMessageList.size() - 1).getTimestamp() : null;
		} catch (Throwable t) {
			if (_logger.isErrorEnabled()) {
				_logger.error("Exception thrown while sending all services space operations throughput message due to " + t.toString(), t);
			}
			return null;
		}
	}

	/**
	 * servicesMap is null until assigned; while it is null this sends nothing.
	 */
	private void retrieveExistingAllServicesSpaceOperationsThroughputAndLatencyPerService(WebSocketSession session) {
		if (servicesMap == null) {
			return;
		}
		final Set<Map.Entry<String, ExtendedProcessingUnitWrapper>> entries = servicesMap.entrySet();

		for (Map.Entry<String, ExtendedProcessingUnitWrapper> serviceEntry : entries) {
			try {
				ExtendedProcessingUnit service = serviceEntry.getValue().getProcessingUnit();
				// Throughput history is replayed only for stateful services, while the periodic
				// per-service poll covers every cached service.
				if ("stateful".equals(service.getProcessingUnitType())) {
					final String serviceName = serviceEntry.getKey();
					boolean serviceTieredStorage = internalApiDelegator.isServiceTieredStorage(serviceName);
					Long lastTimestamp = retrieveExistingServiceSpaceOperationsThroughputAndLatencyPerService(session, serviceName, serviceTieredStorage);
					if (lastTimestamp != null) {
						// Every registered session, not only the new one, gets the service's last
						// timestamp.
						for (WebSocketSessionWrapper weSocketSessionWrapper : sessions.values()) {
							weSocketSessionWrapper.setLatestSpaceOperationTpTimestampsPerService(serviceName, lastTimestamp);
						}
					}
				}
			} catch (Throwable t) {
				if (_logger.isErrorEnabled()) {
					_logger.error("Exception thrown while sending space operations throughput and latency message due to " + t.toString(), t);
				}
			}
		}
	}

	/**
	 * Per-service throughput history since the default window, sent as one history message even
	 * when empty. The tiered maps are always queried but read only when serviceTieredStorage is
	 * true. space is passed as null, so each message's notify registration count is fetched across
	 * all spaces.
	 */
	private Long retrieveExistingServiceSpaceOperationsThroughputAndLatencyPerService(WebSocketSession session, String serviceName, boolean serviceTieredStorage) {
		long fromTime = getDefaultFromTimestamp();
		Map<Long, Number> latestSpaceWriteThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceWriteOperationThroughputPerService(fromTime, serviceName);
		Map<Long, Number> latestSpaceReadThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceReadOperationThroughputPerService(fromTime, serviceName);
		Map<Long, Number> latestSpaceReadMultipleThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceReadMultipleOperationThroughputPerService(fromTime, serviceName);
		Map<Long, Number> latestSpaceTakeThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceTakeOperationThroughputPerService(fromTime, serviceName);
		Map<Long, Number> latestSpaceTakeMultipleThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceTakeMultipleOperationThroughputPerService(fromTime, serviceName);
		Map<Long, Number> latestSpaceExecuteThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceExecuteOperationThroughputPerService(fromTime, serviceName);
		Map<Long, Number> latestSpaceChangeThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceChangeOperationThroughputPerService(fromTime, serviceName);
		Map<Long, Number> latestSpaceUpdateThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceUpdateOperationThroughputPerService(fromTime, serviceName);
		Map<Long, Number> latestSpaceNotifyAckThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceNotifyAckOperationThroughputPerService(fromTime, serviceName);
		Map<Long, Number> latestSpaceNotifySentThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceNotifySentOperationThroughputPerService(fromTime, serviceName);

		Map<Long, Number> latestSpaceReadTieredStorageThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceReadTieredStorageOperationThroughputPerService(fromTime, serviceName);
		Map<Long, Number> latestSpaceWriteTieredStorageThroughputFromHsqlDb = HsqlDbDataHandler.getSpaceWriteTieredStorageOperationThroughputPerService(fromTime, serviceName);

		final List<SpaceStatisticsThroughputOperationsMessage> existingSpaceStatisticsThroughputOperationsMessageList = createSpaceOperationsThroughputMessages(
				serviceName, null, serviceTieredStorage, latestSpaceWriteThroughputFromHsqlDb, latestSpaceReadThroughputFromHsqlDb,
				latestSpaceReadMultipleThroughputFromHsqlDb, latestSpaceTakeThroughputFromHsqlDb, latestSpaceTakeMultipleThroughputFromHsqlDb,
				latestSpaceExecuteThroughputFromHsqlDb, latestSpaceChangeThroughputFromHsqlDb, latestSpaceUpdateThroughputFromHsqlDb,
				latestSpaceNotifyAckThroughputFromHsqlDb, latestSpaceNotifySentThroughputFromHsqlDb, latestSpaceReadTieredStorageThroughputFromHsqlDb,
				latestSpaceWriteTieredStorageThroughputFromHsqlDb);
		sendMessage(new Message("service-space-operations-throughput-history",
				new SpaceStatisticsThroughputOperationsHistoryMessage(existingSpaceStatisticsThroughputOperationsMessageList)), session);
		return !existingSpaceStatisticsThroughputOperationsMessageList.isEmpty() ?
				existingSpaceStatisticsThroughputOperationsMessageList.get(existingSpaceStatisticsThroughputOperationsMessageList.size() - 1).getTimestamp() : null;
	}

    /**
     * Returns 0 when the map is null or has no entry for the timestamp; a present value must be a
     * Double.
     */
    private double extractDoubleFromMap(Map<Long, Number> throughputFromHsqlDb, Long metricTimestamp) {
        Double throughputObj = throughputFromHsqlDb==null ? null : (Double) throughputFromHsqlDb.get(metricTimestamp);
        return throughputObj!=null ? throughputObj: 0d;
    }

    /**
     * Replays all-services CPU/RAM history to one session and returns where polling should
     * continue: the earlier of the last CPU and last RAM timestamps, or null without data. The
     * history message goes out whenever any timestamps exist, even if none of them had all three
     * values.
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
        // Iterates the map with more timestamps; on a tie the RAM bytes map is used.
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
     * For each cached service, replays its CPU/RAM history and sets every session's per-service
     * timestamp to the last replayed one; failures are handled per service.
     */
    private void retrieveExistingAllServicesMetricsAndSendEventPerService(WebSocketSession session) {
        if (servicesMap == null) {
            return;
        }
        Set<String> serviceNames = servicesMap.keySet();
        for (String serviceName : serviceNames) {
            // The tiered check sits outside the try, so a failure there ends the loop and goes to
            // the caller.
            boolean serviceTieredStorage = internalApiDelegator.isServiceTieredStorage(serviceName);
            try {
                Long lastTimestamp = retrieveExistingServiceMetricsAndSendEvent(session, serviceName,serviceTieredStorage);
                if(lastTimestamp!=null) {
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
     * Replays off-heap history for stateful memoryxtend services and seeds every session's
     * per-service off-heap timestamp.
     */
    private void retrieveExistingAllServicesBlobStoreMemoryXtendMetricsAndSendEventPerService(WebSocketSession session) {
        if (servicesMap == null) {
            return;
        }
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
     * Fetches host utilization for each cached service and returns a map from service name to
     * message. Null results are skipped, and per-service failures are logged. servicesMap is
     * dereferenced directly.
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
     * Off-heap history for one service. The message goes out only when at least one timestamp had
     * both values, and the return is the last such timestamp or null.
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
            return existingServicesStatisticsList.isEmpty()?null:existingServicesStatisticsList.get(existingServicesStatisticsList.size()-1).getTimestamp();
        }
        return null;
    }

    /**
     * CPU/RAM history for one service, built with the same rules as the per-service poll and sent
     * only when non-empty. Returns the last entry's timestamp, or null.
     */
    private Long retrieveExistingServiceMetricsAndSendEvent(WebSocketSession session, String serviceName, boolean serviceTieredStorage) {
        Map<Long, Number> existingCpuMetricsFromHsqlDb = HsqlDbDataHandler.getExistingCpuMetricsFromHsqlDbPerService(serviceName);
        Map<Long, Number> existingRamSumBytesMetricsFromHsqlDb = HsqlDbDataHandler.getExistingRamSumBytesMetricsFromHsqlDbPerService(serviceName);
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
                // Disk size is read only for tiered services; otherwise, or when no row exists for
                // the timestamp, it is 0.
                if(serviceTieredStorage && disk.get(metricTimestamp)!=null) {
                    diskValue = (Long)disk.get(metricTimestamp);
                }else{
                    diskValue = 0L;
                }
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

            // The returned timestamp follows the iteration order of the chosen key set.
            return existingServicesStatisticsList.isEmpty()?null:existingServicesStatisticsList.get(existingServicesStatisticsList.size()-1).getTimestamp();

        }

        return null;
    }

    /**
     * Builds one throughput message per timestamp in the write map; any other operation without a
     * value at that timestamp counts as 0. Read and take rates add their single and multiple
     * variants, and with a serviceName the per-service subtype is built. Each message costs a
     * notify registration count REST call, for the given space or for all spaces when space is
     * null.
     */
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
            if(serviceTieredStorage) {
                readPerSecondTiered = extractDoubleFromMap(readPerSecondTieredFromHsqlDb, metricTimestamp);
            }
            double writePerSecondTiered = 0D;
            if(serviceTieredStorage) {
                writePerSecondTiered = extractDoubleFromMap(writePerSecondTieredFromHsqlDb, metricTimestamp);
            }

            // Example: read 10 and read-multiple 5 give a read total of 15.
            double readThroughputTotal = readThroughput + readMultipleThroughput;
            double takeThroughputTotal = takeThroughput + takeMultipleThroughput;
            // This REST call runs once per timestamp, not once per call of this method.
            long notifyRegCount = space==null?internalApiDelegator.getNotifyRegCountAllSpaces():internalApiDelegator.getNotifyRegCountForSpaces(space);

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
     * Serializes outside the lock, then under the static lock checks the native Jetty session and
     * queues the text with sendStringByFuture without waiting for delivery. A null message is
     * ignored, and a closed session is skipped without logging.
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
                // The cast assumes Spring's Jetty adapter; a session from another container would
                // throw ClassCastException.
                JettyWebSocketSession jettyWebSocketSession = (JettyWebSocketSession) session;
                Session nativeSession = (Session) jettyWebSocketSession.getNativeSession();
                if (nativeSession.isOpen()) {
                    // The returned future is dropped, so delivery failures are not reported here.
                    nativeSession.getRemote().sendStringByFuture(jsonContent);
                }
            }
        }
    }



    /**
     * Overrides the base handler's method and only logs at warn level; the session stays in the
     * registry until afterConnectionClosed runs.
     */
    public void handleTransportError(WebSocketSession session, Throwable exception) {
        _logger.warn("Transport error thrown: " + exception.toString(), exception);
    }

    /**
     * Overrides the base handler's method. Removing the wrapper also discards the session's
     * per-stream timestamps, and the min-timestamp helpers stop considering it.
     */
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
        if (_logger.isDebugEnabled()) {
            _logger.debug(" afterConnectionClosed, disconnected from " + session.getRemoteAddress() + ", status:" + status + ", session id=" + session.getId());
        }
        sessions.remove(session.getId());
    }
}
