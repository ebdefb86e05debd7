package com.mileren.newwebui.websockets.handlers;
import com.mileren.manager.rest.delegators.InternalApiDelegator;
import com.mileren.manager.rest.model.ExtendedProcessingUnit;
import com.mileren.newwebui.HsqlDbDataHandler;
import com.mileren.newwebui.websockets.Message;
import com.mileren.newwebui.websockets.events.dashboard.SpaceStatisticsThroughputOperationsHistoryMessage;
import com.mileren.newwebui.websockets.events.dashboard.SpaceStatisticsThroughputOperationsMessage;
import com.mileren.newwebui.websockets.handlers.wrappers.ExtendedProcessingUnitWrapper;
import com.mileren.newwebui.websockets.handlers.wrappers.WebSocketSessionWrapper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.annotation.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

public class WebSocketSessionHandler extends TextWebSocketHandler {
	@Resource
	private InternalApiDelegator internalApiDelegator;

	private static Logger _logger = LoggerFactory.getLogger(WebSocketSessionHandler.class.getName());

	/**
	 * This map is static, so every instance of this handler shares one session registry.
	 * ConcurrentHashMap lets its values be iterated while sessions are added or removed.
	 */
	private static Map<String, WebSocketSessionWrapper> sessions = new ConcurrentHashMap<>();

	/**
	 * servicesMap stays null until assigned, and the per-service history methods dereference it
	 * without a check.
	 */
	private Map<String, ExtendedProcessingUnitWrapper> servicesMap = null;

	/*
	Total used ram in % and ram available, stored per timestamp
	 */
	private class RamMemoryUtilization {
		final Double usedRamPerc;
		final Long memoryHeapMax;

		RamMemoryUtilization(Double usedRamPerc, Long memoryHeapMax) {
			this.usedRamPerc = usedRamPerc;
			this.memoryHeapMax = memoryHeapMax;
		}
	}

	// sums used and available ram of all host/pid keys per timestamp
	private Map<Long, RamMemoryUtilization> calculateServicesUsedRamPercentage(Map<Long, Map<String, Number>> ramBytesMetricsFromHsqlDb,
																			   Map<Long, Map<String, Number>> ramPercentMetricsFromHsqlDb) {
		RamMemoryUtilization ramMemoryUtilization;
		Map<Long, RamMemoryUtilization> retValue = new HashMap<>(); // timestamp to ram utilization

		Set<Long> keys = ramBytesMetricsFromHsqlDb.keySet();
		if (_logger.isTraceEnabled()) {
			_logger.trace("ramBytesMetricsFromHsqlDb=" + Arrays.toString(ramBytesMetricsFromHsqlDb.entrySet().toArray(new Map.Entry[0])) +
					", ramPercentMetricsFromHsqlDb=" + Arrays.toString(ramPercentMetricsFromHsqlDb.entrySet().toArray(new Map.Entry[0])));
		}

		for (Long timestamp : keys) {
			Map<String, Number> bytesInternalMap = ramBytesMetricsFromHsqlDb.get(timestamp);
			Map<String, Number> percentInternalMap = ramPercentMetricsFromHsqlDb.get(timestamp);
			// Only timestamps present in both maps are reported. Timestamps that exist only in the
			// percent map are never visited, because iteration runs over the bytes map keys.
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
				// A host/pid that has only a bytes value or only a percent value for this
				// timestamp is left out of both sums, so the two totals always cover the same
				// processes.
				if (null == usedBytes || null == usedPerc) {
					continue;
				}
				// usedPerc is the used share of the heap, so used bytes divided by it gives the
				// heap size. For example, 200 bytes used at 0.25 gives 800 bytes available.
				final double ramAvailable = usedBytes / usedPerc;
				// Compound assignment to a long truncates the double quotient, so each host/pid
				// adds a whole number of bytes.
				allServicesTotalRamAvailable += ramAvailable;
				allServicesTotalUsedRam += usedBytes;
				if (_logger.isTraceEnabled()) {
					_logger.trace("hostPidKey=" + hostPidKey + "usedBytes:" + usedBytes + ", usedPerc=" + usedPerc + ", ramAvailable=" + ramAvailable);
				}
			}
			// The ratio of summed used bytes to summed heap sizes weights each process by its heap
			// size rather than averaging the percentages. For example, 100 of 400 plus 300 of 600
			// gives 400/1000 = 0.4.
			double allServicesTotalUsedRamPercent = (double) allServicesTotalUsedRam / (double) allServicesTotalRamAvailable;

			if (_logger.isDebugEnabled()) {
				_logger.debug("allServicesTotalUsedRamPercent:" + allServicesTotalUsedRamPercent + ", timestamp=" + timestamp + ", date=" + new Date(timestamp));
			}
			ramMemoryUtilization = new RamMemoryUtilization(allServicesTotalUsedRamPercent, allServicesTotalRamAvailable);
			retValue.put(timestamp, ramMemoryUtilization);

		}
		if (_logger.isDebugEnabled()) {
			_logger.debug("Before return ram usage in percent map=" + retValue);
		}
		return retValue;
	}

	/**
	 * Returns the smaller of the two maps' last keys, or null when both maps are empty. "Last"
	 * means last in key iteration order, so this is the newest timestamp only if the maps iterate
	 * in ascending time order.
	 */
	private Long getLastMetricMinTimestamp(Map<Long, Number> latestCpuMetricsFromHsqlDb, Map<Long, Number> latestUsedRamInBytesMetricsFromHsqlDb) {
		Long cpuLast = null;
		Long ramLast = null;
		if (!latestCpuMetricsFromHsqlDb.isEmpty()) {
			// The keys are copied to a list only to index the final key.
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
		return Math.min(cpuLast, ramLast);
	}

	/**
	 * These helpers return null when no session is open. When sessions exist but none has recorded
	 * a timestamp yet, they return the default history start. Otherwise they return the oldest
	 * timestamp across all sessions, so data is fetched from the point the furthest-behind session
	 * still needs.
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
		// Collections.min is reached only with a non-empty list, so it cannot throw here.
		return timestamps.isEmpty() ? getDefaultFromTimestamp() : Collections.min(timestamps);
	}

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
	 * Start of the history window: the current time minus HsqlDbDataHandler.HISTORY_TIME_FRAME, in
	 * milliseconds.
	 */
	private static long getDefaultFromTimestamp() {
		return System.currentTimeMillis() - HsqlDbDataHandler.HISTORY_TIME_FRAME;
	}

	/**
	 * Sends the full history window of all-services throughput to one session. Returns the
	 * timestamp of the last message built, or null if the list is empty or anything failed. Any
	 * Throwable is logged and swallowed, so a failure here does not close the session.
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

			// The all-services call passes null for the first two arguments and false for tiered
			// storage. The notify-sent map fills the last three map slots.
			final List<SpaceStatisticsThroughputOperationsMessage> existingSpaceStatisticsThroughputOperationsMessageList = createSpaceOperationsThroughputMessages(
					null, null, false, latestSpaceWriteThroughputFromHsqlDb, latestSpaceReadThroughputFromHsqlDb,
					latestSpaceReadMultipleThroughputFromHsqlDb, latestSpaceTakeThroughputFromHsqlDb, latestSpaceTakeMultipleThroughputFromHsqlDb,
					latestSpaceExecuteThroughputFromHsqlDb, latestSpaceChangeThroughputFromHsqlDb, latestSpaceUpdateThroughputFromHsqlDb,
					latestSpaceNotifyAckThroughputFromHsqlDb, latestSpaceNotifySentThroughputFromHsqlDb, latestSpaceNotifySentThroughputFromHsqlDb,
					latestSpaceNotifySentThroughputFromHsqlDb);

			sendMessage(new Message("space-operations-throughput-history",
					new SpaceStatisticsThroughputOperationsHistoryMessage(existingSpaceStatisticsThroughputOperationsMessageList)), session);
			// The last element's timestamp is taken as the newest, which depends on
			// createSpaceOperationsThroughputMessages returning messages in time order.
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
	 * servicesMap must be set before this runs. It is null until assigned, and calling entrySet on
	 * null throws before the per-service try.
	 */
	private void retrieveExistingAllServicesSpaceOperationsThroughputAndLatencyPerService(WebSocketSession session) {
		final Set<Map.Entry<String, ExtendedProcessingUnitWrapper>> entries = servicesMap.entrySet();

		for (Map.Entry<String, ExtendedProcessingUnitWrapper> serviceEntry : entries) {
			try {
				ExtendedProcessingUnit service = serviceEntry.getValue().getProcessingUnit();
				// Only services whose processing unit type is "stateful" get throughput history.
				// Other types are skipped without sending a message.
				if ("stateful".equals(service.getProcessingUnitType())) {
					final String serviceName = serviceEntry.getKey();
					boolean serviceTieredStorage = internalApiDelegator.isServiceTieredStorage(serviceName);
					// When a service's history has a last timestamp, it is recorded on every open
					// session, not just the one being sent to. This moves the per-service starting
					// point for all of them.
					Long lastTimestamp = retrieveExistingServiceSpaceOperationsThroughputAndLatencyPerService(session, serviceName, serviceTieredStorage);
					if (lastTimestamp != null) {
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
	 * Builds and sends one service's throughput history to the session. Unlike the all-services
	 * variant this does not catch exceptions; the caller's per-service try handles them. Returns
	 * the last message timestamp, or null if no messages were built.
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

		// Both tiered storage maps are always queried. Whether they affect the messages is decided
		// by serviceTieredStorage inside createSpaceOperationsThroughputMessages.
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

}
