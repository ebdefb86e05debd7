/*
 * Reads recent performance metrics from an HSQLDB database and returns them as plain Java maps,
 * grouped either by time bucket or by service, space, instance or partition. Each SQL text is
 * built once from a metric's table name, prepared on one shared lazily opened connection and
 * cached by its exact text in a static map. Most readers run a statement through executeQuery
 * while holding the lock on that map, then copy the rows into a map. If a read hits a
 * connection-class SQLException, the connection is dropped and every cached statement is cleared,
 * so the next call reconnects and prepares the statements again. If no data source has been set,
 * or a query fails, the readers return empty maps.
 */
package com.mileren.newwebui;

import com.mileren.metrics.MetricManager;
import com.mileren.metrics.hsqldb.HsqlDbReporter;
import com.mileren.metrics.hsqldb.PredefinedSystemMetrics;
import com.mileren.newwebui.utils.Constants.ValueType;
import com.mileren.newwebui.websockets.WebSocketEventTypes;
import com.mileren.newwebui.websockets.handlers.wrappers.ServiceUtilizationAlertsWrapper;
import com.mileren.newwebui.websockets.handlers.wrappers.SpaceInstanceReadOperationsCountWrapper;
import com.mileren.start.SystemBoot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLSyntaxErrorException;
import java.sql.SQLTransientConnectionException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static, so the cached statements and the connection are shared by every caller
 * in the JVM.
 */
public class HsqlDbDataHandler implements WebSocketEventTypes {

    /**
     * Splits a PU instance id into its partition part, which is the text before the first
     * underscore.
     */
    private static final String PARTITION_ID_DELIMETER = "_";

    /**
     * Width of the time buckets used by the history queries; its value is written into the SQL
     * text when the query strings are built.
     */
    public static final long TIME_SEGMENT_IN_SECONDS_FOR_METRICS = 5;

    /**
     * The window, 300000 ms, that the "Existing" readers and the space read-count readers look
     * back over. It is public and not final, so each call uses whatever value the field holds at
     * that moment.
     */
    public static long HISTORY_TIME_FRAME = TimeUnit.MINUTES.toMillis( 5 );
    /**
     * The 60000 ms window used by most of the alert utilization readers.
     */
    private static long UTILIZATION_TIME_FRAME = TimeUnit.MINUTES.toMillis( 1 );

    /**
     * These query strings are built once when the class loads, and each string is the key under
     * which its prepared statement is cached.
     */
    private static final String SELECT_PROCESS_CPU_USED_PERCENT_QUERY = createSelectServicesUtilizationQuery( PredefinedSystemMetrics.PROCESS_CPU_USED_PERCENT );
    private static final String SELECT_JVM_MEMORY_HEAP_USED_PERCENT_QUERY = createSelectServicesUtilizationQuery( PredefinedSystemMetrics.JVM_MEMORY_HEAP_USED_PERCENT );
    private static final String SELECT_JVM_MEMORY_HEAP_USED_BYTES_QUERY = createSelectServicesUtilizationQuery( PredefinedSystemMetrics.JVM_MEMORY_HEAP_USED_BYTES );
    private static final String SELECT_SPACE_REPLICATION_REDO_LOG_USED_PERCENT_QUERY = createSelectServicesUtilizationQuery( PredefinedSystemMetrics.SPACE_REPLICATION_REDO_LOG_USED_PERCENT );
    private static final String SELECT_SPACE_REPLICATION_REDO_LOG_SIZE_QUERY = createSelectServicesUtilizationQuery( PredefinedSystemMetrics.SPACE_REPLICATION_REDO_LOG_SIZE );
    /**
     * Averages CPU percent across every process with a non-empty PU name, per 5-second bucket, to
     * give a single series.
     */
    private static final String SELECT_ALL_SERVICES_USED_CPU_PERCENT_HISTORY_QUERY = createAllServicesSelectAverageUtilizationHistoryQuery( PredefinedSystemMetrics.PROCESS_CPU_USED_PERCENT );
    /**
     * Unlike the CPU series, RAM percent and RAM bytes stay split per host and pid, so they can be
     * read by getExtendedMetricsFromHsqlDb.
     */
    private static final String SELECT_ALL_SERVICES_USED_RAM_PERCENT_HISTORY_QUERY = createAllServicesSelectQueryAverageMetricValueGroupedByHostPidAndTimestamp( PredefinedSystemMetrics.JVM_MEMORY_HEAP_USED_PERCENT );
    private static final String SELECT_ALL_SERVICES_USED_RAM_BYTES_HISTORY_QUERY = createAllServicesSelectQueryAverageMetricValueGroupedByHostPidAndTimestamp( PredefinedSystemMetrics.JVM_MEMORY_HEAP_USED_BYTES );
    /**
     * Total heap bytes across all processes per bucket: each process's samples are averaged first,
     * then the averages are summed.
     */
    private static final String SELECT_SUM_ALL_SERVICES_USED_RAM_BYTES_HISTORY_QUERY = createAllServicesSelectSumUtilizationHistoryQuery( PredefinedSystemMetrics.JVM_MEMORY_HEAP_USED_BYTES );
    private static final String SELECT_USED_RAM_BYTES_HISTORY_QUERY_PER_SERVICE = createSelectQueryAverageMetricValueGroupedByHostPidAndTimestampPerService( PredefinedSystemMetrics.JVM_MEMORY_HEAP_USED_BYTES );
    private static final String SELECT_USED_CPU_PERCENT_HISTORY_QUERY_BY_SERVICE = createSelectAverageUtilizationHistoryQueryPerService( PredefinedSystemMetrics.PROCESS_CPU_USED_PERCENT );
    private static final String SELECT_SUM_USED_RAM_BYTES_HISTORY_QUERY_BY_SERVICE = createSelectSumUtilizationHistoryQueryPerService( PredefinedSystemMetrics.JVM_MEMORY_HEAP_USED_BYTES );
    /**
     * Per-space disk size history; its string parameter is matched against SPACE_NAME.
     */
    private static final String SELECT_SUM_DISK_QUERY_BY_SERVICE = createSelectDiskSizeHistoryQueryPerService( PredefinedSystemMetrics.SPACE_DISK_SIZE );
    private static final String SELECT_USED_RAM_PERCENT_HISTORY_QUERY_BY_SERVICE = createSelectQueryAverageMetricValueGroupedByHostPidAndTimestampPerService( PredefinedSystemMetrics.JVM_MEMORY_HEAP_USED_PERCENT );
    private static final String SELECT_SPACE_BLOBSTORE_OFF_HEAP_USED_PERCENT_HISTORY_QUERY_BY_SERVICE = createSelectAverageUtilizationHistoryQueryPerService( PredefinedSystemMetrics.SPACE_BLOBSTORE_OFF_HEAP_USED_PERCENT );
    private static final String SELECT_SUM_SPACE_BLOBSTORE_OFF_HEAP_USED_BYTES_TOTAL_HISTORY_QUERY_BY_SERVICE = createSelectSumUtilizationHistoryQueryPerService( PredefinedSystemMetrics.SPACE_BLOBSTORE_OFF_HEAP_USED_BYTES_TOTAL );
    private static final String SELECT_AVG_SPACE_BLOBSTORE_CACHE_HIT_PERCENT_QUERY_BY_SERVICE = createSelectAverageUtilizationHistoryQueryPerService( PredefinedSystemMetrics.SPACE_BLOBSTORE_CACHE_HIT_PERCENT );
    /**
     * Raw per-row read counts with no aggregation. The reader keeps the last row for each space,
     * data type and partition.
     */
    private static final String SELECT_SPACE_DATA_TYPE_READ_COUNT_QUERY_BY_SERVICE = getSelectDataTypeSpaceStatistics( PredefinedSystemMetrics.SPACE_DATA_READ_COUNT );
    private static final String SELECT_SPACE_DATA_TYPE_RAM_READ_COUNT_QUERY_BY_SERVICE = getSelectDataTypeSpaceStatistics( PredefinedSystemMetrics.SPACE_DATA_READ_COUNT_RAM );
    /**
     * Has three placeholders: the start time, the space name and the data type name.
     */
    private static final String SELECT_SPACE_DATA_INDEX_HITS_TOTAL_QUERY_BY_SPACE_AND_DATA_TYPE = getSelectDataTypeIndexHitsMetrics();
    /**
     * Totals of read operations per space, instance and bucket, for the all-RAM and overall
     * read-count readers.
     */
    private static final String SELECT_DATA_READ_OPERATIONS_COUNT_FOR_ALL_SPACES = createSelectSpaceDataReadOperationsCountBySpaceAndTime();
    private static final String SELECT_RAM_DATA_READ_OPERATIONS_COUNT_FOR_ALL_SPACES = createSelectSpaceRAMDataReadOperationsCountBySpaceAndTime();
    /**
     * Has exactly the same SQL text as SELECT_JVM_MEMORY_HEAP_USED_BYTES_QUERY, so both share one
     * cached prepared statement.
     */
    private static final String SELECT_JVM_MEMORY_HEAP_USED_BYTES_FOR_ALL_SPACES_LIMITED_BY_LAST_TIME_QUERY = createSelectServicesUtilizationQuery( PredefinedSystemMetrics.JVM_MEMORY_HEAP_USED_BYTES );


    /**
     * Cache of prepared statements keyed by SQL text. Code synchronizes on the map itself whenever
     * it reads or changes it, and the query readers hold the same lock while they read a shared
     * result set.
     */
    private static Map<String, PreparedStatement> preparedStatements = new HashMap<>();

    /**
     * Computed once, when the class loads. Later changes to the reporter setup or to the dev-mode
     * property have no effect on this value.
     */
    private final static boolean isHsqlDbMetricsReporterDefined = checkHsqlDbMetricsReporterDefinition();

    /**
     * Must be set before any query can return rows. Until then, getOrCreateConnection returns null
     * and every reader returns an empty map.
     */
    private static DataSource dataSource;
    /**
     * Volatile so that the check in getOrCreateConnection, which runs without a lock, sees a
     * connection that another thread has just published.
     */
    private static volatile Connection con;
    /**
     * Guards creating, replacing and dropping the shared connection. It is separate from the
     * statement-cache lock.
     */
    private static final Object connectionLock = new Object();

    private static Logger _logger = LoggerFactory.getLogger( HsqlDbDataHandler.class.getName() );

    static {
        // The registered thread clears the cached statements first, then closes the connection
        // those statements were prepared on.
        SystemBoot.addShutdownHook(new Thread( HsqlDbDataHandler.class.getName() ) {
            public void run()
            {
                clearPrepareStatements();
                closeConnection();

            }
        } );

    }

    /**
     * Only replaces the source for future connections. An already open shared connection stays in
     * use until it is reset or closed.
     */
    public static void setDataSource( DataSource dataSource ) {
        HsqlDbDataHandler.dataSource = dataSource;
    }

    /**
     * Closes every cached statement and logs any failure without stopping, then empties the cache
     * so the next lookup prepares the statement again on the current connection.
     */
    private static void clearPrepareStatements() {
        if ( _logger.isDebugEnabled() ) {
            _logger.debug( "Clearing Prepared statements" );
        }
        // Holding the cache lock keeps readers from picking up a statement while it is being
        // closed.
        synchronized ( preparedStatements ) {
            Collection<PreparedStatement> preparedStatementsCollection = preparedStatements.values();
            for ( PreparedStatement preparedStatement : preparedStatementsCollection ) {
                if ( preparedStatement != null ) {
                    try {
                        preparedStatement.close();
                    } catch ( SQLException e ) {
                        if ( _logger.isWarnEnabled() ) {
                            _logger.warn( "Caught exception closing prepared statement", e );
                        }
                    }
                }
            }
            // Clearing the cache is what forces statements to be prepared again after a connection
            // reset.
            preparedStatements.clear();
            if ( _logger.isDebugEnabled() ) {
                _logger.debug( "Prepared statements cleared" );
            }

        }
    }

    /**
     * True in dev mode, or when the metric manager reports that an HsqlDbReporter-named reporter
     * is defined.
     */
    private static boolean checkHsqlDbMetricsReporterDefinition() {
        MetricManager metricManager = MetricManager.acquire();
        // isDevMode is checked first, so in dev mode the reporter lookup is skipped.
        // MetricManager.acquire() runs either way.
        return isDevMode() || metricManager.isMetricReporterDefined( HsqlDbReporter.class.getName() );
    }

    /**
     * Returns the flag that was fixed when the class loaded.
     */
    public static boolean isHsqlDbMetricsReporterDefined() {
        return isHsqlDbMetricsReporterDefined;
    }

    /**
     * Returns one row per PU name and instance, holding the average VALUE since the bound time,
     * for the alert readers.
     */
    private static String createSelectServicesUtilizationQuery( PredefinedSystemMetrics metric ) {

        // The inner GROUP BY includes VALUE, so repeated identical values count only once. For
        // example, samples 10, 10 and 40 become 10 and 40, and the average is 25, not 20.
        return "SELECT PU_NAME,PU_INSTANCE_ID,AVG(VALUE) AS VALUE " + "FROM ( " + "SELECT PU_NAME,PU_INSTANCE_ID,VALUE " + "FROM " + metric.getTableName() + " WHERE TIME > ? " + "AND PU_NAME!='' " + "GROUP BY PU_NAME,PU_INSTANCE_ID,VALUE" + ") " + "GROUP BY PU_NAME,PU_INSTANCE_ID";
    }

    /**
     * The inner GROUP BY removes rows that repeat the same PID, HOST, TIME and VALUE. The outer
     * query averages what is left across all processes per bucket.
     */
    private static String createAllServicesSelectAverageUtilizationHistoryQuery( PredefinedSystemMetrics metric ) {

        // Buckets are formed by subtracting UNIX_TIMESTAMP(TIME) mod 5. A row at second 1003
        // therefore lands in the bucket starting at second 1000, together with rows at seconds
        // 1000 to 1004.
        return "SELECT AVG(VALUE) AS VALUE,TIMESTAMP(UNIX_TIMESTAMP(TIME) - mod(UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ") ) AS TIME " + "FROM ( " + "SELECT PID, HOST, TIME, VALUE " + "FROM " + metric.getTableName() + " " + "WHERE TIME > ? " + "AND PU_NAME!='' " + "GROUP BY PID, HOST, TIME, VALUE " + ") " + "GROUP BY TIMESTAMP(UNIX_TIMESTAMP(TIME) - " + "MOD ( UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ")" + ")";
    }

    /**
     * Same as the all-services average, except that the second placeholder restricts the rows to
     * one PU name.
     */
    private static String createSelectAverageUtilizationHistoryQueryPerService( PredefinedSystemMetrics metric ) {

        return "SELECT AVG(VALUE) AS VALUE,TIMESTAMP(UNIX_TIMESTAMP(TIME) - mod(UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ") ) AS TIME " + "FROM ( " + "SELECT PID, HOST, TIME, VALUE " + "FROM " + metric.getTableName() + " " + "WHERE TIME > ? " + "AND PU_NAME=? " + "GROUP BY PID, HOST, TIME, VALUE " + ") " + "GROUP BY TIMESTAMP(UNIX_TIMESTAMP(TIME) - " + "MOD ( UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ")" + ")";
    }

    /**
     * For each process the samples in a bucket are averaged, and then those averages are summed
     * per bucket. Example: process A with 100 and 200 gives 150, process B with 300 gives 300, and
     * the bucket total is 450.
     */
    private static String createAllServicesSelectSumUtilizationHistoryQuery( PredefinedSystemMetrics metric ) {

        return "SELECT SUM(VALUE) AS VALUE, TIME FROM ( " + "SELECT PID, " + "AVG(VALUE) AS VALUE," + "HOST," + "TIMESTAMP(UNIX_TIMESTAMP(TIME) - mod(UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ") ) AS TIME " + "FROM ( SELECT TIME,VALUE,HOST,PID " + "FROM " + metric.getTableName() + " " + "WHERE TIME > ? " + "AND PU_NAME!='' " + ") " + "GROUP BY HOST,PID, TIMESTAMP(UNIX_TIMESTAMP(TIME) - " + "MOD ( UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ")" + ")" + ") GROUP BY TIME";
    }

    /**
     * Per-service version of the sum-of-averages query: the second placeholder is the PU name.
     */
    private static String createSelectSumUtilizationHistoryQueryPerService( PredefinedSystemMetrics metric ) {

        return "SELECT SUM(VALUE) AS VALUE, TIME FROM ( " + "SELECT PID, " + "AVG(VALUE) AS VALUE," + "HOST," + "TIMESTAMP(UNIX_TIMESTAMP(TIME) - mod(UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ") ) AS TIME " + "FROM ( SELECT TIME,VALUE,HOST,PID " + "FROM " + metric.getTableName() + " " + "WHERE TIME > ? " + "AND PU_NAME=? " + ") " + "GROUP BY HOST,PID, TIMESTAMP(UNIX_TIMESTAMP(TIME) - " + "MOD ( UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ")" + ")" + ") GROUP BY TIME";
    }

    /**
     * Averages per PU instance within each bucket, then sums across instances. The second
     * placeholder binds SPACE_NAME, not PU_NAME.
     */
    private static String createSelectDiskSizeHistoryQueryPerService( PredefinedSystemMetrics metric ) {

        // Grouping by PU_INSTANCE_ID rather than host and pid means two instances in one process
        // still count separately.
        return "SELECT SUM(VALUE) AS VALUE, TIME FROM ( " + "SELECT AVG(VALUE) AS VALUE," + "TIMESTAMP(UNIX_TIMESTAMP(TIME) - mod(UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ") ) AS TIME " + "FROM ( SELECT TIME,VALUE,PU_INSTANCE_ID " + "FROM " + metric.getTableName() + " " + "WHERE TIME > ? " + "AND SPACE_NAME=? " + ") " + "GROUP BY PU_INSTANCE_ID, TIMESTAMP(UNIX_TIMESTAMP(TIME) - " + "MOD ( UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ")" + ")" + ") GROUP BY TIME";
    }

    /**
     * Adds up VALUE per space, instance and bucket for the disk-or-all read-count table.
     */
    private static String createSelectSpaceDataReadOperationsCountBySpaceAndTime() {

        // Only the start time is bound. Any space with rows in the window shows up in the result.
        return "SELECT SPACE_NAME, PU_INSTANCE_ID, SUM(VALUE) AS VALUE, TIMESTAMP(UNIX_TIMESTAMP(TIME) - mod(UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ") ) AS TIME FROM (SELECT TIME, SPACE_NAME, PU_INSTANCE_ID, DATA_TYPE_NAME, VALUE from " + PredefinedSystemMetrics.SPACE_DATA_READ_COUNT.getTableName() + " WHERE TIME > ? ORDER BY TIME ASC ) GROUP BY SPACE_NAME, PU_INSTANCE_ID, TIMESTAMP(UNIX_TIMESTAMP(TIME) - " + "MOD ( UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ")" + ")";
    }

    private static String createSelectSpaceRAMDataReadOperationsCountBySpaceAndTime() {

        return "SELECT SPACE_NAME, PU_INSTANCE_ID, SUM(VALUE) AS VALUE, TIMESTAMP(UNIX_TIMESTAMP(TIME) - mod(UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ") ) AS TIME FROM (SELECT TIME, SPACE_NAME, PU_INSTANCE_ID, DATA_TYPE_NAME, VALUE from " + PredefinedSystemMetrics.SPACE_DATA_READ_COUNT_RAM.getTableName() + " WHERE TIME > ? ORDER BY TIME ASC ) GROUP BY SPACE_NAME, PU_INSTANCE_ID, TIMESTAMP(UNIX_TIMESTAMP(TIME) - " + "MOD ( UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ")" + ")";
    }

    /**
     * Gives one averaged row per host, pid and bucket, with no total across processes. That
     * per-process split is what getExtendedMetricsFromHsqlDb keys on.
     */
    private static String createAllServicesSelectQueryAverageMetricValueGroupedByHostPidAndTimestamp( PredefinedSystemMetrics metric ) {

        return "SELECT PID,AVG(VALUE) AS VALUE,HOST,TIMESTAMP(UNIX_TIMESTAMP(TIME) - mod(UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ") ) AS TIME " + "FROM ( SELECT TIME,VALUE,HOST,PID " + "FROM " + metric.getTableName() + " " + "WHERE TIME > ? " + "AND PU_NAME!='' " + ") " + "GROUP BY HOST,PID,TIMESTAMP(UNIX_TIMESTAMP(TIME) - " + "MOD ( UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ")" + ")";
    }

    /**
     * Same as the all-services host/pid query, with the second placeholder restricting rows to one
     * PU name.
     */
    private static String createSelectQueryAverageMetricValueGroupedByHostPidAndTimestampPerService( PredefinedSystemMetrics metric ) {

        return "SELECT PID,AVG(VALUE) AS VALUE,HOST,TIMESTAMP(UNIX_TIMESTAMP(TIME) - mod(UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ") ) AS TIME " + "FROM ( SELECT TIME,VALUE,HOST,PID " + "FROM " + metric.getTableName() + " " + "WHERE TIME > ? " + "AND PU_NAME=? " + ") " + "GROUP BY HOST,PID,TIMESTAMP(UNIX_TIMESTAMP(TIME) - " + "MOD ( UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ")" + ")";
    }

    /**
     * The ORDER BY TIME matters: rows arrive oldest first, so later map puts in the reader leave
     * the newest value.
     */
    private static String getSelectDataTypeSpaceStatistics( PredefinedSystemMetrics metric ) {
        return "SELECT SPACE_NAME, PU_INSTANCE_ID, DATA_TYPE_NAME, VALUE FROM " + metric.getTableName() + " WHERE TIME > ? ORDER BY TIME";
    }

    /**
     * Sums index hits per index and bucket for one space and data type, ordered by bucket time.
     * The reader depends on that order to find the latest bucket.
     */
    public static String getSelectDataTypeIndexHitsMetrics() {

        return "SELECT SUM(VALUE) AS VALUE, INDEX, "
                + "TIMESTAMP(UNIX_TIMESTAMP(TIME) - mod(UNIX_TIMESTAMP(TIME), "
                + TIME_SEGMENT_IN_SECONDS_FOR_METRICS
                + ") ) AS TIME FROM "
                + PredefinedSystemMetrics.SPACE_DATA_INDEX_HITS_TOTAL.getTableName()
                + " WHERE TIME > ? AND SPACE_NAME=? AND DATA_TYPE_NAME=? "
                + "GROUP BY INDEX,TIMESTAMP(UNIX_TIMESTAMP(TIME) - "
                + "MOD ( UNIX_TIMESTAMP(TIME), "
                + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ")" + ")"
                + "ORDER BY TIME";
    }

    /**
     * The all-services "Existing" readers pass true, which drops the newest bucket from the
     * five-minute history.
     */
    public static Map<Long, Number> getExistingAllServicesCpuMetricsFromHsqlDb() {
        return getExistingPercentageMetricsFromHsqlDb( SELECT_ALL_SERVICES_USED_CPU_PERCENT_HISTORY_QUERY, true );
    }

    /**
     * Returns long values, so the summed bytes are read with getLong.
     */
    public static Map<Long, Number> getExistingAllServicesRamSumBytesMetricsFromHsqlDb() {
        return getExistingWholeMetricsFromHsqlDb( SELECT_SUM_ALL_SERVICES_USED_RAM_BYTES_HISTORY_QUERY, true );
    }

    /**
     * Returns bucket time mapped to "host:pid" to percent, with the newest bucket dropped.
     */
    public static Map<Long, Map<String, Number>> getExistingAllServicesRamPercentageMetricsFromHsqlDb() {
        return getExtendedMetricsFromHsqlDb( ValueType.DOUBLE_VALUE, System.currentTimeMillis() - HISTORY_TIME_FRAME, SELECT_ALL_SERVICES_USED_RAM_PERCENT_HISTORY_QUERY, true );
    }

    public static Map<Long, Map<String, Number>> getExistingAllServicesRamBytesMetricsFromHsqlDb() {
        return getExtendedMetricsFromHsqlDb( ValueType.LONG_VALUE, System.currentTimeMillis() - HISTORY_TIME_FRAME, SELECT_ALL_SERVICES_USED_RAM_BYTES_HISTORY_QUERY, true );
    }

    /**
     * The per-service "Existing" readers go through an overload that passes false, so the newest
     * bucket is kept.
     */
    public static Map<Long, Number> getExistingCpuMetricsFromHsqlDbPerService( String serviceName ) {
        return getExistingPercentageMetricsFromHsqlDbPerService( serviceName, SELECT_USED_CPU_PERCENT_HISTORY_QUERY_BY_SERVICE );
    }

    /**
     * The serviceName is bound as the second placeholder, the PU name.
     */
    public static Map<Long, Number> getExistingRamSumBytesMetricsFromHsqlDbPerService( String serviceName ) {
        return getExistingWholeMetricsFromHsqlDbPerService( serviceName, SELECT_SUM_USED_RAM_BYTES_HISTORY_QUERY_BY_SERVICE );
    }

    /**
     * The serviceName is bound against SPACE_NAME by this query.
     */
    public static Map<Long, Number> getExistingDiskSizeFromHsqlDbPerService( String serviceName ) {
        return getExistingWholeMetricsFromHsqlDbPerService( serviceName, SELECT_SUM_DISK_QUERY_BY_SERVICE );
    }

    /**
     * Passes false explicitly, so the newest bucket stays in the result.
     */
    public static Map<Long, Map<String, Number>> getExistingRamBytesMetricsFromHsqlDbPerService( String serviceName ) {
        return getExtendedMetricsFromHsqlDb( ValueType.LONG_VALUE, System.currentTimeMillis() - HISTORY_TIME_FRAME, SELECT_USED_RAM_BYTES_HISTORY_QUERY_PER_SERVICE, false, serviceName );
    }

    public static Map<Long, Map<String, Number>> getExistingRamPercentageMetricsFromHsqlDbPerService( String serviceName ) {
        return getExtendedMetricsFromHsqlDb( ValueType.DOUBLE_VALUE, System.currentTimeMillis() - HISTORY_TIME_FRAME, SELECT_USED_RAM_PERCENT_HISTORY_QUERY_BY_SERVICE, false, serviceName );
    }

    /**
     * Off-heap percent history for one service over HISTORY_TIME_FRAME, keeping the newest bucket.
     */
    public static Map<Long, Number> getExistingBlobStoreOffheapUsedPercentMetricsFromHsqlDbPerService( String serviceName ) {
        return getExistingPercentageMetricsFromHsqlDbPerService( serviceName, SELECT_SPACE_BLOBSTORE_OFF_HEAP_USED_PERCENT_HISTORY_QUERY_BY_SERVICE );
    }

    public static Map<Long, Number> getExistingSumBlobStoreOffheapUsedBytesMetricsFromHsqlDbPerService( String serviceName ) {
        return getExistingWholeMetricsFromHsqlDbPerService( serviceName, SELECT_SUM_SPACE_BLOBSTORE_OFF_HEAP_USED_BYTES_TOTAL_HISTORY_QUERY_BY_SERVICE );
    }

    /**
     * The readers that take fromTime use the caller's start time instead of HISTORY_TIME_FRAME,
     * and they drop the newest bucket.
     */
    public static Map<Long, Number> getAllServicesRamSumBytesMetricsFromHsqlDb( long fromTime ) {

        return getValueMetricsFromHsqlDb( ValueType.LONG_VALUE, fromTime, SELECT_SUM_ALL_SERVICES_USED_RAM_BYTES_HISTORY_QUERY, true );
    }

    /**
     * The serviceName is bound as the query's second placeholder.
     */
    public static Map<Long, Number> getRamSumBytesMetricsFromHsqlDbByService( long fromTime, String serviceName ) {

        return getValueMetricsFromHsqlDb( ValueType.LONG_VALUE, fromTime, SELECT_SUM_USED_RAM_BYTES_HISTORY_QUERY_BY_SERVICE, true, serviceName );
    }

    /**
     * Passes serviceName as the space name, which the disk query matches against SPACE_NAME.
     */
    public static Map<Long, Number> getDiskSizeFromHsqlDbByService( long fromTime, String serviceName ) {

        return getValueMetricsFromHsqlDb( ValueType.LONG_VALUE, fromTime, SELECT_SUM_DISK_QUERY_BY_SERVICE, true, serviceName );
    }

    /**
     * Covers only the last 10000 ms, about two 5-second buckets, then returns the index hits of
     * one bucket.
     */
    public static Map<String, Long> getDataTypeIndexHitsMetricsFromHsqlDbByService( String spaceName, String dataTypeName ) {
        // With the newest bucket removed, this window normally leaves the bucket just before it.
        // For example, buckets at seconds 100, 105 and 110 leave 105.
        long fromTime = System.currentTimeMillis() - 10000;
        return getIndexHitsMetricsFromHsqlDb( fromTime, true, spaceName, dataTypeName );
    }

    /**
     * CPU values are read as doubles.
     */
    public static Map<Long, Number> getAllServicesCpuMetricsFromHsqlDb( long fromTime ) {

        return getValueMetricsFromHsqlDb( ValueType.DOUBLE_VALUE, fromTime, SELECT_ALL_SERVICES_USED_CPU_PERCENT_HISTORY_QUERY, true );
    }

    public static Map<Long, Number> getCpuMetricsFromHsqlDbByService( long fromTime, String serviceName ) {

        return getValueMetricsFromHsqlDb( ValueType.DOUBLE_VALUE, fromTime, SELECT_USED_CPU_PERCENT_HISTORY_QUERY_BY_SERVICE, true, serviceName );
    }

    /**
     * The window is computed on each call from the current HISTORY_TIME_FRAME.
     */
    public static Map<String, Map<String, List<SpaceInstanceReadOperationsCountWrapper>>> getSpaceInstancesReadOperationCountsMetrics() {
        long fromTime = System.currentTimeMillis() - HISTORY_TIME_FRAME;
        return getSpaceValuesMetricsFromHsqlDb( fromTime, SELECT_DATA_READ_OPERATIONS_COUNT_FOR_ALL_SPACES );
    }

    public static Map<String, Map<String, List<SpaceInstanceReadOperationsCountWrapper>>> getSpaceInstancesRAMReadOperationCountsMetrics() {
        long fromTime = System.currentTimeMillis() - HISTORY_TIME_FRAME;
        return getSpaceValuesMetricsFromHsqlDb( fromTime, SELECT_RAM_DATA_READ_OPERATIONS_COUNT_FOR_ALL_SPACES );
    }

    /**
     * Bucket time mapped to "host:pid" to percent, starting at fromTime, with the newest bucket
     * dropped.
     */
    public static Map<Long, Map<String, Number>> getAllServicesRamPercentageMetricsFromHsqlDb( long fromTime ) {

        return getExtendedMetricsFromHsqlDb( ValueType.DOUBLE_VALUE, fromTime, SELECT_ALL_SERVICES_USED_RAM_PERCENT_HISTORY_QUERY, true );
    }

    public static Map<Long, Map<String, Number>> getRamPercentageMetricsFromHsqlDbByService( long fromTime, String serviceName ) {

        return getExtendedMetricsFromHsqlDb( ValueType.DOUBLE_VALUE, fromTime, SELECT_USED_RAM_PERCENT_HISTORY_QUERY_BY_SERVICE, true, serviceName );
    }

    public static Map<Long, Map<String, Number>> getAllServicesRamBytesMetricsFromHsqlDb( long fromTime ) {

        return getExtendedMetricsFromHsqlDb( ValueType.LONG_VALUE, fromTime, SELECT_ALL_SERVICES_USED_RAM_BYTES_HISTORY_QUERY, true );
    }

    public static Map<Long, Map<String, Number>> getRamBytesMetricsFromHsqlDbByService( long fromTime, String serviceName ) {

        return getExtendedMetricsFromHsqlDb( ValueType.LONG_VALUE, fromTime, SELECT_USED_RAM_BYTES_HISTORY_QUERY_PER_SERVICE, true, serviceName );
    }

    /**
     * Uses the double reader and drops the newest bucket.
     */
    public static Map<Long, Number> getBlobStoreOffheapUsedPercentMetricsFromHsqlDbPerService( long fromTime, String serviceName ) {
        return getValueMetricsFromHsqlDb( ValueType.DOUBLE_VALUE, fromTime, SELECT_SPACE_BLOBSTORE_OFF_HEAP_USED_PERCENT_HISTORY_QUERY_BY_SERVICE, true, serviceName );
    }

    /**
     * Returns space name, then data type, then partition number, mapped to the last read count
     * seen since fromTime.
     */
    public static Map<String, Map<String, Map<Integer, Long>>> getDataTypeReadCountFromHsqlDbPerService( long fromTime ) {
        return getValueDataTypeSpaceOperationFromHsqlDb( fromTime, SELECT_SPACE_DATA_TYPE_READ_COUNT_QUERY_BY_SERVICE );
    }

    public static Map<String, Map<String, Map<Integer, Long>>> getRAMDataTypeReadCountFromHsqlDbPerService( long fromTime ) {
        return getValueDataTypeSpaceOperationFromHsqlDb( fromTime, SELECT_SPACE_DATA_TYPE_RAM_READ_COUNT_QUERY_BY_SERVICE );
    }

    public static Map<Long, Number> getSumBlobStoreOffheapUsedBytesMetricsFromHsqlDbPerService( long fromTime, String serviceName ) {
        return getValueMetricsFromHsqlDb( ValueType.LONG_VALUE, fromTime, SELECT_SUM_SPACE_BLOBSTORE_OFF_HEAP_USED_BYTES_TOTAL_HISTORY_QUERY_BY_SERVICE, true, serviceName );
    }

    /**
     * Reads the last 10000 ms and drops the newest bucket, which usually leaves one or two
     * buckets.
     */
    public static Map<Long, Number> getAvgBlobStoreCacheHitPercentMetricsFromHsqlDbPerService( String serviceName ) {
        long fromTime = System.currentTimeMillis() - 10000;
        return getValueMetricsFromHsqlDb( ValueType.DOUBLE_VALUE, fromTime, SELECT_AVG_SPACE_BLOBSTORE_CACHE_HIT_PERCENT_QUERY_BY_SERVICE, true, serviceName );
    }

    /**
     * Wraps the double reader with the start time fixed at now minus HISTORY_TIME_FRAME.
     */
    private static Map<Long, Number> getExistingPercentageMetricsFromHsqlDb( String query, boolean removeLatestTimestamp ) {
        return getValueMetricsFromHsqlDb( ValueType.DOUBLE_VALUE, System.currentTimeMillis() - HISTORY_TIME_FRAME, query, removeLatestTimestamp );
    }

    /**
     * The trailing string argument picks the String varargs overload, which passes false for
     * removeLastTimestamp.
     */
    private static Map<Long, Number> getExistingPercentageMetricsFromHsqlDbPerService( String serviceName, String query ) {
        return getValueMetricsFromHsqlDb( ValueType.DOUBLE_VALUE, System.currentTimeMillis() - HISTORY_TIME_FRAME, query, serviceName );
    }

    private static Map<Long, Number> getExistingWholeMetricsFromHsqlDb( String query, boolean removeLatestTimestamp ) {
        return getValueMetricsFromHsqlDb( ValueType.LONG_VALUE, System.currentTimeMillis() - HISTORY_TIME_FRAME, query, removeLatestTimestamp );
    }

    private static Map<Long, Number> getExistingWholeMetricsFromHsqlDbPerService( String serviceName, String query ) {
        return getValueMetricsFromHsqlDb( ValueType.LONG_VALUE, System.currentTimeMillis() - HISTORY_TIME_FRAME, query, serviceName );
    }

    /**
     * The all-services throughput readers add up every row of the metric's table per bucket, with
     * no PU filter.
     */
    public static Map<Long, Number> getSpaceWriteOperationThroughput( long fromTime ) {
        return getSpaceOperationThroughput( fromTime, PredefinedSystemMetrics.SPACE_OPERATIONS_WRITE_TP );
    }

    public static Map<Long, Number> getSpaceReadOperationThroughput( long fromTime ) {
        return getSpaceOperationThroughput( fromTime, PredefinedSystemMetrics.SPACE_OPERATIONS_READ_TP );
    }

    public static Map<Long, Number> getSpaceReadMultipleOperationThroughput( long fromTime ) {
        return getSpaceOperationThroughput( fromTime, PredefinedSystemMetrics.SPACE_OPERATIONS_READ_MULTIPLE_TP );
    }

    public static Map<Long, Number> getSpaceTakeOperationThroughput( long fromTime ) {
        return getSpaceOperationThroughput( fromTime, PredefinedSystemMetrics.SPACE_OPERATIONS_TAKE_TP );
    }

    public static Map<Long, Number> getSpaceTakeMultipleOperationThroughput( long fromTime ) {
        return getSpaceOperationThroughput( fromTime, PredefinedSystemMetrics.SPACE_OPERATIONS_TAKE_MULTIPLE_TP );
    }

    public static Map<Long, Number> getSpaceExecuteOperationThroughput( long fromTime ) {
        return getSpaceOperationThroughput( fromTime, PredefinedSystemMetrics.SPACE_OPERATIONS_EXECUTE_TP );
    }

    public static Map<Long, Number> getSpaceChangeOperationThroughput( long fromTime ) {
        return getSpaceOperationThroughput( fromTime, PredefinedSystemMetrics.SPACE_OPERATIONS_CHANGE_TP );
    }

    public static Map<Long, Number> getSpaceUpdateOperationThroughput( long fromTime ) {
        return getSpaceOperationThroughput( fromTime, PredefinedSystemMetrics.SPACE_OPERATIONS_UPDATE_TP );
    }

    public static Map<Long, Number> getSpaceNotifyAckOperationThroughput( long fromTime ) {
        return getSpaceOperationThroughput( fromTime, PredefinedSystemMetrics.SPACE_OPERATIONS_AFTER_LISTENER_TRIGGER_TP );
    }

    public static Map<Long, Number> getSpaceNotifySentOperationThroughput( long fromTime ) {
        return getSpaceOperationThroughput( fromTime, PredefinedSystemMetrics.SPACE_OPERATIONS_BEFORE_LISTENER_TRIGGER_TP );
    }

    /**
     * The per-service throughput readers add up only the rows whose PU_NAME equals serviceName.
     */
    public static Map<Long, Number> getSpaceWriteOperationThroughputPerService( long fromTime, String serviceName ) {
        return getSpaceOperationThroughputPerService( fromTime, serviceName, PredefinedSystemMetrics.SPACE_OPERATIONS_WRITE_TP );
    }

    public static Map<Long, Number> getSpaceReadOperationThroughputPerService( long fromTime, String serviceName ) {
        return getSpaceOperationThroughputPerService( fromTime, serviceName, PredefinedSystemMetrics.SPACE_OPERATIONS_READ_TP );
    }

    public static Map<Long, Number> getSpaceReadMultipleOperationThroughputPerService( long fromTime, String serviceName ) {
        return getSpaceOperationThroughputPerService( fromTime, serviceName, PredefinedSystemMetrics.SPACE_OPERATIONS_READ_MULTIPLE_TP );
    }

    public static Map<Long, Number> getSpaceTakeOperationThroughputPerService( long fromTime, String serviceName ) {
        return getSpaceOperationThroughputPerService( fromTime, serviceName, PredefinedSystemMetrics.SPACE_OPERATIONS_TAKE_TP );
    }

    public static Map<Long, Number> getSpaceTakeMultipleOperationThroughputPerService( long fromTime, String serviceName ) {
        return getSpaceOperationThroughputPerService( fromTime, serviceName, PredefinedSystemMetrics.SPACE_OPERATIONS_TAKE_MULTIPLE_TP );
    }

    public static Map<Long, Number> getSpaceExecuteOperationThroughputPerService( long fromTime, String serviceName ) {
        return getSpaceOperationThroughputPerService( fromTime, serviceName, PredefinedSystemMetrics.SPACE_OPERATIONS_EXECUTE_TP );
    }

    public static Map<Long, Number> getSpaceChangeOperationThroughputPerService( long fromTime, String serviceName ) {
        return getSpaceOperationThroughputPerService( fromTime, serviceName, PredefinedSystemMetrics.SPACE_OPERATIONS_CHANGE_TP );
    }

    public static Map<Long, Number> getSpaceUpdateOperationThroughputPerService( long fromTime, String serviceName ) {
        return getSpaceOperationThroughputPerService( fromTime, serviceName, PredefinedSystemMetrics.SPACE_OPERATIONS_UPDATE_TP );
    }

    public static Map<Long, Number> getSpaceWriteTieredStorageOperationThroughputPerService( long fromTime, String serviceName ) {
        return getSpaceOperationThroughputPerService( fromTime, serviceName, PredefinedSystemMetrics.SPACE_TIERED_STORAGE_WRITE_TP );
    }

    public static Map<Long, Number> getSpaceReadTieredStorageOperationThroughputPerService( long fromTime, String serviceName ) {
        return getSpaceOperationThroughputPerService( fromTime, serviceName, PredefinedSystemMetrics.SPACE_TIERED_STORAGE_READ_TP );
    }

    public static Map<Long, Number> getSpaceNotifyAckOperationThroughputPerService( long fromTime, String serviceName ) {
        return getSpaceOperationThroughputPerService( fromTime, serviceName, PredefinedSystemMetrics.SPACE_OPERATIONS_AFTER_LISTENER_TRIGGER_TP );
    }

    public static Map<Long, Number> getSpaceNotifySentOperationThroughputPerService( long fromTime, String serviceName ) {
        return getSpaceOperationThroughputPerService( fromTime, serviceName, PredefinedSystemMetrics.SPACE_OPERATIONS_BEFORE_LISTENER_TRIGGER_TP );
    }

    /**
     * Builds the SQL on every call. The cache key is the text, so repeated calls for the same
     * metric reuse one cached statement.
     */
    private static Map<Long, Number> getSpaceOperationThroughputPerService( long fromTime, String serviceName, PredefinedSystemMetrics metric ) {
        // The inner select has no GROUP BY, so every sample in a bucket is added to the SUM.
        String query = "SELECT SUM(VALUE) AS VALUE, TIMESTAMP(UNIX_TIMESTAMP(TIME) - mod(UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ") ) AS TIME " + "FROM (SELECT TIME, VALUE FROM " + metric.getTableName() + " WHERE TIME > ? AND PU_NAME=?) " + "GROUP BY TIMESTAMP(UNIX_TIMESTAMP(TIME) - " + "MOD ( UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ")" + ")";
        // Drops the newest bucket from the throughput series.
        return getValueMetricsFromHsqlDb( ValueType.DOUBLE_VALUE, fromTime, query, true, serviceName );
    }

    /**
     * Same as the per-service variant without the PU_NAME placeholder, with debug logging around
     * the read.
     */
    private static Map<Long, Number> getSpaceOperationThroughput( long fromTime, PredefinedSystemMetrics metric ) {
        String query = "SELECT SUM(VALUE) AS VALUE, TIMESTAMP(UNIX_TIMESTAMP(TIME) - mod(UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ") ) AS TIME " + "FROM (SELECT TIME, VALUE FROM " + metric.getTableName() + " WHERE TIME > ?) " + "GROUP BY TIMESTAMP(UNIX_TIMESTAMP(TIME) - " + "MOD ( UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ")" + ")";
        if ( _logger.isDebugEnabled() ) {
            _logger.debug( "Space metric, table name [" + metric.getTableName() + "]" );
        }
        Map<Long, Number> metrics = getValueMetricsFromHsqlDb( ValueType.DOUBLE_VALUE, fromTime, query, true );
        if ( _logger.isDebugEnabled() ) {
            _logger.debug( "AFTER getting space metric, table name [" + metric.getTableName() + "]" );
        }
        return metrics;
    }

    /**
     * Passes an empty array, so executeQuery binds only the start time.
     */
    private static Map<Long, Number> getValueMetricsFromHsqlDb( ValueType type, long fromTime, String query, boolean removeLastTimestamp ) {
        return getValueMetricsFromHsqlDb( type, fromTime, query, removeLastTimestamp, new String[0] );
    }

    /**
     * Convenience overload for calls that bind strings and keep the newest bucket.
     */
    private static Map<Long, Number> getValueMetricsFromHsqlDb( ValueType type, long fromTime, String query, String... parameters ) {
        return getValueMetricsFromHsqlDb( type, fromTime, query, false, parameters );
    }


    /**
     * Returns space name, then partition, mapped to a list of per-instance bucket totals for the
     * read-count queries. Unlike the other readers, it prepares and executes the statement itself
     * instead of calling executeQuery.
     */
    private static Map<String, Map<String, List<SpaceInstanceReadOperationsCountWrapper>>> getSpaceValuesMetricsFromHsqlDb( long fromTime, String query )
    {

        // Stays empty, not null, on any failure or when there is no connection.
        Map<String, Map<String, List<SpaceInstanceReadOperationsCountWrapper>>> retMap = new HashMap<>();
        Connection connection = null;
        try {
            ResultSet resultSet = null;
            // May be null if no data source is set. getPreparedStatement then returns null and no
            // query runs.
            connection = getOrCreateConnection();
            // Only the start time is bound, which matches the single placeholder in both
            // read-count queries.
            PreparedStatement preparedStatement = getPreparedStatement( connection, query );
            if ( preparedStatement != null ) {
                preparedStatement.setTimestamp( 1, new Timestamp( fromTime ) );
                long startTimestamp = System.currentTimeMillis();
                resultSet = preparedStatement.executeQuery();
                if ( _logger.isDebugEnabled() ) {
                    _logger.debug( "Executing query [" + query + "] from time [" + new Date( fromTime ) + "] took [" + (System.currentTimeMillis() - startTimestamp) + "] msec." );
                }
            }

            // A null resultSet means nothing was executed, so the empty map is returned.
            if ( resultSet != null ) {
                while ( resultSet.next() ) {
                    try {
                        // JDBC getLong returns 0 for an SQL NULL.
                        Long value = resultSet.getLong( "value" );
                        String spaceName = resultSet.getString( "space_name" );
                        String puInstanceId = resultSet.getString( "pu_instance_id" );
                        // Takes the text before the first underscore, or the whole id if there is
                        // none. For example, "3_1" becomes "3" and "3" stays "3", so both land
                        // under the same partition.
                        String partitionId = puInstanceId.contains( PARTITION_ID_DELIMETER ) ? puInstanceId.substring( 0, puInstanceId.indexOf( '_' ) ) : puInstanceId;
                        if ( _logger.isTraceEnabled() ) {
                            _logger.trace( value + " | " + spaceName + " | " + puInstanceId + " | " + partitionId );
                        }

                        // Spaces and then partitions are created on first sight. The inner
                        // LinkedHashMap keeps partitions in the order they first appear.
                        Map<String, List<SpaceInstanceReadOperationsCountWrapper>> spaceInstancesWrappersMap = retMap.computeIfAbsent( spaceName, k -> new LinkedHashMap<>() );
                        List<SpaceInstanceReadOperationsCountWrapper> spaceInstanceReadOperationsCountWrappersList = spaceInstancesWrappersMap.computeIfAbsent( partitionId, k -> new ArrayList<>( 30 ) );
                        // Each row adds one entry, so a partition's list holds one wrapper per
                        // instance and bucket, in row order.
                        spaceInstanceReadOperationsCountWrappersList.add( new SpaceInstanceReadOperationsCountWrapper( spaceName, partitionId, puInstanceId, value ) );
                    } catch ( SQLException e ) {
                        // A failure reading one row is logged and the loop moves on to the next
                        // row.
                        if ( _logger.isErrorEnabled() ) {
                            _logger.error( e.toString(), e );
                        }
                    }
                }
            }

        } catch ( SQLSyntaxErrorException exc ) {
            // Syntax errors are logged, and the connection is kept.
            handleSqlSyntaxErrorException( exc );

        } catch ( SQLTransientConnectionException | SQLNonTransientConnectionException e ) {
            _logger.warn( "Failed to get Space Values Metrics by running query [{}] due to", query, e );
            // Only connection-class errors reset the shared connection.
            resetConnectionIfNeeded( e , connection);
        } catch ( SQLException e ) {
            if ( _logger.isErrorEnabled() ) {
                _logger.error( "Failed to get Space Values Metrics by running query [{}] due to", query, e );
            }
        }
        // Returns whatever rows were read before any failure.
        return retMap;
    }

    // Returns the index hits of the latest remaining time segment
    private static Map<String, Long> getIndexHitsMetricsFromHsqlDb( long fromTime, boolean removeLastTimestamp, String...parameters )
    {

        // The LinkedHashMap keeps buckets in row order. Because the query orders by TIME, the last
        // entry is the newest bucket.
        Map<Long, Map<String, Long>> resultMap = new LinkedHashMap<>();
        Connection connection = null;
        try {
            // Returns an empty map right away when there is no data source. The second call
            // returns the same connection.
            if (getOrCreateConnection() == null) {
                return Collections.emptyMap();
            }

            connection = getOrCreateConnection();
            // The lock is held until the result set has been fully read, because the cached
            // statement and its result set are shared.
            synchronized ( preparedStatements ) {
            // Binds the start time, then the space name and the data type name, in that order.
            ResultSet resultSet = executeQuery( connection, SELECT_SPACE_DATA_INDEX_HITS_TOTAL_QUERY_BY_SPACE_AND_DATA_TYPE, fromTime, parameters );

            if ( resultSet != null ) {
                // Ends up holding the last row's bucket time, which is the newest bucket because
                // of the ORDER BY.
                Long timestamp = null;
                while ( resultSet.next() ) {
                    try {
                        Timestamp time = resultSet.getTimestamp( "TIME" );
                        timestamp = time.getTime();
                        Long value = resultSet.getLong( "VALUE" );
                        String index = resultSet.getString("INDEX");
                        if ( _logger.isTraceEnabled() ) {
                            _logger.trace( time + " | " + value );
                        }
                        // Index names within one bucket are unique because the query groups by
                        // INDEX and bucket.
                        Map<String, Long> innerMap = resultMap.get( timestamp );
                        if ( innerMap == null ) {
                            innerMap = new HashMap<>();
                            resultMap.put( timestamp, innerMap );
                        }
                        innerMap.put( index, value );

                    } catch ( SQLException e ) {
                        if ( _logger.isErrorEnabled() ) {
                            _logger.error( e.toString(), e );
                        }
                    }
                }
                // Removes the newest bucket. Example: with buckets 100 and 105 read, only 100 is
                // left.
                if ( removeLastTimestamp && timestamp != null ) {
                    resultMap.remove( timestamp );
                }

            }
            }
        } catch ( SQLSyntaxErrorException exc ) {
            handleSqlSyntaxErrorException( exc );

        } catch ( SQLTransientConnectionException | SQLNonTransientConnectionException e ) {
            _logger.warn( "Failed to get index hits info by running query [{}] due to", SELECT_SPACE_DATA_INDEX_HITS_TOTAL_QUERY_BY_SPACE_AND_DATA_TYPE, e );
            resetConnectionIfNeeded( e , connection);
        } catch ( SQLException e ) {
            if ( _logger.isErrorEnabled() ) {
                _logger.error( "Failed to get index hits info by running query [{}] due to", SELECT_SPACE_DATA_INDEX_HITS_TOTAL_QUERY_BY_SPACE_AND_DATA_TYPE, e );
            }
        }

        // Returns an empty map if no rows were read, if the read failed, or if the only bucket was
        // the one removed.
        if ( resultMap.isEmpty() ) {
            return Collections.emptyMap();
        } else {
            // Takes the last entry in insertion order, which is the newest remaining bucket's map
            // from index to hit count.
            Map.Entry<Long, Map<String, Long>>[] resultArray = resultMap.entrySet().toArray( new Map.Entry[0] );
            return resultArray[resultArray.length - 1].getValue();
        }
    }

    /**
     * Returns bucket start time in epoch ms mapped to one value, in ascending time order.
     * A later row with the same time replaces the earlier one.
     */
    private static Map<Long, Number> getValueMetricsFromHsqlDb( ValueType type, long fromTime, String query, boolean removeLastTimestamp, String... parameters ) {

        // The TreeMap is what gives ascending bucket order and lets lastKey pick out the newest
        // bucket.
        TreeMap<Long, Number> retValue = new TreeMap<>();
        Connection connection = null;
        try {
            connection = getOrCreateConnection();
            synchronized ( preparedStatements ) {
            // Binds the start time and then each string in order. An empty array binds only the
            // start time.
            ResultSet resultSet = executeQuery( connection, query, fromTime, parameters );

            if ( resultSet != null ) {
                Long timestamp = null;
                while ( resultSet.next() ) {
                    try {
                        Timestamp time = resultSet.getTimestamp( "TIME" );
                        // Epoch ms of this row's bucket.
                        timestamp = time.getTime();
                        Number value;
                        // The ValueType decides whether the column is read as a long or a double
                        // before it is boxed as a Number.
                        if ( type.equals( ValueType.LONG_VALUE ) ) {
                            value = resultSet.getLong( "VALUE" );
                        } else {
                            value = resultSet.getDouble( "VALUE" );
                        }
                        if ( _logger.isTraceEnabled() ) {
                            _logger.trace( time + " | " + value );
                        }
                        retValue.put( timestamp, value );

                    } catch ( SQLException e ) {
                        if ( _logger.isErrorEnabled() ) {
                            _logger.error( e.toString(), e );
                        }
                    }
                }
                // Removes the newest bucket, the last key in time order.
                if ( removeLastTimestamp && !retValue.isEmpty() ) {
                    retValue.remove( retValue.lastKey() );
                }

            }
            }
        } catch ( SQLSyntaxErrorException exc ) {
            // Syntax errors, including those thrown by the execute itself, end the read and leave
            // the map as built so far.
            handleSqlSyntaxErrorException( exc );

        } catch ( SQLTransientConnectionException | SQLNonTransientConnectionException e ) {
            _logger.warn( "Failed to get metrics by running query [{}] due to", query, e );
            // Passing the connection used for this read lets the reset skip a connection that
            // another thread has already replaced.
            resetConnectionIfNeeded( e ,connection);
        } catch ( SQLException e ) {
            if ( _logger.isErrorEnabled() ) {
                _logger.error( "Failed to get metrics by running query [{}] due to", query, e );
            }
        }
        // Returns the sorted map, which is empty on failure.
        return retValue;
    }

    private static Map<String, Map<String, Map<Integer, Long>>> getValueDataTypeSpaceOperationFromHsqlDb( long fromTime, String query ) {
        // The outer LinkedHashMap keeps spaces in first-seen order; the inner maps are unordered
        // HashMaps.
        Map<String, Map<String, Map<Integer, Long>>> retValue = new LinkedHashMap<>();
        Connection connection = null;

        try {
            connection = getOrCreateConnection();
            synchronized ( preparedStatements ) {
            // Passing null makes executeQuery skip string binding; the query has only the time
            // placeholder.
            ResultSet resultSet = executeQuery( connection, query, fromTime, null );

            if ( resultSet != null ) {
                while ( resultSet.next() ) {
                    try {
                        Long value = resultSet.getLong( "VALUE" );
                        String spaceName = resultSet.getString( "SPACE_NAME" );
                        String instanceId = resultSet.getString( "PU_INSTANCE_ID" );
                        String dataTypeName = resultSet.getString( "DATA_TYPE_NAME" );

                        // Parses the text before the first underscore as an integer. For example,
                        // "2_1" gives 2 and "4" gives 4.
                        Integer partitionId = instanceId.contains( PARTITION_ID_DELIMETER ) ? Integer.valueOf( instanceId.substring( 0, instanceId.indexOf( PARTITION_ID_DELIMETER ) ) ) : Integer.valueOf( instanceId );

                        if ( _logger.isTraceEnabled() ) {
                            _logger.trace( "Value:" + value );
                        }
                        // The map for a space is created the first time a row for that space is
                        // seen.
                        Map<String, Map<Integer, Long>> spaceReadCountsMap = retValue.get( spaceName );
                        if ( spaceReadCountsMap == null ) {
                            spaceReadCountsMap = new HashMap<>();
                            retValue.put( spaceName, spaceReadCountsMap );
                        }
                        Map<Integer, Long> dataTypeMap = spaceReadCountsMap.get( dataTypeName );
                        if ( dataTypeMap == null ) {
                            dataTypeMap = new HashMap<>();
                            spaceReadCountsMap.put( dataTypeName, dataTypeMap );
                        }
                        // Rows come in time order, so a later row replaces an earlier one for the
                        // same partition. Ids "1" and "1_1" both write to partition 1.
                        dataTypeMap.put( partitionId, value );

                    } catch ( SQLException e ) {
                        if ( _logger.isErrorEnabled() ) {
                            _logger.error( e.toString(), e );
                        }
                    }
                }
            }
            }
        } catch ( SQLSyntaxErrorException exc ) {
            handleSqlSyntaxErrorException( exc );

        } catch ( SQLTransientConnectionException | SQLNonTransientConnectionException e ) {
            _logger.warn( "Failed to get Data Type Space Operation by running query [{}] due to", query, e );
            resetConnectionIfNeeded( e ,connection);
        } catch ( SQLException e ) {
            if ( _logger.isErrorEnabled() ) {
                _logger.error( "Failed to get Data Type Space Operation by running query [{}] due to", query, e );
            }
        }
        return retValue;
    }

    /**
     * Key format used inside each bucket, for example host "h1" and pid "1234" give "h1:1234".
     */
    private static String createHostPidKey( String host, String pid ) {
        return host + ":" + pid;
    }

    /**
     * Passes an empty array, so only the start time is bound.
     */
    private static Map<Long, Map<String, Number>> getExtendedMetricsFromHsqlDb( ValueType type, long fromTime, String query, boolean removeLastTimestamp ) {
        return getExtendedMetricsFromHsqlDb( type, fromTime, query, removeLastTimestamp, new String[0] );
    }

    /**
     * Returns bucket time mapped to a map of "host:pid" to value, in ascending time order.
     * removeLastTimestamp drops the whole newest bucket.
     */
    private static Map<Long, Map<String, Number>> getExtendedMetricsFromHsqlDb( ValueType type, long fromTime, String query, boolean removeLastTimestamp, String... parameters ) {

        // Sorted by bucket time, so lastKey is the newest bucket.
        TreeMap<Long, Map<String, Number>> retValue = new TreeMap<>();

        Connection connection = null;
        try {
            connection = getOrCreateConnection();
            synchronized ( preparedStatements ) {
            // The cache lock is held until all rows have been read.
            ResultSet resultSet = executeQuery( connection, query, fromTime, parameters );

            if ( resultSet != null ) {
                // Holds the last row's time; only the TreeMap's lastKey is used to pick the bucket
                // to remove.
                Timestamp time = null;
                while ( resultSet.next() ) {
                    try {
                        time = resultSet.getTimestamp( "TIME" );
                        long timestamp = time.getTime();

                        Number value;
                        if ( type.equals( ValueType.LONG_VALUE ) ) {
                            value = resultSet.getLong( "VALUE" );
                        } else {
                            value = resultSet.getDouble( "VALUE" );
                        }
                        // HOST and PID are read as strings and joined into the inner map key.
                        String host = resultSet.getString( "HOST" );
                        String pid = resultSet.getString( "PID" );
                        if ( _logger.isTraceEnabled() ) {
                            _logger.trace( time + " | " + value + " | " + host + " | " + pid );
                        }
                        // A HashMap is enough inside a bucket; the buckets themselves are kept in
                        // time order.
                        Map<String, Number> internalMap = retValue.computeIfAbsent( timestamp, k-> new HashMap<>());
                        internalMap.put( createHostPidKey( host, pid ), value );

                    } catch ( SQLException e ) {
                        if ( _logger.isErrorEnabled() ) {
                            _logger.error( e.toString(), e );
                        }
                    }
                }
                // Drops the newest bucket along with every host:pid value it held.
                if ( removeLastTimestamp && !retValue.isEmpty() ) {
                    retValue.remove( retValue.lastKey() );
                }

            }
            }
        } catch ( SQLSyntaxErrorException exc ) {
            // Syntax and other non-connection errors only log; the shared connection stays open.
            handleSqlSyntaxErrorException( exc );

        } catch ( SQLTransientConnectionException | SQLNonTransientConnectionException e ) {
            _logger.warn( "Failed to get Extended Metrics by running query [{}] due to", query, e );
            resetConnectionIfNeeded( e ,connection);
        } catch ( SQLException e ) {
            if ( _logger.isErrorEnabled() ) {
                _logger.error( "Failed to get Extended Metrics by running query [{}] due to", query, e );
            }
        }
        return retValue;

    }

    /**
     * Logs the two listed error codes at warn level and every other syntax error at error level.
     */
    private static void handleSqlSyntaxErrorException( SQLSyntaxErrorException exc ) {
        // The codes come from SQLException.getErrorCode.
        if ( exc.getErrorCode() == -5501 || exc.getErrorCode() == -421 ) {
            if ( _logger.isWarnEnabled() ) {
                _logger.warn( exc.toString(), exc );
            }
        } else {
            if ( _logger.isErrorEnabled() ) {
                _logger.error( exc.toString(), exc );
            }
        }
    }

    /**
     * Returns PU name mapped to a wrapper holding each instance's average CPU over the last
     * minute.
     */
    public static Map<String, ServiceUtilizationAlertsWrapper> getCpuUtilizationInfoFromHsqlDb() {
        return getAlertsUtilizationInfoFromHsqlDb( ValueType.DOUBLE_VALUE, SELECT_PROCESS_CPU_USED_PERCENT_QUERY, System.currentTimeMillis() - UTILIZATION_TIME_FRAME );
    }

    public static Map<String, ServiceUtilizationAlertsWrapper> getRamUtilizationPercentInfoFromHsqlDb() {
        return getAlertsUtilizationInfoFromHsqlDb( ValueType.DOUBLE_VALUE, SELECT_JVM_MEMORY_HEAP_USED_PERCENT_QUERY, System.currentTimeMillis() - UTILIZATION_TIME_FRAME );
    }

    public static Map<String, ServiceUtilizationAlertsWrapper> getRamUtilizationBytesInfoFromHsqlDb() {
        return getAlertsUtilizationInfoFromHsqlDb( ValueType.LONG_VALUE, SELECT_JVM_MEMORY_HEAP_USED_BYTES_QUERY, System.currentTimeMillis() - UTILIZATION_TIME_FRAME );
    }

    public static Map<String, ServiceUtilizationAlertsWrapper> getReplicationRedologSizeUtilizationInfoFromHsqlDb() {
        return getAlertsUtilizationInfoFromHsqlDb( ValueType.LONG_VALUE, SELECT_SPACE_REPLICATION_REDO_LOG_SIZE_QUERY, System.currentTimeMillis() - UTILIZATION_TIME_FRAME );
    }

    public static Map<String, ServiceUtilizationAlertsWrapper> getReplicationRedologUsedPercentUtilizationInfoFromHsqlDb() {
        return getAlertsUtilizationInfoFromHsqlDb( ValueType.DOUBLE_VALUE, SELECT_SPACE_REPLICATION_REDO_LOG_USED_PERCENT_QUERY, System.currentTimeMillis() - UTILIZATION_TIME_FRAME );
    }

    /**
     * Uses HISTORY_TIME_FRAME, five minutes, instead of the one-minute window that the other alert
     * readers use.
     */
    public static Map<String, ServiceUtilizationAlertsWrapper> getSpaceInstancesRamUtilizationBytesInfoFromHsqlDb() {
        return getAlertsUtilizationInfoFromHsqlDb( ValueType.LONG_VALUE, SELECT_JVM_MEMORY_HEAP_USED_BYTES_FOR_ALL_SPACES_LIMITED_BY_LAST_TIME_QUERY, System.currentTimeMillis() - HISTORY_TIME_FRAME );
    }

    /**
     * Builds one wrapper per PU name from rows of PU name, instance and average value.
     */
    private static Map<String, ServiceUtilizationAlertsWrapper> getAlertsUtilizationInfoFromHsqlDb( ValueType utilizationAlertType, String query, long fromTimestamp ) {
        // The LinkedHashMap keeps PU names in the order they first appear in the rows.
        Map<String, ServiceUtilizationAlertsWrapper> resultsMap = new LinkedHashMap<>();

        Connection connection = null;
        try {

            connection = getOrCreateConnection();
            synchronized ( preparedStatements ) {
            // Only the start time is bound; the utilization queries have one placeholder.
            ResultSet resultSet = executeQuery( connection, query, fromTimestamp, null );

            if ( resultSet != null ) {
                if ( _logger.isDebugEnabled() ) {
                    _logger.debug( "Select alerts query, utilizationAlertType=" + utilizationAlertType + ", fromTimestamp=" + fromTimestamp + ", fromTimestamp date:" + new Date( fromTimestamp ) + ", query=" + query );
                }
                while ( resultSet.next() ) {
                    try {
                        Number avgUtilization;
                        // Long types read VALUE as a long, and all other types read it as a
                        // double.
                        if ( utilizationAlertType.equals( ValueType.LONG_VALUE ) ) {
                            avgUtilization = resultSet.getLong( "VALUE" );
                        } else {
                            avgUtilization = resultSet.getDouble( "VALUE" );
                        }

                        String puName = resultSet.getString( "PU_NAME" );
                        String puInstanceId = resultSet.getString( "PU_INSTANCE_ID" );
                        if ( _logger.isTraceEnabled() ) {
                            _logger.trace( puName + " | " + avgUtilization + " | " + puInstanceId );
                        }

                        // Instances of the same PU are added to one wrapper created on first
                        // sight.
                        ServiceUtilizationAlertsWrapper serviceUtilizationAlertsWrapper = resultsMap.get( puName );
                        if ( serviceUtilizationAlertsWrapper == null ) {
                            serviceUtilizationAlertsWrapper = new ServiceUtilizationAlertsWrapper( puName );
                            resultsMap.put( puName, serviceUtilizationAlertsWrapper );
                        }
                        // The query groups by PU name and instance, so each instance adds one
                        // average.
                        serviceUtilizationAlertsWrapper.addInstanceAvgUtilization( puInstanceId, avgUtilization );

                    } catch ( SQLException e ) {
                        if ( _logger.isErrorEnabled() ) {
                            _logger.error( e.toString(), e );
                        }
                    }
                }

            }
            }

        } catch ( SQLSyntaxErrorException exc ) {
            handleSqlSyntaxErrorException( exc );
        } catch ( SQLTransientConnectionException | SQLNonTransientConnectionException e ){
            _logger.warn( "Failed to get alerts utilization info by running query [{}] due to", query, e );
            resetConnectionIfNeeded( e ,connection);
        }
        catch ( SQLException e ) {
            if ( _logger.isErrorEnabled() ) {
                _logger.error( "Failed to get alerts utilization info by running query [{}] due to", query, e );
            }

        }
        if ( _logger.isDebugEnabled() ) {
            _logger.debug( "Select alerts query, results=" + Arrays.toString( resultsMap.entrySet().toArray( new Map.Entry[0] ) ) );
        }
        // Returns the map even when empty, for example with no connection or a failed query.
        return resultsMap;
    }

    /**
     * Binds the time as parameter 1 and the strings from parameter 2 on, in order, so their count
     * and order must match the query's placeholders. Returns null when there is no connection or
     * the statement could not be prepared. Callers hold the lock on preparedStatements until the
     * result set is read, because the cached statement and its result set are shared.
     */
    private static ResultSet executeQuery( Connection connection, String query, long fromTimestamp, String... parameters ) throws SQLException
    {
        // Stays null when getPreparedStatement returns null, for instance when there is no
        // connection.
        ResultSet resultSet = null;

        // The statement comes from the shared cache, so the caller must hold the cache lock, as
        // the method comment requires.
        PreparedStatement preparedStatement = getPreparedStatement( connection, query );
        if ( preparedStatement != null ) {
            preparedStatement.setTimestamp( 1, new Timestamp( fromTimestamp ) );
            // A null array skips string binding; an empty array binds nothing beyond the time.
            if ( parameters != null ) {
                int index = 2;
                for ( String param : parameters ) {
                    preparedStatement.setString( index++, param );
                }
            }
            long startTimestamp = System.currentTimeMillis();
            // Under JDBC, executing a statement again closes the result set it returned before,
            // which is why two threads must not share it without the lock.
            resultSet = preparedStatement.executeQuery();
            if ( _logger.isDebugEnabled() ) {
                _logger.debug( "Executing query [" + query + "] with parameters [" + (parameters == null ? "-" : Arrays.toString( parameters )) + "] " + "from time [" + new Date( fromTimestamp ) + "] took [" + (System.currentTimeMillis() - startTimestamp) + "] msec." );
            }
        }

        return resultSet;
    }

    /**
     * Returns the cached statement for this exact SQL text, or prepares and caches a new one.
     * Returns null if the connection is null or preparing fails with a syntax error.
     */
    public static PreparedStatement getPreparedStatement( Connection connection, String query ) throws SQLException {
        PreparedStatement preparedStatement = null;
        if (connection != null) {
            synchronized ( preparedStatements ) {
                // The lock is reentrant, so readers that already hold it can call this method.
                preparedStatement = preparedStatements.get( query );
                if ( preparedStatement == null ) {
                    try {
                            // A statement is cached only if preparing it succeeds; a failed
                            // prepare is attempted again on the next call.
                            preparedStatement = connection.prepareStatement( query );
                            preparedStatements.put( query, preparedStatement );
                    } catch ( SQLSyntaxErrorException e ) {
                        // The listed code is logged at debug level and other syntax errors at
                        // error level. In both cases null is returned.
                        if ( e.getErrorCode() == -5501 ) {
                            if ( _logger.isDebugEnabled() ) {
                                _logger.debug( e.toString() );
                            }
                        } else {
                            if ( _logger.isErrorEnabled() ) {
                                _logger.error( e.toString(), e );
                            }
                        }
                    }
                }
            }
        }
        // Other SQLExceptions from prepareStatement are passed on to the caller.
        return preparedStatement;
    }

    /**
     * Lazily opens one shared connection using double-checked locking on connectionLock.
     */
    private static Connection getOrCreateConnection() throws SQLException {
        // Fast path with no lock: once con is set, callers reuse it without synchronizing.
        if (con == null) {
           synchronized (connectionLock) {
               // Checked again under the lock so that two threads racing here open only one
               // connection. Returns null while no data source is set.
               if (con == null && dataSource != null) {
                   con = dataSource.getConnection();
               }
           }
        }
        return con;
    }

    /**
     * Drops the shared connection only for connection-class exceptions, and only if it is still
     * the connection that failed.
     */
    private static void resetConnectionIfNeeded(SQLException e,Connection connection){
        // A null connection means the failure happened before a connection was obtained, so there
        // is nothing to drop.
        if (connection!= null && (e instanceof SQLTransientConnectionException || e instanceof SQLNonTransientConnectionException)){
            synchronized (connectionLock) {
                // If another thread has already replaced con, that newer connection is left alone.
                if (connection == con) {
                    // Cleared before closing, so the next getOrCreateConnection opens a fresh
                    // connection.
                    con = null;
                    try {
                        connection.close();
                    } catch (SQLException ex) {
                        _logger.debug("Failed to close connection: " + e);
                    }finally {
                        // Runs whether or not close succeeds, because the cached statements belong
                        // to the dropped connection.
                        HsqlDbDataHandler.clearPrepareStatements();
                    }
                }
            }
        }
    }

    /**
     * Called by the shutdown hook after the statements have been cleared.
     */
    private static void closeConnection(){
        Connection connection = null;
        try {
            // Goes through getOrCreateConnection, so a data-source failure here is only logged.
            connection = HsqlDbDataHandler.getOrCreateConnection();
        } catch (SQLException e) {
            _logger.warn("Failed to retrieve connection while closing connection due to", e);
        }
        if ( connection != null ) {
            try {
                // A failure to close is logged at warn level and is not rethrown.
                connection.close();
            } catch ( SQLException e ) {
                if ( _logger.isWarnEnabled() ) {
                    _logger.warn( "Caught exception while closing the web socket connection", e );
                }
            }
        }
    }

    /**
     * Reads the system property through Boolean.getBoolean, which returns true only when it is set
     * to "true", ignoring case.
     */
    private static boolean isDevMode() {
        return Boolean.getBoolean( "com.mileren.ops-ui.dev-mode" );
    }
}
