package com.mileren.newwebui.websockets.handlers;
import com.mileren.manager.rest.delegators.InternalApiDelegator;
import com.mileren.manager.rest.delegators.RequestApiDelegator;
import com.mileren.manager.rest.model.ExtendedProcessingUnit;
import com.mileren.manager.rest.model.Request;
import com.mileren.manager.rest.model.SpaceUtilization;
import com.mileren.manager.rest.util.JavaScalaUtil;
import com.mileren.newwebui.HsqlDbDataHandler;
import com.mileren.newwebui.utils.OpsManagerScheduledThreadPool;
import com.mileren.newwebui.websockets.events.spaces.SpaceTypeStatistics;
import com.mileren.newwebui.websockets.handlers.wrappers.ExtendedProcessingUnitWrapper;
import com.mileren.newwebui.websockets.handlers.wrappers.ExtendedSpaceWrapper;
import com.mileren.newwebui.websockets.handlers.wrappers.ServiceUtilizationAlertsWrapper;
import com.mileren.newwebui.websockets.handlers.wrappers.SpaceInstanceReadOperationsCountWrapper;
import com.mileren.newwebui.websockets.handlers.wrappers.WebSocketSessionWrapper;
import com.j_spaces.kernel.JSpaceUtilities;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import javax.annotation.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * Text WebSocket endpoint that polls services and spaces every few seconds and pushes added,
 * updated and removed events to every open session.
 */
public class WebSocketSessionHandler extends  TextWebSocketHandler {

    @Resource
    private InternalApiDelegator internalApiDelegator;
    @Resource
    private RequestApiDelegator requestApiDelegator;

    private static Logger _logger = LoggerFactory.getLogger(WebSocketSessionHandler.class.getName());
    /**
     * Static and concurrent because scheduler threads iterate it while sessions are added and
     * removed, and all handler instances share the same set of sessions.
     */
    private static Map<String, WebSocketSessionWrapper> sessions = new ConcurrentHashMap<>();

    /**
     * Stays null until assigned; while null the periodic services task returns at once on every
     * tick.
     */
    private Map<String, ExtendedProcessingUnitWrapper> servicesMap = null;
    private Map<String, ExtendedSpaceWrapper> spacesMap = null;

    /**
     * Each tick diffs the REST service list against servicesMap, updates the map, and pushes only
     * the differences to each session.
     */
    private void retrieveServicesMetricsAndSendEventPeriodically() {
        Runnable servicesFetchTask = () -> {
            if (_logger.isTraceEnabled()) {
                _logger.trace("Services Task invoked");
            }
            // A null map means tracking has not started, so there is nothing to diff against yet.
            if (servicesMap == null) {
                return;
            }
            try {
                Map<String, ExtendedProcessingUnitWrapper> newServices = new HashMap<>();
                List<ExtendedProcessingUnitWrapper> updatedServices = new ArrayList<>();

                // This starts as a copy of every known service; each service found in the response
                // is removed from it, so what remains afterwards is the set that disappeared.
                Map<String, ExtendedProcessingUnitWrapper> servicesForRemove = new HashMap<>(servicesMap);

                List<ExtendedProcessingUnit> responseData = internalApiDelegator.getServicesFromRest();

                if (responseData != null) {
                    // The HSQL utilization maps are read once per tick and shared by every service
                    // in the loop, not queried per service.
                    Map<String, ServiceUtilizationAlertsWrapper> cpuUtilizationInfoFromHsqlDb = HsqlDbDataHandler.getCpuUtilizationInfoFromHsqlDb();
                    Map<String, ServiceUtilizationAlertsWrapper> ramUtilizationPercentInfoFromHsqlDb = HsqlDbDataHandler.getRamUtilizationPercentInfoFromHsqlDb();
                    Map<String, ServiceUtilizationAlertsWrapper> ramUtilizationBytesInfoFromHsqlDb = HsqlDbDataHandler.getRamUtilizationBytesInfoFromHsqlDb();
                    Map<String, ServiceUtilizationAlertsWrapper> replicationRedologUsedPercentUtilizationInfoFromHsqlDb =
                            HsqlDbDataHandler.getReplicationRedologUsedPercentUtilizationInfoFromHsqlDb();
                    Map<String, ServiceUtilizationAlertsWrapper> replicationRedologSizeUtilizationInfoFromHsqlDb =
                            HsqlDbDataHandler.getReplicationRedologSizeUtilizationInfoFromHsqlDb();

                    for (ExtendedProcessingUnit pu : responseData) {
                        String serviceName = pu.getName();

                        ExtendedProcessingUnitWrapper extendedProcessingUnitWrapper =
                                populateProcessingUnitWithDataFromDb(pu, cpuUtilizationInfoFromHsqlDb,
                                                                     ramUtilizationPercentInfoFromHsqlDb,
                                                                     ramUtilizationBytesInfoFromHsqlDb,
                                                                     replicationRedologUsedPercentUtilizationInfoFromHsqlDb,
                                                                     replicationRedologSizeUtilizationInfoFromHsqlDb, null);

                        // Only a service name that was not already known counts as new; known
                        // services are either updated or kept as they are.
                        ExtendedProcessingUnitWrapper foundProcessingUnitWrapper = servicesMap.get(serviceName);
                        if (foundProcessingUnitWrapper == null) {
                            newServices.put(serviceName, extendedProcessingUnitWrapper);
                        } else {
                            servicesForRemove.remove(serviceName);

                            boolean processingUnitsEqual = isProcessingUnitsEqual(foundProcessingUnitWrapper, extendedProcessingUnitWrapper);

                            if (!processingUnitsEqual) {
                                // The wrapper built from REST data has no instances yet, so the
                                // instances already collected are carried over; otherwise the
                                // update would wipe them from the map.
                                extendedProcessingUnitWrapper.addInstances(foundProcessingUnitWrapper.getInstances());
                                updatedServices.add(extendedProcessingUnitWrapper);
                            } else if (servicesMap.containsKey(serviceName)) {
                                ExtendedProcessingUnitWrapper existingServiceWrapper = servicesMap.get(serviceName);
                                existingServiceWrapper.updateWrappers(existingServiceWrapper);
                            }
                        }

                    }

                    //add new services to services map
                    servicesMap.putAll(newServices);

                    //remove non-existing services from services map
                    for (String removedPuName : servicesForRemove.keySet()) {
                        // A service that vanished while an undeploy request for it is still listed
                        // stays in the map. It therefore lands in servicesForRemove again on later
                        // ticks until that request is gone. Each call is a separate requests
                        // fetch.
                        if (isServiceUndeploying(removedPuName) == null) {
                            servicesMap.remove(removedPuName);
                            // Every session drops the service too, so per-session state matches
                            // the shared map.
                            for (WebSocketSessionWrapper webSocketWrapper : sessions.values()) {
                                webSocketWrapper.removeService(removedPuName);
                            }
                        }
                    }

                    //update services map with updated services
                    for (ExtendedProcessingUnitWrapper extendedProcessingUnitWrapper : updatedServices) {
                        // Updated wrappers replace the old ones only after removals, keyed by the
                        // processing unit name, which is the same key used for lookup.
                        servicesMap.put(extendedProcessingUnitWrapper.getProcessingUnit().getName(), extendedProcessingUnitWrapper);
                    }

                    //send event
                    Collection<WebSocketSessionWrapper> sessionWrappers = sessions.values();

                    if (_logger.isDebugEnabled()) {
                        _logger.trace("sessions count=" + sessions.size());
                        _logger.trace("existing pu count=" + responseData.size());
                    }

                    // The three collections are built fresh on each tick and never changed
                    // afterwards. This lets the asynchronous senders read them while the next tick
                    // builds new ones.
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
        // A single-thread scheduler means runs never overlap. A run that takes longer than 3
        // seconds delays the next one instead of running alongside it. The first run starts after
        // 3 seconds, then one runs every 3 seconds.
        ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        scheduledExecutorService.scheduleAtFixedRate(
                servicesFetchTask, 3, 3, TimeUnit.SECONDS);
    }

    /**
     * Returns the id of the first request whose description contains both "Undeploy" and the
     * bracketed name, or null. The brackets keep a service named "a" from matching a request about
     * "ab".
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
     * Sends are handed to the shared pool so a slow or stalled session cannot hold up the
     * scheduler thread or the other sessions.
     */
    private void sendAllServiceEventsToSession(WebSocketSession session,
                                               Map<String, ExtendedProcessingUnitWrapper> newServices,
                                               List<ExtendedProcessingUnitWrapper> updatedServices,
                                               Map<String, ExtendedProcessingUnitWrapper> servicesForRemove) {

        Runnable sendEventsTask = () -> {

            // Removal is sent first, then additions, then updates.
            for (ExtendedProcessingUnitWrapper removedService : servicesForRemove.values()) {
                // The undeploy check runs again at send time, once per session, so a request that
                // appeared after the map update still holds back the removal event.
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

        ExecutorService threadPool = OpsManagerScheduledThreadPool.getThreadPool();
        threadPool.submit(sendEventsTask);
    }


    /**
     * Same diff-and-push cycle as for services, but spaces also track partition count, disk size,
     * service name, type metadata, read counts, cache hits, heap and RAM changes.
     */
    private void retrieveSpacesMetricsAndSendEventPeriodically() {
        Runnable spacesFetchTask = () -> {

            if (_logger.isTraceEnabled()) {
                _logger.trace("Spaces Task invoked");
            }
            // Until spacesMap is assigned, each tick does nothing.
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

                // What is left in this copy after the loop is the set of spaces no longer
                // reported.
                Map<String, ExtendedSpaceWrapper> spacesForRemove = new HashMap<>(spacesMap);

                Map<String, Long> totalMaxHeapInBytesMap = new HashMap<>();

                //Updated DataType metrics map
                Map<String, Map<String, SpaceTypeStatistics>> updatedDataTypeReadCountMap = new HashMap<>();
                // The HSQL and read-count metrics below are fetched even when this REST result
                // turns out to be null.
                List<SpaceUtilization> responseData = internalApiDelegator.getSpacesUtilizationFromRest();

                Map<String, Map<String, List<SpaceInstanceReadOperationsCountWrapper>>> spaceInstancesReadOperationCountsMetrics
                        = HsqlDbDataHandler.getSpaceInstancesReadOperationCountsMetrics();
                Map<String, Map<String, List<SpaceInstanceReadOperationsCountWrapper>>> spaceInstancesReadOperationCountsMetrics2
                        = HsqlDbDataHandler.getSpaceInstancesRAMReadOperationCountsMetrics();
                Map<String, ServiceUtilizationAlertsWrapper> spaceInstancesRamUtilizationBytesInfoFromHsqlDb =
                        HsqlDbDataHandler.getSpaceInstancesRamUtilizationBytesInfoFromHsqlDb();

                Map<String, Map<String, Map<Integer, Long>>> spaceDataTypesReadCounts = retrieveAllSpacesDataTypeReadCountMetrics();
                Map<String, Map<String, Map<Integer, Long>>> spaceTotalDataTypesReadCounts = retrieveAllSpacesDataTypeReadCountMetrics2();

                if (responseData != null) {

                    for (SpaceUtilization spaceUtilization : responseData) {
                        String spaceName = spaceUtilization.getName();
                        String serviceName = spaceUtilization.getServiceName();

                        // Cache hit percent is looked up by service name, not by space name.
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

                        // The same conversion is applied to both metric sources: the plain read
                        // counts and the RAM read counts.
                        Map<String, Long> readCountsDelta =
                            handleReadOperationsCountMetricsFromDb(newNumberOfPartition, numberOfInstances, readOperationCountsMetrics);
                        Map<String, Long> totalReadCountsDelta =
                                handleReadOperationsCountMetricsFromDb(newNumberOfPartition, numberOfInstances, readOperationCountsMetrics2);

                        ServiceUtilizationAlertsWrapper instancesRamUtilizationInBytes =
                                spaceInstancesRamUtilizationBytesInfoFromHsqlDb.get(serviceName);

                        Map<String, Number> stringNumberMap = null;
                        // Primary-only RAM figures need both the per-instance byte averages and
                        // the read metrics; if either is missing, the wrapper gets null.
                        if (instancesRamUtilizationInBytes != null && readOperationCountsMetrics != null) {
                            stringNumberMap =
                            getPrimaryInstancesOnlyRamUtilization(newNumberOfPartition,
                                                                  instancesRamUtilizationInBytes.getInstancesAvgUtilization(),
                                                                  readOperationCountsMetrics.values());
                        }

                        ExtendedSpaceWrapper extendedSpaceWrapper =
                                new ExtendedSpaceWrapper(spaceUtilization, null, readCountsDelta, totalReadCountsDelta,
                                                         stringNumberMap, cacheHitPercent,
                                        spaceDataTypesReadCounts.get(spaceName), spaceTotalDataTypesReadCounts.get(spaceName));

                        ExtendedSpaceWrapper foundSpaceWrapper = spacesMap.get(spaceName);
                        if (foundSpaceWrapper == null) {
                            newSpaces.put(spaceName, extendedSpaceWrapper);
                        } else {
                            spacesForRemove.remove(spaceName);

                            boolean spacesEqual = this.isSpacesEqual(foundSpaceWrapper, extendedSpaceWrapper);

                            if (!spacesEqual) {
                                // Instances are carried over from the previous wrapper, for the
                                // same reason as with services.
                                extendedSpaceWrapper.addInstances(foundSpaceWrapper.getInstances());
                                updatedSpaces.add(extendedSpaceWrapper);

                                Integer currNumberOfPartition =
                                        (Integer) JavaScalaUtil.getOrNull(foundSpaceWrapper.getSpaceUtlization().getTopology().getPartitions());
                                // A partition change is recorded only when both the old and new
                                // counts are known and differ. An unknown count never produces an
                                // event.
                                if (currNumberOfPartition != null && newNumberOfPartition != null &&
                                                !currNumberOfPartition.equals(newNumberOfPartition)) {
                                    changedPartition.put(spaceName, newNumberOfPartition);
                                }
                                Long currDiskSize =
                                        (Long) JavaScalaUtil.getOrNull(foundSpaceWrapper.getSpaceUtlization().getDiskSize());
                                Long newDiskSize =
                                        (Long) JavaScalaUtil.getOrNull(spaceUtilization.getDiskSize());
                                // Disk size follows the same rule: both values must be present and
                                // different.
                                if (currDiskSize != null && newDiskSize != null &&
                                        !currDiskSize.equals(newDiskSize)) {
                                    changedDiskSize.put(spaceName, newDiskSize);
                                }

                                String currServiceName = foundSpaceWrapper.getSpaceUtlization().getServiceName();
                                String extandedServiceName = extendedSpaceWrapper.getSpaceUtlization().getServiceName();
                                // The old service name is assumed to be non-null here.
                                if (!currServiceName.equals(extandedServiceName)) {
                                    changedName.put(spaceName, extandedServiceName);
                                }

                                Map<String, SpaceTypeStatistics> changedSpaceTypes = compareAndReturnChangedDataTypes(spaceName,
                                                                       extendedSpaceWrapper.getSpaceUtlization(), foundSpaceWrapper.getSpaceUtlization());
                                // This entry is stored for every updated space, even when the
                                // returned type map is empty.
                                updatedSpaceObjectTypesMetadataMap.put(spaceName, changedSpaceTypes);

                                //Check changes in Data Type Read Count
                                Map<String, SpaceTypeStatistics> changedDataTypesReadCount =
                                        compareAndReturnChangedDataTypeReadCounts(extendedSpaceWrapper.getDataTypesReadCounts(),
                                                                      foundSpaceWrapper.getDataTypesReadCounts(),
                                                                      extendedSpaceWrapper.getTotalDataTypesReadCounts());
                                // Only spaces with at least one changed read count are sent.
                                if (!changedDataTypesReadCount.isEmpty()) {
                                    updatedDataTypeReadCountMap.put(spaceName, changedDataTypesReadCount);
                                }

                                // A change that drops the value to null is not reported; only a
                                // new non-null value is.
                                if ((!JSpaceUtilities.isObjectEquals(foundSpaceWrapper.getCacheHitPercent(), extendedSpaceWrapper.getCacheHitPercent()))
                                        && extendedSpaceWrapper.getCacheHitPercent() != null) {
                                    updatedCacheHitPercentMap.put(spaceName, extendedSpaceWrapper.getCacheHitPercent());
                                }

                                // The heap value is compared null-safely, so a change to or from
                                // null is still reported.
                                if (!JSpaceUtilities.isObjectEquals(extendedSpaceWrapper.getSpaceUtlization().getSpaceMaxHeapInBytes(),
                                                                    foundSpaceWrapper.getSpaceUtlization().getSpaceMaxHeapInBytes())) {
                                    totalMaxHeapInBytesMap.put(spaceName, extendedSpaceWrapper.getSpaceUtlization().getSpaceMaxHeapInBytes());
                                }

                                //Read Metrics Delta Update
                                Map<String, Long> changedReadMetricsDelta =
                                        compareAndReturnChangedDataTypes(extendedSpaceWrapper.getReadCountsDelta(),
                                                                      foundSpaceWrapper.getReadCountsDelta());
                                // A null diff means nothing is sent for this space.
                                if (changedReadMetricsDelta != null) {
                                    updatedSpaceReadMetricsDeltasMap.put(spaceName, changedReadMetricsDelta);
                                }

                                Map<String, Long> changedReadRAMMetricsDelta =
                                        compareAndReturnChangedDataTypes(extendedSpaceWrapper.getTotalReadCountsDelta(),
                                                                         foundSpaceWrapper.getTotalReadCountsDelta());
                                if (changedReadRAMMetricsDelta != null) {
                                    updatedSpaceRAMReadMetricsDeltasMap.put(spaceName, changedReadRAMMetricsDelta);
                                }

                                // RAM utilization is sent whenever it is present for an updated
                                // space, whether or not it changed.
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
                        // Unlike services, spaces are dropped at once, with no check for an
                        // ongoing undeploy.
                        spacesMap.remove(removedSpaceName);
                    }

                    //update spaces map with updated spaces
                    for (ExtendedSpaceWrapper extendedSpaceWrapper : updatedSpaces) {
                        // Updated spaces are stored under the space name, which is the same key
                        // used for lookup at the top of the loop.
                        spacesMap.put(extendedSpaceWrapper.getSpaceUtlization().getName(), extendedSpaceWrapper);
                    }

                    //send event
                    Collection<WebSocketSessionWrapper> sessionWrappers = sessions.values();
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
        // A separate single-thread scheduler, so the spaces poll never blocks the services poll.
        // It uses the same 3-second delay and period.
        ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        scheduledExecutorService.scheduleAtFixedRate(
                spacesFetchTask, 3, 3, TimeUnit.SECONDS);
    }
}
