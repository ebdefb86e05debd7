package com.mileren.newwebui.websockets.handlers;
import com.mileren.manager.rest.delegators.InternalApiDelegator;
import com.mileren.manager.rest.delegators.RequestApiDelegator;
import com.mileren.manager.rest.model.ExtendedProcessingUnit;
import com.mileren.manager.rest.model.ProcessingUnitInstanceUtilization;
import com.mileren.manager.rest.model.Request;
import com.mileren.manager.rest.model.SpaceInstanceUI;
import com.mileren.manager.rest.util.JavaScalaUtil;
import com.mileren.newwebui.HsqlDbDataHandler;
import com.mileren.newwebui.websockets.Message;
import com.mileren.newwebui.websockets.events.dashboard.ServicesStatisticsUsageMessage;
import com.mileren.newwebui.websockets.events.instances.ServiceHostsUtilization;
import com.mileren.newwebui.websockets.handlers.wrappers.ExtendedProcessingUnitWrapper;
import com.mileren.newwebui.websockets.handlers.wrappers.ExtendedSpaceWrapper;
import com.mileren.newwebui.websockets.handlers.wrappers.ServiceUtilizationAlertsWrapper;
import com.mileren.newwebui.websockets.handlers.wrappers.WebSocketSessionWrapper;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import javax.annotation.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

public class WebSocketSessionHandler extends TextWebSocketHandler {

	@Resource
	private InternalApiDelegator internalApiDelegator;

	@Resource
	private RequestApiDelegator requestApiDelegator;

	private static Logger _logger = LoggerFactory.getLogger(WebSocketSessionHandler.class.getName());
	private static Map<String, WebSocketSessionWrapper> sessions = new ConcurrentHashMap<>();

	private Map<String, ExtendedProcessingUnitWrapper> servicesMap = null;
	private Map<String, ExtendedSpaceWrapper> spacesMap = null;

	private class RamMemoryUtilization {
		final Double usedRamPerc;
		final Long memoryHeapMax;

		RamMemoryUtilization(Double usedRamPerc, Long memoryHeapMax) {
			this.usedRamPerc = usedRamPerc;
			this.memoryHeapMax = memoryHeapMax;
		}
	}

	private void retrieveSpaceInstancesAndSendEvents() {
		try {
			Map<String, Map<String, SpaceInstanceUI>> newSpaceInstances = new HashMap<>();
			Map<String, Map<String, SpaceInstanceUI>> updatedSpaceInstances = new HashMap<>();
			Map<String, Map<String, SpaceInstanceUI>> spaceInstancesForRemove = new HashMap<>();
			// First pass: seeds every space with empty "new" and "updated" maps and marks all
			// known instances for removal. The second pass then strikes off each instance the REST
			// call still reports. Whatever is left in instancesForRemove is what the wrapper
			// drops.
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

			// Second pass. Each space is fetched in its own try, so one failing space is logged
			// and skipped while the others still update.
			Collection<ExtendedSpaceWrapper> spaceWrappers = spacesMap.values();
			for (ExtendedSpaceWrapper spaceWrapper : spaceWrappers) {
				String spaceName = spaceWrapper.getSpaceUtlization().getName();

				try {
					List<SpaceInstanceUI> spaceInstancesFromRest = internalApiDelegator.getSpaceInstancesUtilizationFromRest(spaceName);
					// A null list from REST leaves every known instance of this space marked for
					// removal. The update below then clears the space's instances.
					if (spaceInstancesFromRest != null) {
						for (SpaceInstanceUI spaceInstance : spaceInstancesFromRest) {
							String spaceInstanceId = ExtendedSpaceWrapper.createKey(spaceInstance);
							// An instance key that the wrapper does not hold yet counts as new. A
							// key it already holds counts as updated and is taken off the removal
							// list. A duplicate key in the REST list overwrites the earlier entry,
							// so each key ends up once.
							if (!spaceWrapper.containsSpaceInstance(spaceInstanceId)) {
								newSpaceInstances.get(spaceName).put(spaceInstanceId, spaceInstance);
							} else {
								spaceInstancesForRemove.get(spaceName).remove(spaceInstanceId);
								updatedSpaceInstances.get(spaceName).put(spaceInstanceId, spaceInstance);
							}
						}
					}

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
	 * Applies the add, remove and update sets for one service, then tells every session. Removals
	 * are sent before additions and updates. The new and updated maps for serviceName must be
	 * present, because their values() are read without a null check. Only the removal map may be
	 * absent, in which case it counts as empty.
	 */
	private void updateServiceWrapperWithInstancesAndSendInstancesMessage(ExtendedProcessingUnitWrapper serviceWrapper, Map<String, Map<String, ProcessingUnitInstanceUtilization>> newServiceInstances, Map<String, Map<String, ProcessingUnitInstanceUtilization>> updatedServiceInstances, Map<String, Map<String, ProcessingUnitInstanceUtilization>> serviceInstancesForRemove) {

		String serviceName = serviceWrapper.getProcessingUnit().getName();
		String serviceType = serviceWrapper.getProcessingUnit().getProcessingUnitType();

		Map<String, ProcessingUnitInstanceUtilization> totalNewServiceInstances = newServiceInstances.get(serviceName);
		Collection<String> totalRemovedServiceInstancesId = serviceInstancesForRemove.get(serviceName) != null ? serviceInstancesForRemove.get(serviceName).keySet() : Collections.emptyList();
		Collection<ProcessingUnitInstanceUtilization> totalRemovedServiceInstances = serviceInstancesForRemove.get(serviceName) != null ? serviceInstancesForRemove.get(serviceName).values() : Collections.emptyList();
		Map<String, ProcessingUnitInstanceUtilization> totalUpdatedServiceInstances = updatedServiceInstances.get(serviceName);

		// The wrapper is changed before any message goes out. A send that fails therefore does not
		// roll back its state.
		serviceWrapper.addInstances(totalNewServiceInstances);
		serviceWrapper.removeInstances(totalRemovedServiceInstancesId);
		serviceWrapper.updateInstances(totalUpdatedServiceInstances);

		sendServiceInstancesMessage("service-instances-removed", serviceName, serviceType, totalRemovedServiceInstances);
		sendServiceInstancesMessage("service-instances-added", serviceName, serviceType, totalNewServiceInstances.values());
		sendServiceInstancesMessage("service-instances-updated", serviceName, serviceType, totalUpdatedServiceInstances.values());
	}

	/**
	 * Same add, remove and update steps as the service variant, but it sends no message. A missing
	 * removal map counts as empty.
	 */
	private void updateSpaceWrapperWithInstances(ExtendedSpaceWrapper spaceWrapper, Map<String, Map<String, SpaceInstanceUI>> newSpaceInstances, Map<String, Map<String, SpaceInstanceUI>> updatedSpaceInstances, Map<String, Map<String, SpaceInstanceUI>> spaceInstancesForRemove) {
		String spaceName = spaceWrapper.getSpaceUtlization().getName();

		Map<String, SpaceInstanceUI> totalNewSpaceInstances = newSpaceInstances.get(spaceName);
		// The removal set may be absent; the new and updated maps are passed as they are, even
		// when null.
		Collection<String> totalRemovedSpaceInstancesId = spaceInstancesForRemove.get(spaceName) != null ? spaceInstancesForRemove.get(spaceName).keySet() : Collections.emptyList();
		Map<String, SpaceInstanceUI> totalUpdatedSpaceInstances = updatedSpaceInstances.get(spaceName);

		spaceWrapper.addInstances(totalNewSpaceInstances);
		spaceWrapper.removeInstances(totalRemovedSpaceInstancesId);
		spaceWrapper.updateInstances(totalUpdatedSpaceInstances);
	}

	private void sendServiceInstancesMessage(String messageId, String serviceName, String serviceType, Collection<ProcessingUnitInstanceUtilization> instances) {
		Collection<WebSocketSessionWrapper> sessionWrappers = sessions.values();
		for (WebSocketSessionWrapper wrapper : sessionWrappers) {
			WebSocketSession session = wrapper.getSession();
			sendServiceInstancesMessage(messageId, serviceName, serviceType, instances, session);
		}
	}

	/**
	 * Counts the instances whose average utilization is at or above limitFraction. The threshold
	 * is a fraction, not a percent: with 0.8, a value of 0.85 counts and 0.79 does not. A null
	 * wrapper gives 0. Every value must be a Double, or the cast throws ClassCastException. The
	 * log flag is not read here.
	 */
	private int getUtilizationSeverityCounts(ServiceUtilizationAlertsWrapper serviceUtilizationAlertsWrapper, double limitFraction, boolean log) {
		int resultCount = 0;
		if (serviceUtilizationAlertsWrapper != null) {
			Map<String, Number> instancesCpuUsagePerc = serviceUtilizationAlertsWrapper.getInstancesAvgUtilization();//instaneIdCpuUsage pairs
			Set<Map.Entry<String, Number>> entries = instancesCpuUsagePerc.entrySet();
			for (Map.Entry<String, Number> entry : entries) {
				String instanceId = entry.getKey();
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
	 * Every 5 s, after a 5 s delay, fetches metrics and pushes them to all sessions. A fresh
	 * single-thread executor is created per call, so calling this twice runs the task twice. Any
	 * Throwable is caught and logged, because an exception escaping a fixed-rate task would cancel
	 * all later runs.
	 */
	private void retrieveNewMetricsAndSendEventPeriodically() {
		Runnable metricsFetchTask = () -> {
			if (_logger.isTraceEnabled()) {
				_logger.trace("Task invoked");
			}

			try {

				retrieveNewAllServicesSpaceOperationsThroughputStatisticsAndLatency(getMinSpaceOperationsTpTimestamp());
				retrieveNewAllServicesSpaceOperationsThroughputStatisticsAndLatencyPerService();

				retrieveNewAllServicesMetricsPerService();
				retrieveNewAllServicesBlobStoreOffHeapMetricsPerService();
				retrieveNewAllServicesHostUtilizationInfoPerService();

				Long minAllServicesCpuAndRamTimestamp = retrieveNewAllServicesMetrics(getMinAllServicesCpuAndRamTimestamp());
				// A null result means there was no start timestamp or no metric rows. Session
				// timestamps then stay as they are.
				if (minAllServicesCpuAndRamTimestamp != null) {
					Collection<WebSocketSessionWrapper> values = sessions.values();
					for (WebSocketSessionWrapper webSocketSessionWrapper : values) {
						// Only moves a session's timestamp forward, never back. This keeps the
						// next run from resending points the session already has.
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

		scheduledExecutorService.scheduleAtFixedRate(metricsFetchTask, 5, 5, TimeUnit.SECONDS);
	}

	/**
	 * Polls requests every second, after a 1 s delay, and passes the same response list to each
	 * session. Errors are caught so the fixed-rate task keeps running.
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
		scheduledExecutorService.scheduleAtFixedRate(RequestsTask, 1, 1, TimeUnit.SECONDS);
	}

	/**
	 * Sends overall CPU and RAM points newer than each session's last timestamp, then returns the
	 * newest common timestamp, which is used as the next lower bound. A null fromTimestamp returns
	 * null with no database reads.
	 */
	private Long retrieveNewAllServicesMetrics(Long fromTimestamp) {
		if (fromTimestamp == null) return null;

		Map<Long, Number> latestCpuMetricsFromHsqlDb = HsqlDbDataHandler.getAllServicesCpuMetricsFromHsqlDb(fromTimestamp);
		Map<Long, Number> latestUsedRamInBytesMetricsFromHsqlDb = HsqlDbDataHandler.getAllServicesRamSumBytesMetricsFromHsqlDb(fromTimestamp);
		Map<Long, Map<String, Number>> latestRamBytesMetricsFromHsqlDb = HsqlDbDataHandler.getAllServicesRamBytesMetricsFromHsqlDb(fromTimestamp);
		Map<Long, Map<String, Number>> latestRamPercentMetricsFromHsqlDb = HsqlDbDataHandler.getAllServicesRamPercentageMetricsFromHsqlDb(fromTimestamp);

		if (_logger.isDebugEnabled()) {
			_logger.debug("--current statistics-- from "	+ new Date(fromTimestamp));
		}

		Map<Long, RamMemoryUtilization> ramUtilization = calculateServicesUsedRamPercentage(latestRamBytesMetricsFromHsqlDb, latestRamPercentMetricsFromHsqlDb);
		Set<Long> timestampKeys;
		// Iterates over whichever series has more timestamps. A point is sent only when CPU, RAM
		// bytes and RAM percent all exist for that timestamp. If CPU has 5 timestamps and RAM has
		// 4, the unmatched CPU timestamp is skipped.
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

		Long minMetricsTimestamp = getLastMetricMinTimestamp(latestCpuMetricsFromHsqlDb, latestUsedRamInBytesMetricsFromHsqlDb);

		for (WebSocketSessionWrapper wrapper : sessionWrappers) {
			if (_logger.isTraceEnabled()) {
				_logger.trace("Within for, session id=" + wrapper.getSession().getId() + ", latestTimestamp:" + new Date(wrapper.getLatestRetrievedMetricTimestamp()));
			}
			long latestRetrievedMetricTimestamp = wrapper.getLatestRetrievedMetricTimestamp();
			WebSocketSession session = wrapper.getSession();

			if (!timestampKeys.isEmpty()) {
				for (Long metricTimestamp : timestampKeys) {
					// Strictly greater, so a point that equals the session's last timestamp is not
					// sent again.
					boolean sendMessage = metricTimestamp > latestRetrievedMetricTimestamp;
					if (_logger.isTraceEnabled()) {
						_logger.trace("METRIC, Is latest greater than received:" + sendMessage + ", timestamp=" + new Date(metricTimestamp) + ", latestRetrievedMetricTimestamp=" + new Date(latestRetrievedMetricTimestamp));
					}
					// These casts assume CPU values are stored as Double and RAM byte values as
					// Long. Any other Number subtype throws, and the outer task's catch then logs
					// it.
					Double cpuUsagePercent = (Double) latestCpuMetricsFromHsqlDb.get(metricTimestamp);
					Long ramUsageBytes = (Long) latestUsedRamInBytesMetricsFromHsqlDb.get(metricTimestamp);
					Double ramUsagePercent  = null;
					if (ramUtilization.get(metricTimestamp) != null) {
						ramUsagePercent = ramUtilization.get(metricTimestamp).usedRamPerc;
					}

					if (cpuUsagePercent != null && ramUsageBytes != null && ramUsagePercent != null) {
						ServicesStatisticsUsageMessage servicesStatisticsUsageMessage = new ServicesStatisticsUsageMessage(metricTimestamp, cpuUsagePercent, ramUsagePercent, ramUsageBytes);
						if (sendMessage) {
							// Each send is caught on its own, so one closed session does not stop
							// the other points or sessions.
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

		return minMetricsTimestamp;
	}

	private void retrieveNewAllServicesMetricsPerService() {
		Set<String> serviceNames = servicesMap.keySet();
		for (String serviceName : serviceNames) {
			boolean serviceTieredStorage = internalApiDelegator.isServiceTieredStorage(serviceName);
			Long fromTimestamp = getCpuAndRamTimestampsPerService(serviceName);
			retrieveNewMetricsPerServiceAndSendMessage(fromTimestamp, serviceName, serviceTieredStorage);
		}
	}

	private void retrieveNewAllServicesBlobStoreOffHeapMetricsPerService() {
		Collection<ExtendedProcessingUnitWrapper> wrappers = servicesMap.values();
		for (ExtendedProcessingUnitWrapper serviceWrapper : wrappers) {
			ExtendedProcessingUnit processingUnit = serviceWrapper.getProcessingUnit();
			// Only stateful services labelled memoryxtend have blob-store off-heap metrics. A
			// missing label becomes null through getOrNull, so those services are skipped.
			if ("stateful".equals(processingUnit.getProcessingUnitType()) && "memoryxtend".equals(JavaScalaUtil.getOrNull(processingUnit.getProcessingUnitLabel()))) {
				String serviceName = processingUnit.getName();
				Long fromTimestamp = getBlobstoreOffheapTimestampsPerService(serviceName);
				retrieveNewBlobStoreOffheapMetricsPerServiceAndSendMessage(fromTimestamp, serviceName);
			}
		}
	}


	private Map<String, Map<String, Map<Integer, Long>>> retrieveAllSpacesDataTypeReadCountMetrics() {
		// Starts the read-count window 7000 ms back, the 5000 ms task period plus 2000 ms of
		// slack. At now = 1,000,000 it reads from 993,000, so a row written just before the
		// previous tick is still picked up.
		long fromTime = System.currentTimeMillis() -5000 -2000;
		Map<String, Map<String, Map<Integer, Long>>> dataTypeReadCountMetrics = HsqlDbDataHandler.getDataTypeReadCountFromHsqlDbPerService(fromTime);
		return dataTypeReadCountMetrics;
	}

	private Map<String, Map<String, Map<Integer, Long>>> retrieveAllSpacesDataTypeReadCountMetrics2() {
		// Uses the same 7000 ms look-back as the method above, but reads the RAM data-type read
		// counts instead.
		long fromTime = System.currentTimeMillis() -5000 -2000;
		Map<String, Map<String, Map<Integer, Long>>> dataTypeReadCountMetrics = HsqlDbDataHandler.getRAMDataTypeReadCountFromHsqlDbPerService(fromTime);
		return dataTypeReadCountMetrics;
	}

	/**
	 * Sends the current host utilization to one session only. Each send is caught and logged, so
	 * one failure does not stop the rest.
	 */
	private void retrieveExistingServicesHostUtilizationInfoPerService(WebSocketSession session) {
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
	 * Fetches host utilization once and sends every event to every session. Each send is caught on
	 * its own, so one failed session or event does not stop the rest.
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
}
