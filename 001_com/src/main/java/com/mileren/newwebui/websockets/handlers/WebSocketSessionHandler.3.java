package com.mileren.newwebui.websockets.handlers;

import com.mileren.manager.rest.delegators.InternalApiDelegator;
import com.mileren.manager.rest.model.ExtendedProcessingUnit;
import com.mileren.manager.rest.model.ExtendedSpaceTypesStatistics;
import com.mileren.manager.rest.model.ProcessingUnitInstanceUtilization;
import com.mileren.manager.rest.model.ProcessingUnitTopology;
import com.mileren.manager.rest.model.SpaceUtilization;
import com.mileren.manager.rest.util.JavaScalaUtil;
import com.mileren.newwebui.config.ThresholdSettings;
import com.mileren.newwebui.utils.Constants;
import com.mileren.newwebui.utils.WebUiUtils;
import com.mileren.newwebui.websockets.Message;
import com.mileren.newwebui.websockets.events.dashboard.ServiceMessage;
import com.mileren.newwebui.websockets.events.instances.ServiceInstanceMessage;
import com.mileren.newwebui.websockets.events.instances.ServiceInstancesMessage;
import com.mileren.newwebui.websockets.handlers.wrappers.ExtendedProcessingUnitWrapper;
import com.mileren.newwebui.websockets.handlers.wrappers.ExtendedSpaceWrapper;
import com.j_spaces.kernel.JSpaceUtilities;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import javax.annotation.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

import scala.collection.JavaConversions;

/**
 * Pushes processing-unit (service) and per-instance state to a WebSocket session, and decides
 * whether two snapshots differ enough to need resending.
 */
public class WebSocketSessionHandler extends TextWebSocketHandler {

    @Resource
    private InternalApiDelegator internalApiDelegator;

    private static Logger _logger = LoggerFactory.getLogger(WebSocketSessionHandler.class.getName());

    private static final ThresholdSettings thresholdSettings = new ThresholdSettings(ThresholdSettings.loadProperties());

    /**
     * Planned instance count: partitions times (backups + 1) when both are known, e.g. 4
     * partitions with 1 backup each gives 4 * 2 = 8. Otherwise falls back to the plain instances
     * count.
     */
    private static int getPlannedInstances(ProcessingUnitTopology topology) {
        Integer partitions = (Integer)JavaScalaUtil.getOrNull(topology.partitions());
        Integer backupsPerPartition = (Integer)JavaScalaUtil.getOrNull(topology.backupsPerPartition());
        Integer instances = (Integer)JavaScalaUtil.getOrNull(topology.instances());
        if (partitions != null && backupsPerPartition != null) {
            return partitions * (backupsPerPartition + 1);
        }
        // If partitions or backups is missing and instances is also empty, unboxing null into the
        // int return throws NullPointerException.
        return instances;
    }

    /**
     * Unlike getPlannedInstances, this never throws on missing values: partitions wins, then
     * instances, then 0.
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

    private void sendServiceMessage(String serviceMessageId,
                                    ExtendedProcessingUnitWrapper processingUnitWrapper,
                                    WebSocketSession session) {

        ExtendedProcessingUnit processingUnit = processingUnitWrapper.getProcessingUnit();
        String name = processingUnit.getName();
        ServiceMessage message;
        // A removal message carries only the name, so none of the statistics below are read for
        // removed services.
        if (serviceMessageId.equals("service-removed")) {
            message = new ServiceMessage(name);
        } else {
            double usedCpu = processingUnitWrapper.getUsedCpu();
            double usedRamPercent = processingUnitWrapper.getUsedRamPercent();
            // The return value is discarded; only the call itself happens here.
            processingUnitWrapper.getUsedRamInBytes();

            String processingUnitType = processingUnit.getProcessingUnitType();
            String processingUnitLabel = (String)JavaScalaUtil.getOrNull(processingUnit.getProcessingUnitLabel());
            String processingUnitLabelType = (String)JavaScalaUtil.getOrNull(processingUnit.getProcessingUnitLabelType());

            ProcessingUnitTopology topology = processingUnit.getTopology();
            int numOfPartitions = getPartitions(topology);
            int plannedNumberOfInstances = getPlannedInstances(topology);
            // The actual instance count is the number of listed instances, which may differ from
            // the planned count taken from the topology.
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

            // Severity is derived from the raw partition counts, so a missing count (null) is not
            // treated as a problem there even though the message shows it as -1.
            Constants.Severity severityState = calculateServiceSeverityState(processingUnitWrapper);
            // The raw Map cast is unchecked; callers of the message assume every key and value is
            // a String.
            Map<String, String> contextProperties = (Map<String, String>) (Map) internalApiDelegator.getContextPropertiesForPu(name);

            // Type, label and label type are lowercased. A missing label or label type becomes ""
            // rather than null, while a null processing unit type would throw here.
            message = new ServiceMessage(name, processingUnitType.toLowerCase(), processingUnitLabel == null ? "" : processingUnitLabel.toLowerCase(), processingUnitLabelType == null ? "" : processingUnitLabelType.toLowerCase(), numOfPartitions,
                    plannedNumberOfInstances, actualNumberOfInstances, disconnectedPartitionsCount,
                    naPartitionsCount, unhealthyPartitionsCount, ramAlertsCount, cpuAlertsCount, redologAlertsCount,
                    severityState.name().toLowerCase(), usedCpu, usedRamPercent, contextProperties);
        }

        if (_logger.isDebugEnabled())
            _logger.debug("Existing pu before send:" + message);
        // Send failures are logged and swallowed, so one broken session does not stop the caller
        // from handling other services.
        try {
            sendMessage(new Message(serviceMessageId, message), session);
        } catch (Throwable e) {
            if (_logger.isErrorEnabled()) {
                _logger.error("Exception thrown while sending service [" + name + "] details message due to " + e.toString(), e);
            }
        }
    }

    private void sendServiceInstancesMessage(String messageId,
                                             String serviceName,
                                             String serviceType,
                                             Collection<ProcessingUnitInstanceUtilization> instances,
                                             WebSocketSession session) {
        // An empty collection sends nothing at all, not even an empty instances message.
        if (instances.isEmpty())
            return;
        if (_logger.isDebugEnabled())
            _logger.debug("Send service instance messages, service:" + serviceName);
        // Limits are read once per call and reused for every instance of this service.
        double cpuLimitFraction = getLimitFraction(serviceName, serviceType, "cpu");
        double ramLimitFraction = getLimitFraction(serviceName, serviceType, "ram");
        double redoLogLimitFraction = getLimitFraction(serviceName, serviceType, "redolog");

        List<ServiceInstanceMessage> instanceMessages = new ArrayList<ServiceInstanceMessage>(instances.size());
        for (ProcessingUnitInstanceUtilization instance : instances) {
            try {
                String hostId = instance.getHostId();
                String hostAddress = instance.getHostAddress();
                // The pid is whatever follows the host id plus one separator character in the
                // container id. For example, a container id "h1-123" with host id "h1" gives
                // "123". A shorter container id throws, and that instance is then skipped by the
                // catch below.
                String pidStr = instance.getContainerId().substring(hostId.length() + 1);
                final ServiceInstanceMessage serviceInstanceMessage;
                // Removed instances are identified by the id built for the HSQLDB store rather
                // than instance.getId(), and carry no metrics.
                if (messageId.equals("service-instances-removed")) {
                    String instanceIdFromHsqldb = WebUiUtils.createHsqlDbInstanceId(instance);
                    serviceInstanceMessage = new ServiceInstanceMessage(instanceIdFromHsqldb, hostId, hostAddress, pidStr, null);
                } else {
                    // Space mode and redo-log figures exist only for stateful services; for other
                    // types they stay null.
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

                    // Alerts are three-state: true only when the value exceeds the limit fraction,
                    // otherwise null (never false). If no threshold is configured the limit is 0,
                    // so any positive value raises an alert.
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
                // Each instance is built in its own try, so one bad instance is logged and left
                // out while the rest are still sent.
                instanceMessages.add(serviceInstanceMessage);
            } catch (Exception e) {
                if (_logger.isErrorEnabled()) {
                    _logger.error(e.toString(), e);
                }
            }
        }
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
     * Looks up a per-service setting "<service>.<metric>" with a fallback key "<servicetype
     * lowercased>.<metric>", takes its upper bound, and turns a percent into a fraction. For
     * example, an upper bound of "80" gives 0.8. A missing bound gives 0, and a non-numeric bound
     * throws NumberFormatException.
     */
    private double getLimitFraction(String serviceName, String serviceType, String metricName) {
        String setting = thresholdSettings.get(serviceName.concat(".").concat(metricName), serviceType.toLowerCase().concat(".").concat(metricName));
        String limitPercent = thresholdSettings.parse(setting, ThresholdSettings.Bounds.UPPER);
        if (limitPercent == null)
            return 0;
        return Double.parseDouble(limitPercent) / 100d;
    }

    /**
     * Partition problems outrank resource alerts. Any positive disconnected, unhealthy or
     * not-available partition count gives SEVERE, any CPU, RAM or redo-log alert gives WARNING,
     * and otherwise the result is OK. Null counts are ignored.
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
     * Reports whether two snapshots of a processing unit look the same for display purposes. Only
     * the fields compared here decide this; changes in anything else, such as CPU usage, are not
     * detected.
     */
    private boolean isProcessingUnitsEqual(ExtendedProcessingUnitWrapper processingUnitWrapper1,
                                           ExtendedProcessingUnitWrapper processingUnitWrapper2) {
        if (processingUnitWrapper1 == null && processingUnitWrapper2 == null) {
            return true;
        }
        if (processingUnitWrapper1 == null || processingUnitWrapper2 == null) {
            return false;
        }
        // This is an exact double comparison, so any tiny change in RAM percent counts as
        // different.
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
        // At this point the wrappers' alert counts already match, so two wrappers that both lack a
        // processing unit are equal.
        if (processingUnit1 == null && processingUnit2 == null) {
            return true;
        }
        if (processingUnit1 == null || processingUnit2 == null) {
            return false;
        }
        if (processingUnit1.getInstances().size() != processingUnit2.getInstances().size())
            return false;
        // The left side uses the getter and the right side the plain accessor; both are unwrapped
        // with getOrNull before comparing.
        if (!JSpaceUtilities.isObjectEquals(JavaScalaUtil.getOrNull(processingUnit1.getDisconnectedPartitionsCount()), JavaScalaUtil.getOrNull(processingUnit2.disconnectedPartitionsCount())))
            return false;
        if (!JSpaceUtilities.isObjectEquals(JavaScalaUtil.getOrNull(processingUnit1.getNotAvailablePartitionsCount()), JavaScalaUtil.getOrNull(processingUnit2.notAvailablePartitionsCount())))
            return false;
        if (!JSpaceUtilities.isObjectEquals(JavaScalaUtil.getOrNull(processingUnit1.getUnhealthyPartitionsCount()), JavaScalaUtil.getOrNull(processingUnit2.unhealthyPartitionsCount())))
            return false;
        // Planned instances are compared only when the first unit is stateless, and the type of
        // the second unit is not checked.
        if ("stateless".equals(processingUnit1.getProcessingUnitType())) {
            if (getPlannedInstances(processingUnit1.getTopology()) != getPlannedInstances(processingUnit2.getTopology())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reports whether two space snapshots are equal field by field. Each pair must be both null or
     * both non-null and equal. If a field is null on both sides it matches, and the next field is
     * checked.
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
        // A utilization present on only one side counts as different. When both are null, the
        // object types and max heap checks below both become null and match.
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
        // Max heap is boxed so that it can follow the same null-pair rule as the other fields.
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
}
