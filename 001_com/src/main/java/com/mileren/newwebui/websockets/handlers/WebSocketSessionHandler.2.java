package com.mileren.newwebui.websockets.handlers;

import com.mileren.internal.server.metadata.IServerTypeDesc;
import com.mileren.manager.rest.delegators.InternalApiDelegator;
import com.mileren.manager.rest.model.DataTypeCountPerPartitions;
import com.mileren.manager.rest.model.ExtendedProcessingUnit;
import com.mileren.manager.rest.model.ExtendedSpaceTypeStatistics;
import com.mileren.manager.rest.model.ExtendedSpaceTypesStatistics;
import com.mileren.manager.rest.model.IndexAndTypes;
import com.mileren.manager.rest.model.ObjectTypeMetadata;
import com.mileren.manager.rest.model.ObjectTypesProperties;
import com.mileren.manager.rest.model.ObjectsTypesMetadata;
import com.mileren.manager.rest.model.ProcessingUnitInstanceUtilization;
import com.mileren.manager.rest.model.ProcessingUnitTopology;
import com.mileren.manager.rest.model.SpaceUtilization;
import com.mileren.manager.rest.model.TieredStorageConfigUnit;
import com.mileren.manager.rest.util.JavaScalaUtil;
import com.mileren.newwebui.utils.WebUiUtils;
import com.mileren.newwebui.websockets.Message;
import com.mileren.newwebui.websockets.events.spaces.SpaceMessage;
import com.mileren.newwebui.websockets.events.spaces.SpaceTypeStatistics;
import com.mileren.newwebui.websockets.events.spaces.TieredStorageConfiguration;
import com.mileren.newwebui.websockets.handlers.wrappers.ExtendedProcessingUnitWrapper;
import com.mileren.newwebui.websockets.handlers.wrappers.ExtendedSpaceWrapper;
import com.mileren.newwebui.websockets.handlers.wrappers.ServiceUtilizationAlertsWrapper;
import com.mileren.start.SystemLocations;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.annotation.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

import scala.collection.JavaConversions;
import scala.collection.Seq;

public class WebSocketSessionHandler extends TextWebSocketHandler {
    @Resource
    private InternalApiDelegator internalApiDelegator;

    private static Logger _logger = LoggerFactory.getLogger(WebSocketSessionHandler.class.getName());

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


        // A service with no entry in a map yields null here. The calculate methods turn a null
        // wrapper into 0, and the null wrapper itself is passed on to the result.
        ServiceUtilizationAlertsWrapper cpuUtilizationAlertsWrapper = cpuUtilizationInfoFromHsqlDb.get(serviceName);
        ServiceUtilizationAlertsWrapper ramUtilizationPercentAlertsWrapper = ramUtilizationPercentInfoFromHsqlDb.get(serviceName);
        ServiceUtilizationAlertsWrapper ramUtilizationBytesAlertsWrapper = ramUtilizationBytesInfoFromHsqlDb.get(serviceName);
        ServiceUtilizationAlertsWrapper replicationRedoLogUsedPercentAlertsWrapper = replicationRedologUsedPercentUtilizationInfoFromHsqlDb.get(serviceName);
        ServiceUtilizationAlertsWrapper replicationRedoLogSizeAlertsWrapper = replicationRedologSizeUtilizationInfoFromHsqlDb.get(serviceName);


        double cpuUtilization = calculateServiceUtilizationInPercent(cpuUtilizationAlertsWrapper);
        double ramUtilizationInPercent = calculateServiceUtilizationInPercent(ramUtilizationPercentAlertsWrapper);
        long ramUtilizationInBytes = calculateServiceRamUtilizationInBytes(ramUtilizationBytesAlertsWrapper);
        // This is the only severity count called with true as its last argument. RAM and redo log
        // pass false.
        int cpuUtilizationSeverityCounts=getUtilizationSeverityCounts(cpuUtilizationAlertsWrapper,getLimitFraction(serviceName, processingUnit.getProcessingUnitType(), "cpu"), true);
        int ramUtilizationSeverityCounts=getUtilizationSeverityCounts(ramUtilizationPercentAlertsWrapper,getLimitFraction(serviceName, processingUnit.getProcessingUnitType(), "ram"), false);
        // A count of -1 marks "not applicable". Only stateful processing units get a real redo log
        // severity count.
        int replicationRedologUtilizationUsedPercentSeverityCounts=-1;

        if("stateful".equals(processingUnit.getProcessingUnitType())){
            replicationRedologUtilizationUsedPercentSeverityCounts=getUtilizationSeverityCounts(replicationRedoLogUsedPercentAlertsWrapper, getLimitFraction(serviceName, processingUnit.getProcessingUnitType(), "redolog"), false);
        }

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

        // The guard avoids building the string concatenation when debug logging is off.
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
        double retValue = 0;

        if (serviceUtilizationAlertsWrapper != null) {
            // Average the per-instance utilization values
            Map<String, Number> instancesUsagePerc = serviceUtilizationAlertsWrapper.getInstancesAvgUtilization();
            Collection<Number> values = instancesUsagePerc.values();
            double sum = 0;

            for (Number val : values) {
                // Every value in the map must be a Double. Any other Number subtype fails this
                // cast with a ClassCastException instead of being converted.
                sum += (Double) val;
            }

            if (!values.isEmpty()) {
                // This is a plain mean over the instances. For example, 20.0 and 40.0 give 30.0.
                // When the map is empty or the wrapper is null, the result stays 0, so a service
                // with no data reads as 0% rather than NaN.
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
        long retValue = 0;

        if (serviceUtilizationAlertsWrapper != null) {
            Map<String, Number> instancesUsagePerc = serviceUtilizationAlertsWrapper.getInstancesAvgUtilization();
            Collection<Number> values = instancesUsagePerc.values();

            for (Number val : values) {
                // Every value must be a Long, since this cast does not convert other Number types.
                // The byte counts are summed, not averaged: instances using 100 and 250 bytes give
                // 350.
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

            // Any failure, including a report that does not exist, is swallowed, and the empty
            // string is returned instead. Callers cannot tell a missing report from an empty one.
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

        SpaceUtilization spaceUtilization = spaceWrapper.getSpaceUtlization();
        String spaceName = spaceUtilization.getName();
        SpaceMessage message=null;

        // A removal message carries only the space name. None of the detail lookups below are done
        // for it.
        if (spaceMessageId.equals("space-removed")) {
            message = new SpaceMessage(spaceName);
        } else {

            String serviceName = spaceUtilization.getServiceName();

            //Object analysis
            String latestHeapReport =getReportString(serviceName);
            Boolean persistent = (Boolean) JavaScalaUtil.getOrNull(spaceUtilization.getPersistent());
            Boolean secured = spaceUtilization. getSecured();
            Boolean isTiered = spaceUtilization. getTiered();

            Map<String,TieredStorageConfiguration> tieredStorageConfiguration=new HashMap<String,TieredStorageConfiguration>();


            // isTiered is unboxed here, so getTiered() must not return null. When the space is
            // tiered, the tiered configuration option must also be present, because its value is
            // converted to a Java map.
            if(isTiered) {
                Map<String,TieredStorageConfigUnit> tieredStorageConfiguration2 = JavaConversions.mapAsJavaMap((scala.collection.Map)JavaScalaUtil.getOrNull(spaceUtilization.getTieredConfiguration()));

                for(Map.Entry<String,TieredStorageConfigUnit> stringTieredStorageConfigUnitEntry : tieredStorageConfiguration2.entrySet()){
                    // Each Scala config unit is copied into the UI's TieredStorageConfiguration,
                    // keeping only the rule type and rule config under the same key.
                    tieredStorageConfiguration.put(stringTieredStorageConfigUnitEntry.getKey(),new TieredStorageConfiguration(stringTieredStorageConfigUnitEntry.getValue().getRuleType(),stringTieredStorageConfigUnitEntry.getValue().getRuleConfig()));
                }
            }

            Long   diskSize = (Long)JavaScalaUtil.getOrNull(spaceUtilization.getDiskSize());

            // Topology data
            ProcessingUnitTopology topology = spaceUtilization.getTopology();
            // These Option-style values become null when absent. A null partitions value cannot be
            // used in the broadcast division below.
            Integer backupsPerPartition = (Integer)JavaScalaUtil.getOrNull(topology.getBackupsPerPartition());
            Integer partitions =(Integer) JavaScalaUtil.getOrNull(topology.getPartitions());
            String clusterSchema = (String)JavaScalaUtil.getOrNull(topology.getSchema());

            Double cacheHitPercent = spaceWrapper.getCacheHitPercent();

            // Get space types count:
            Map<String, SpaceTypeStatistics> retObjectTypes = new HashMap<String, SpaceTypeStatistics>();

            ObjectsTypesMetadata objectTypesMetadata = spaceUtilization.getObjectTypesMetadata();
            ExtendedSpaceTypesStatistics objectTypes = spaceUtilization.getObjectTypes();

            // Per-type statistics are built only when both the metadata and the statistics are
            // non-empty. Otherwise the message carries an empty type map, not null.
            if (objectTypesMetadata != null && !objectTypesMetadata.isEmpty() && objectTypes != null && !objectTypes.isEmpty()) {

                // The loop is driven by the types found in the metadata. A type that has
                // statistics but no metadata entry is never reported.
                Set<String> types = JavaConversions.setAsJavaSet(objectTypesMetadata.keySet());
                Map<String, Map<Integer, Long>> dataTypesReadCounts = spaceWrapper.getDataTypesReadCounts();
                Map<String, Map<Integer, Long>> totalDataTypesReadCounts = spaceWrapper.getTotalDataTypesReadCounts();

                for (String type : types) {
                    ObjectTypeMetadata objectTypeMetadata   = (ObjectTypeMetadata)JavaScalaUtil.getOrNull(objectTypesMetadata.get(type));
                    ExtendedSpaceTypeStatistics spaceTypesStatistics = (ExtendedSpaceTypeStatistics)JavaScalaUtil.getOrNull(objectTypes.get(type));

                    // This makes one delegator call per type on every full space message, so the
                    // cost grows with the number of types.
                    ObjectTypesProperties spaceTypeProperties = internalApiDelegator.getSpaceTypePropertiesFromRest(spaceName, type);

                    // A missing metadata or statistics entry produces null fields rather than
                    // skipping the type.
                    String id = objectTypeMetadata != null ? objectTypeMetadata.getId() : null;
                    String routing = objectTypeMetadata != null ? objectTypeMetadata.getRouting() : null;
                    List<IndexAndTypes> indexes = objectTypeMetadata != null ? JavaConversions.seqAsJavaList((Seq)JavaScalaUtil.getOrNull(objectTypeMetadata.getIndexes())) : null;
                    Integer entriesCount = spaceTypesStatistics != null ? spaceTypesStatistics.getEntries(): null;
                    Integer tieredCount = spaceTypesStatistics != null ? spaceTypesStatistics.getTieredEntries(): null;
                    Integer notifyTemplatesCount = spaceTypesStatistics != null ? spaceTypesStatistics.getNotifyTemplates(): null;
                    DataTypeCountPerPartitions dataTypeCountsPerPartitions = spaceTypesStatistics != null ? spaceTypesStatistics.getDataTypeCountsPerPartitions() : null;
                    Boolean isBroadcast = objectTypeMetadata.getBroadcast();

                    // Broadcast types are held in every partition, so count them once
                    Integer newEntriesCount = isBroadcast ? entriesCount  / partitions : entriesCount;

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

        // Send failures of any Throwable are logged and not rethrown. The caller carries on and
        // the client simply misses this update.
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

        // An empty map sends nothing, so the client keeps its previous type statistics.
        if (!updatedObjectTypes.isEmpty()) {
            // Only the type statistics slot is filled in this SpaceMessage constructor. The other
            // slots are null, so the client receives just this one field.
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

        // An empty map sends nothing.
        if (!updatedDataTypeReadCount.isEmpty()) {
            SpaceMessage message = new SpaceMessage(spaceName, null, null,
                    null, updatedDataTypeReadCount,
                    null,
                    null, null, null);

            // The root type entry is removed from the map after the message has been built but
            // before it is sent, so the map the caller passed in is changed.
            updatedDataTypeReadCount.remove(IServerTypeDesc.ROOT_TYPE_NAME);

            if (_logger.isDebugEnabled()) {
                _logger.debug("Space objects updated before send:" + message);
            }

            try {
                // The event name mixes a hyphen and an underscore. The client must listen for
                // exactly this string.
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
        // In this nine-argument constructor, the slot that is filled decides which field the
        // message updates. Here it is the second slot, the number of partitions, and it is sent
        // even when the value is null.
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
        // The service name goes in the eighth slot. This is sent unconditionally, even when the
        // name is null.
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

        // An empty map of deltas sends nothing.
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

        if (!readDeltasMetrics.isEmpty()) {
            // RAM read deltas go in the last slot, while plain read deltas use the sixth. Keeping
            // the two slots apart lets the client tell them apart.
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

        if (!instancesUsedRam.isEmpty()) {
            // The per-instance used RAM goes in the seventh slot. An empty map sends nothing.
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

        // The cache hit percent goes in the third slot and is sent even when it is null.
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

        // The total max heap goes in the fourth slot and is sent even when it is null.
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

}
