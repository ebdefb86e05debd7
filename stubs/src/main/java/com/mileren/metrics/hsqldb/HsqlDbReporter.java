// Stand-in for the grid platform's reporter that writes metrics into the HSQLDB metrics database
// (jdbc:hsqldb:mem:metricsdb, the one the manager's UI reads). In the process of the stand-in grid
// it creates a table a predefined metric and writes samples measured from the grid, one in each
// five-second slot of the clock, the slot by which the UI's queries add them up: the CPU and heap
// (as fractions) of each container's process, for each processing unit instance in it;
// for each primary space instance (the one that serves), its write and read throughput, the reads
// of each of its types and the hits of each index. Samples older than ten minutes are dropped.
package com.mileren.metrics.hsqldb;

import com.j_spaces.core.cache.TypeData;
import com.mileren.cluster.activeelection.SpaceMode;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.ralrario.admin.gsc.GridServiceContainer;
import org.ralrario.admin.internal.admin.DefaultAdmin;
import org.ralrario.admin.internal.space.DefaultSpaceInstance;
import org.ralrario.admin.pu.ProcessingUnit;
import org.ralrario.admin.pu.ProcessingUnitInstance;
import org.ralrario.admin.space.SpaceInstance;
import org.ralrario.admin.vm.VirtualMachineStatistics;
import org.slf4j.LoggerFactory;

public class HsqlDbReporter {
    private static final String URL = "jdbc:hsqldb:mem:metricsdb";
    private static final long RETENTION = TimeUnit.MINUTES.toMillis(10);
    private static final long SLOT = TimeUnit.SECONDS.toMillis(5);
    private final DefaultAdmin admin;
    /** Of each space instance: the time of the last sample, and its writes and reads then. */
    private final Map<String, long[]> lastOperations = new HashMap<>();
    /** The slot of the last sample. */
    private long lastSlot = -1;

    public HsqlDbReporter(DefaultAdmin admin) {
        this.admin = admin;
    }

    /** Creates the tables, then, checking five times a second, writes a sample at the start of each slot. */
    public void start(ScheduledExecutorService scheduler) {
        try (Connection connection = DriverManager.getConnection(URL, "SA", ""); Statement statement = connection.createStatement()) {
            for (PredefinedSystemMetrics metric : PredefinedSystemMetrics.values())
                statement.execute("CREATE TABLE IF NOT EXISTS " + metric.getTableName() + " (TIME TIMESTAMP, VALUE DOUBLE, PU_NAME VARCHAR(256), "
                        + "PU_INSTANCE_ID VARCHAR(64), PID VARCHAR(32), HOST VARCHAR(256), SPACE_NAME VARCHAR(256), DATA_TYPE_NAME VARCHAR(1024), INDEX VARCHAR(256))");
        } catch (SQLException e) {
            LoggerFactory.getLogger(HsqlDbReporter.class).error("Failed to create the metrics tables", e);
            return;
        }
        scheduler.scheduleWithFixedDelay(this::report, 0, 200, TimeUnit.MILLISECONDS);
    }

    private void report() {
        long now = System.currentTimeMillis();
        if (now / SLOT == lastSlot)
            return;
        lastSlot = now / SLOT;
        try (Connection connection = DriverManager.getConnection(URL, "SA", "")) {
            for (GridServiceContainer container : admin.getGridServiceContainers().getContainers()) {
                ProcessingUnitInstance[] instances = container.getProcessingUnitInstances();
                VirtualMachineStatistics statistics = instances.length == 0 ? null : container.getVirtualMachine().getStatistics();
                if (statistics == null || statistics.isNA())
                    continue;
                String pid = String.valueOf(container.getVirtualMachine().getDetails().getPid());
                for (ProcessingUnitInstance instance : instances) {
                    String[] tags = {instance.getName(), instanceId(instance.getId()), pid, container.getMachine().getHostName(), null, null, null};
                    insert(connection, PredefinedSystemMetrics.PROCESS_CPU_USED_PERCENT, now, statistics.getCpuPerc(), tags);
                    insert(connection, PredefinedSystemMetrics.JVM_MEMORY_HEAP_USED_PERCENT, now, statistics.getMemoryHeapUsedPerc() / 100, tags);
                    insert(connection, PredefinedSystemMetrics.JVM_MEMORY_HEAP_USED_BYTES, now, statistics.getMemoryHeapUsedInBytes(), tags);
                }
            }
            for (ProcessingUnit pu : admin.getProcessingUnits().getProcessingUnits())
                for (SpaceInstance instance : pu.getSpace() == null ? new SpaceInstance[0] : pu.getSpace().getInstances())
                    if (instance.getMode() == SpaceMode.PRIMARY)
                        reportSpaceInstance(connection, pu.getName(), (DefaultSpaceInstance) instance, now);
            for (PredefinedSystemMetrics metric : PredefinedSystemMetrics.values())
                try (PreparedStatement old = connection.prepareStatement("DELETE FROM " + metric.getTableName() + " WHERE TIME < ?")) {
                    old.setTimestamp(1, new Timestamp(now - RETENTION));
                    old.executeUpdate();
                }
        } catch (SQLException | RuntimeException e) {
            LoggerFactory.getLogger(HsqlDbReporter.class).warn("Failed to report the grid's metrics", e);
        }
    }

    private void reportSpaceInstance(Connection connection, String puName, DefaultSpaceInstance instance, long now) throws SQLException {
        String instanceId = instanceId(instance.getId());
        long writes = 0, reads = 0;
        for (TypeData type : instance.getEngine().getCacheManager().getTypes()) {
            writes += type.getWriteCount();
            reads += type.getReadCount();
            String[] tags = {puName, instanceId, null, instance.getMachine().getHostName(), instance.getSpace().getName(), type.getClassName(), null};
            insert(connection, PredefinedSystemMetrics.SPACE_DATA_READ_COUNT, now, type.getReadCount(), tags);
            insert(connection, PredefinedSystemMetrics.SPACE_DATA_READ_COUNT_RAM, now, type.getReadCount(), tags);
            for (Map.Entry<String, Long> index : type.getIndexHits().entrySet()) {
                tags[6] = index.getKey();
                insert(connection, PredefinedSystemMetrics.SPACE_DATA_INDEX_HITS_TOTAL, now, index.getValue(), tags);
            }
        }
        long[] last = lastOperations.put(instance.getId(), new long[]{now, writes, reads});
        if (last != null && now > last[0]) {
            String[] tags = {puName, instanceId, null, instance.getMachine().getHostName(), instance.getSpace().getName(), null, null};
            insert(connection, PredefinedSystemMetrics.SPACE_OPERATIONS_WRITE_TP, now, (writes - last[1]) * 1000.0 / (now - last[0]), tags);
            insert(connection, PredefinedSystemMetrics.SPACE_OPERATIONS_READ_MULTIPLE_TP, now, (reads - last[2]) * 1000.0 / (now - last[0]), tags);
        }
    }

    /** "2_1" of "mySpace~2_1", "1" of "myPu~1". */
    private static String instanceId(String id) {
        return id.substring(id.indexOf('~') + 1);
    }

    /** A sample: its time and value, and its PU_NAME, PU_INSTANCE_ID, PID, HOST, SPACE_NAME, DATA_TYPE_NAME and INDEX. */
    private static void insert(Connection connection, PredefinedSystemMetrics metric, long time, double value, String... tags) throws SQLException {
        try (PreparedStatement insert = connection.prepareStatement("INSERT INTO " + metric.getTableName()
                + " (TIME, VALUE, PU_NAME, PU_INSTANCE_ID, PID, HOST, SPACE_NAME, DATA_TYPE_NAME, INDEX) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            insert.setTimestamp(1, new Timestamp(time));
            insert.setDouble(2, value);
            for (int i = 0; i < tags.length; i++)
                insert.setString(i + 3, tags[i]);
            insert.executeUpdate();
        }
    }
}
