/*
 * Names the event types sent over the web UI's web sockets as string constants, grouped for the
 * dashboard, a single service, spaces, topology and client requests. Statistic and throughput
 * events come in pairs, one name with a "-history" suffix and one without.
 */
package com.mileren.newwebui.websockets;

public interface WebSocketEventTypes {

    String SERVER_TIMESTAMP = "server-timestamp";
    String SYSTEM_VERSION = "version";

    // Dashboard
    String SERVICES_STATISTICS_HISTORY = "services-stats-history";
    String SERVICES_STATISTICS = "services-stats";
    String SPACE_OPERATIONS_THROUGHPUT_HISTORY = "space-operations-throughput-history";
    String SPACE_OPERATIONS_THROUGHPUT = "space-operations-throughput";

    // Service
    String SERVICE_STATISTICS_HISTORY = "service-stats-history";
    String SERVICE_STATISTICS = "service-stats";
    /**
     * The wire value uses the short "mx" form rather than the constant's full name.
     */
    String SERVICE_MEMORY_XTEND_STATISTICS_HISTORY = "service-mx-stats-history";
    String SERVICE_MEMORY_XTEND_STATISTICS = "service-mx-stats";
    String SERVICE_HOSTS_UTILIZATION = "service-hosts-utilization";

    /**
     * Same throughput pair as the dashboard's, scoped to one service by the "service-" prefix.
     */
    String SERVICE_SPACE_OPERATIONS_THROUGHPUT_HISTORY = "service-space-operations-throughput-history";
    String SERVICE_SPACE_OPERATIONS_THROUGHPUT = "service-space-operations-throughput";

    // Space
    String SPACE_ADDED = "space-added";
    String SPACE_REMOVED = "space-removed";
    String SPACE_OBJECTS_UPDATED = "space-objects-updated";
    String DISK_SIZE_UPDATED = "disk-size-updated";
    /**
     * The wire value has an underscore before "read", unlike the hyphens elsewhere, and listeners
     * must match it exactly.
     */
    String SPACE_DATA_TYPE_READ_COUNT_UPDATED = "space-data-type_read-count-updated";
    String SPACE_CACHE_HIT_UPDATED = "space-cache-hit-updated";
    String SPACE_INSTANCES_READ_COUNT_DELTAS = "space-instances-read-count-deltas";
    String SPACE_INSTANCES_RAM_READ_COUNT_DELTAS = "space-instances-ram-read-count-deltas";
    String SPACE_INSTANCES_USED_RAM = "space-instances-used-ram";
    String SPACE_SERVICE_NAME = "space-service-name";
    String SPACE_TOTAL_MAX_HEAP_UPDATED = "space-total-max-heap-updated";
    String SPACE_NUM_OF_PARTITIONS_UPDATED = "space-num-of-partitions-updated";

    // Topology
    String SERVICE_ADDED = "service-added";
    String SERVICE_REMOVED = "service-removed";
    String SERVICE_UPDATED = "service-updated";

    /**
     * Instance-level counterparts of the service added, removed and updated events.
     */
    String SERVICE_INSTANCES_ADDED = "service-instances-added";
    String SERVICE_INSTANCES_REMOVED = "service-instances-removed";
    String SERVICE_INSTANCES_UPDATED = "service-instances-updated";

    //UI client's requests
    String REQUEST_INFO = "requests-info";
}
