package com.mileren.newwebui.websockets.handlers;
import com.mileren.manager.rest.delegators.InternalApiDelegator;
import com.mileren.manager.rest.model.DataTypeCountPerPartitions;
import com.mileren.manager.rest.model.ExtendedSpaceTypeStatistics;
import com.mileren.manager.rest.model.ExtendedSpaceTypesStatistics;
import com.mileren.manager.rest.model.IndexAndTypes;
import com.mileren.manager.rest.model.ObjectTypeMetadata;
import com.mileren.manager.rest.model.ObjectTypesProperties;
import com.mileren.manager.rest.model.ProcessingUnitInstanceUtilization;
import com.mileren.manager.rest.model.SpaceUtilization;
import com.mileren.manager.rest.util.JavaScalaUtil;
import com.mileren.newwebui.utils.OpsManagerScheduledThreadPool;
import com.mileren.newwebui.websockets.events.spaces.SpaceTypeStatistics;
import com.mileren.newwebui.websockets.handlers.wrappers.ExtendedProcessingUnitWrapper;
import com.mileren.newwebui.websockets.handlers.wrappers.ExtendedSpaceWrapper;
import com.mileren.newwebui.websockets.handlers.wrappers.SpaceInstanceReadOperationsCountWrapper;
import com.j_spaces.kernel.JSpaceUtilities;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import javax.annotation.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

import scala.collection.JavaConversions;

/**
 * Tracks known processing units and their instances, and pushes space and service change events to
 * WebSocket sessions as text messages.
 */
public class WebSocketSessionHandler extends TextWebSocketHandler {

    @Resource
    private InternalApiDelegator internalApiDelegator;

    private static Logger _logger = LoggerFactory.getLogger( WebSocketSessionHandler.class.getName() );

    /**
     * Keyed by service name. Stays null until assigned, and the instance refresh iterates it
     * directly. While it is null, that refresh ends in its outer catch and only logs.
     */
    private Map<String, ExtendedProcessingUnitWrapper> servicesMap = null;

    /**
     * Sends every kind of change collected for one session in a fixed order: removed, added,
     * partitions, disk size, names, types, read counts, read deltas, RAM deltas, instance RAM,
     * cache hit, max heap. An empty map sends nothing for that kind.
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
                // Removals go out before additions, so a client that sees a space removed and
                // re-added in the same round ends with the space present.
                sendSpaceMessage("space-removed", removedSpace, session);
            }

            // send space-added events
            for( ExtendedSpaceWrapper newSpace : newSpaces.values() ) {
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

        // The task runs on the shared pool, so this method returns before any message is sent.
        // Callers must not change the passed maps after this call, because the task reads them
        // later on another thread.
        ExecutorService threadPool = OpsManagerScheduledThreadPool.getThreadPool();
        threadPool.submit(sendEventsTask);


    }

    /**
     * Builds a map from partition id to the RAM utilization of that partition's primary. Each list
     * in readCounts holds one partition's instances, and the last element is taken as the primary.
     * Empty lists and instances without a utilization value are skipped.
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
                    // Partition ids above numberOfPartitions are dropped, and equal ids are kept.
                    // For example, with 2 partitions, "2" is kept and "3" is ignored. If
                    // numberOfPartitions is null, no entry is kept and the result is empty.
                    if( numberOfPartitions == null || Integer.parseInt(partitionId) > numberOfPartitions ) {
                        // ignore it
                    }
                    else {
                        // When two lists share a partition id, the later one overwrites the
                        // earlier.
                        retVal.put(partitionId, instancesAvgUtilization.get(puInstanceId));
                    }
                }
            }
        }

        return retVal;
    }

    /**
     * Keeps only the utilization values of the given primary ids. An id with no entry in
     * instancesAvgUtilization still appears in the result, mapped to null.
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
     * Compares the object types of two utilization snapshots of one space and returns the types to
     * report, keyed by type name. Only types in the new snapshot are checked, so a type that
     * disappeared is not reported here.
     */
    private Map<String, SpaceTypeStatistics> compareAndReturnChangedDataTypes(String spaceName, SpaceUtilization newSpaceUtilization, SpaceUtilization currentSpaceUtilization ) {

        Map<String, SpaceTypeStatistics> retMap = new HashMap<>();

        ExtendedSpaceTypesStatistics newSpaceTypesStatistics = newSpaceUtilization.getObjectTypes();

        Map<String, ExtendedSpaceTypeStatistics> stringExtendedSpaceTypeStatisticsMap = JavaConversions.mapAsJavaMap(newSpaceTypesStatistics);
        Set<Map.Entry<String, ExtendedSpaceTypeStatistics>> newDataTypeEntries = stringExtendedSpaceTypeStatisticsMap.entrySet();
        for( Map.Entry<String, ExtendedSpaceTypeStatistics> entry : newDataTypeEntries ) {
            String newTypeName = entry.getKey();
            ExtendedSpaceTypeStatistics newTypeStatistics = entry.getValue();

            ExtendedSpaceTypesStatistics currentSpaceTypesStatistics = currentSpaceUtilization.getObjectTypes();
            // getOrNull turns the Scala Option lookup into null when the type is absent from the
            // current snapshot. A null here is what marks the type as new.
            ExtendedSpaceTypeStatistics currentSpaceTypeStatistics = JavaScalaUtil.getOrNull(currentSpaceTypesStatistics.get(newTypeName));

            ExtendedSpaceTypesStatistics currSpaceTypesStatistics = currentSpaceUtilization.getObjectTypes();
            Map<String, ExtendedSpaceTypeStatistics> currstringExtendedSpaceTypeStatisticsMap = JavaConversions.mapAsJavaMap(currSpaceTypesStatistics);

            // These per-partition counts come from the new snapshot. The partition filter further
            // down removes elements from this object in place.
            DataTypeCountPerPartitions dataTypeCountPerPartitions = stringExtendedSpaceTypeStatisticsMap.get(newTypeName) != null ? stringExtendedSpaceTypeStatisticsMap.get(newTypeName).getDataTypeCountsPerPartitions() : null;
            DataTypeCountPerPartitions dataTypeCountPerPartitions2 = currstringExtendedSpaceTypeStatisticsMap.get(newTypeName) != null ? currstringExtendedSpaceTypeStatisticsMap.get(newTypeName).getDataTypeCountsPerPartitions() : null;


            // A new type makes one REST call for its properties, so each round costs one call per
            // newly seen type.
            if( currentSpaceTypeStatistics == null ) {
                // new type - create a Space changed event with all its statistics

                ObjectTypeMetadata newObjectTypeMetadata = JavaScalaUtil.getOrNull(newSpaceUtilization.getObjectTypesMetadata().get(newTypeName));
                ExtendedSpaceTypesStatistics objectTypes = newSpaceUtilization.getObjectTypes();
                ExtendedSpaceTypeStatistics extendedSpaceTypeStatistics = JavaScalaUtil.getOrNull(objectTypes.get(newTypeName));

                ObjectTypesProperties spaceTypeProperties = internalApiDelegator.getSpaceTypePropertiesFromRest(spaceName, newTypeName);

                String id = newObjectTypeMetadata != null ? newObjectTypeMetadata.getId() : null;
                String routing = newObjectTypeMetadata != null ? newObjectTypeMetadata.getRouting() : null;
                List<IndexAndTypes> indexes = newObjectTypeMetadata != null ? JavaConversions.seqAsJavaList(JavaScalaUtil.getOrNull(newObjectTypeMetadata.getIndexes())) : null;
                boolean isBroadcast = newObjectTypeMetadata != null && newObjectTypeMetadata.getBroadcast();


                Integer numberOfPartitions = JavaScalaUtil.getOrNull(newSpaceUtilization.getTopology().getPartitions());

                Integer numberOfInstances = JavaScalaUtil.getOrNull(newSpaceUtilization.getTopology().getInstances());

                int newEntriesCount = 0;

                if( newTypeStatistics != null && numberOfPartitions != null && numberOfPartitions != 0 ){
                    // For a broadcast type the total is divided by the partition count, because
                    // each partition holds its own copy. For example, 6 entries over 3 partitions
                    // gives 2. Integer division truncates, so 7 over 3 also gives 2. A zero or
                    // missing partition count skips the division.
                    newEntriesCount = isBroadcast ? newTypeStatistics.getEntries() / numberOfPartitions : newTypeStatistics.getEntries();
                }
                else if(numberOfInstances != null && numberOfInstances == 1) {
                    newEntriesCount = newTypeStatistics.getEntries();
                }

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


                    Integer numberOfPartitions = JavaScalaUtil.getOrNull(newSpaceUtilization.getTopology().getPartitions());
                    Integer numberOfInstances = JavaScalaUtil.getOrNull(newSpaceUtilization.getTopology().getInstances());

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
                        // This removes stale partition counts from the new snapshot's list itself,
                        // not from a copy. For example, with 2 partitions, a count for partition 3
                        // is removed.
                        dataTypeCountPerPartitions.removeIf(d -> d.getPartitionId() > numberOfPartitions);
                    }

                     retMap.put(newTypeName, new SpaceTypeStatistics(
                            newEntriesCount,
                            newTypeStatistics.getTieredEntries(),
                            newTypeStatistics.getNotifyTemplates(),

                            dataTypeCountPerPartitions));
                    }
                else {
                    // report the type when the number of per-partition counts changed
                    if (dataTypeCountPerPartitions != null && dataTypeCountPerPartitions2 != null && dataTypeCountPerPartitions.size() != dataTypeCountPerPartitions2.size() ){

                        Integer numberOfPartitions = JavaScalaUtil.getOrNull(newSpaceUtilization.getTopology().getPartitions());
                        ObjectTypeMetadata newObjectTypeMetadata = JavaScalaUtil.getOrNull(newSpaceUtilization.getObjectTypesMetadata().get(newTypeName));
                        Integer numberOfInstances = JavaScalaUtil.getOrNull(newSpaceUtilization.getTopology().getInstances());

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
     * Returns the data types whose read counts differ from the current ones. A null new map gives
     * an empty result. A null current map makes every new type count as changed. Types that
     * vanished are not reported. newSpaceRAMDataTypeReadCounts must not be null, because it is
     * read for every type.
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

                // This may be null when the type has no RAM read counts, and it is passed on as
                // is.
                Map<Integer, Long> integerLongMap = newSpaceRAMDataTypeReadCounts.get(dataTypeName);

                // isObjectEquals compares the two maps, with a missing current entry treated as
                // null, so a type seen for the first time is always reported.
                if (!JSpaceUtilities.isObjectEquals(typeReadCounts, currentSpaceDataTypeReadCounts == null ? null : currentSpaceDataTypeReadCounts.get(dataTypeName) )) {

                    retMap.put(dataTypeName, new SpaceTypeStatistics(typeReadCounts, integerLongMap));

                }
            }
        }

        return retMap;
    }

    /**
     * Returns the new deltas if they differ from the current ones, and null if they are equal.
     * Callers must treat null as "no change". newReadMetricsDeltas must not be null.
     */
    private Map<String, Long> compareAndReturnChangedDataTypes(Map<String, Long> newReadMetricsDeltas,
                                                               Map<String, Long> currentReadMetricsDeltas) {

        return !newReadMetricsDeltas.equals(currentReadMetricsDeltas) ? newReadMetricsDeltas : null;

    }

    /**
     * Polls REST for the instances of every known service and sorts each instance into new,
     * updated or removed, keyed by service name and then instance key. Each service's maps are
     * then handed on to update its wrapper and send the messages.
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

                // Every service gets all three maps before polling starts, so the get(serviceName)
                // calls below never return null for a known service.
                serviceInstancesForRemove.put(serviceName, instancesForRemove);
                // preparing new instances and instances for remove

                newServiceInstances.put(serviceName, new HashMap<>());
                updatedServiceInstances.put(serviceName, new HashMap<>());


                Collection<ProcessingUnitInstanceUtilization> instancesCollection = serviceWrapper.getInstancesCollection();

                // every known instance is a removal candidate until it is found again
                for( ProcessingUnitInstanceUtilization puInstance : instancesCollection ) {
                    // Every known instance starts out as a removal candidate. Finding it again in
                    // the REST result takes it out of this map, so whatever is left at the end
                    // counts as removed.
                    instancesForRemove.put(ExtendedProcessingUnitWrapper.createKey(puInstance), puInstance);
                }
            }

            Collection<ExtendedProcessingUnitWrapper> serviceWrappers = servicesMap.values();

            // for each service retrieve all its instances
            for ( ExtendedProcessingUnitWrapper serviceWrapper : serviceWrappers) {

                String serviceName = serviceWrapper.getProcessingUnit().getName();

                try {
                    List<ProcessingUnitInstanceUtilization> serviceInstancesUtilizationFromRest = internalApiDelegator.getServiceInstancesUtilizationFromRest(serviceName);
                    // A null REST result leaves every known instance of the service marked for
                    // removal, and the wrapper update still runs.
                    if( serviceInstancesUtilizationFromRest != null ) {

                        for( ProcessingUnitInstanceUtilization instanceUtilization : serviceInstancesUtilizationFromRest ) {

                            String serviceInstanceId = ExtendedProcessingUnitWrapper.createKey(instanceUtilization);

                            // Instances are matched by the key from createKey, so the same key
                            // must be used both here and when filling the removal candidates.
                            if( !serviceWrapper.containsServiceInstance(serviceInstanceId) ) {
                                // new instance
                                newServiceInstances.get(serviceName).put(serviceInstanceId, instanceUtilization);
                            }
                            else {

                                // known instance - keep it and mark it as updated
                                serviceInstancesForRemove.get(serviceName).remove(serviceInstanceId);
                                updatedServiceInstances.get(serviceName).put(serviceInstanceId, instanceUtilization);
                            }
                        }
                    }

                    // update service wrapper with instances and send new instances events.
                    updateServiceWrapperWithInstancesAndSendInstancesMessage(serviceWrapper, newServiceInstances,
                            updatedServiceInstances, serviceInstancesForRemove );
                }
                catch (Throwable e) {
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

}
