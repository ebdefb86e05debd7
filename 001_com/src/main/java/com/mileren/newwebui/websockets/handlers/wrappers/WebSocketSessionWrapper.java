/*
 * Pairs one websocket session with per-session tracking state: a latest retrieved metric
 * timestamp, global and per-service timestamps for space-operation throughput and CPU/RAM,
 * per-service blob-store offheap timestamps, and the session's list of requests. The two global
 * Long setters ignore null, while the per-service setters store whatever they are given. The maps
 * and the list are plain collections with no locking.
 */
package com.mileren.newwebui.websockets.handlers.wrappers;

import com.mileren.manager.rest.model.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.web.socket.WebSocketSession;

public class WebSocketSessionWrapper {
    private final WebSocketSession session;
    /**
     * Primitive, so it reads 0 until first set.
     */
    private long latestRetrievedMetricTimestamp;
    /**
     * Null until a non-null value is first set.
     */
    private Long latestSpaceOperationTpTimestamp;
    private Long latestAllServicesCpuAndRamTimestamp;
    private Map<String, Long> latestSpaceOperationTpTimestampsPerService = new HashMap<>();
    private Map<String, Long> latestCpuAndRamTimestampsPerService = new HashMap<>();
    private Map<String, Long> latestBlobStoreOffheapTimestampsPerService = new HashMap<>();
    private List<Request> requests = new ArrayList<>();

    public WebSocketSessionWrapper(WebSocketSession session) {
        this.session = session;
    }

    public WebSocketSession getSession() {
        return session;
    }

    /**
     * Drops the service's entries from the space-operation and CPU/RAM maps only; any blob-store
     * offheap entry for it stays.
     */
    public void removeService(String serviceName) {
        latestSpaceOperationTpTimestampsPerService.remove(serviceName);
        latestCpuAndRamTimestampsPerService.remove(serviceName);
    }

    public long getLatestRetrievedMetricTimestamp() {
        return latestRetrievedMetricTimestamp;
    }

    public void setLatestRetrievedMetricTimestamp(long latestRetrievedMetricTimestamp) {
        this.latestRetrievedMetricTimestamp = latestRetrievedMetricTimestamp;
    }

    public Long getLatestSpaceOperationTpTimestamp() {
        return latestSpaceOperationTpTimestamp;
    }

    /**
     * A null argument is ignored, so the last known timestamp survives; once set, this field never
     * returns to null.
     */
    public void setLatestSpaceOperationTpTimestamp(Long latestSpaceOperationTpTimestamp) {
        if (latestSpaceOperationTpTimestamp != null) {
            this.latestSpaceOperationTpTimestamp = latestSpaceOperationTpTimestamp;
        }
    }

    public Long getLatestAllServicesCpuAndRamTimestamp() {
        return latestAllServicesCpuAndRamTimestamp;
    }

    public void setLatestAllServicesCpuAndRamTimestamp(Long latestAllServicesCpuAndRamTimestamp) {
        if (latestAllServicesCpuAndRamTimestamp != null) {
            this.latestAllServicesCpuAndRamTimestamp = latestAllServicesCpuAndRamTimestamp;
        }
    }

    /**
     * Unlike the global setters, a null timestamp is stored here as a null entry.
     */
    public void setLatestSpaceOperationTpTimestampsPerService(String serviceName, Long timestamp) {
        latestSpaceOperationTpTimestampsPerService.put(serviceName, timestamp);
    }

    /**
     * Returns null both when the service has no entry and when null was stored for it.
     */
    public Long getLatestSpaceOperationTpTimestampsPerService(String serviceName) {
        return latestSpaceOperationTpTimestampsPerService.get(serviceName);
    }

    public void setLatestCpuAndRamTimestampsPerService(String serviceName, Long timestamp) {
        latestCpuAndRamTimestampsPerService.put(serviceName, timestamp);
    }

    public Long getLatestCpuAndRamTimestampsPerService(String serviceName) {
        return latestCpuAndRamTimestampsPerService.get(serviceName);
    }

    public void setLatestBlobStoreOffheapTimestampsPerService(String serviceName, Long timestamp) {
        latestBlobStoreOffheapTimestampsPerService.put(serviceName, timestamp);
    }

    public Long getLatestBlobStoreOffheapTimestampsPerService(String serviceName) {
        return latestBlobStoreOffheapTimestampsPerService.get(serviceName);
    }

    /**
     * Returns the live list; setRequests replaces it wholesale and accepts null.
     */
    public List<Request> getRequests() {
        return requests;
    }

    public void setRequests(List<Request> requests) {
        this.requests = requests;
    }
}
