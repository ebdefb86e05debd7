/*
 * Shared helpers for both executors: column labels, Java-to-Scala list conversion, unwrapping of
 * property-value strings, and a method that opens a statement on a space and runs a query.
 * Unsecured spaces get a connection built directly on the space proxy. Secured spaces need a user
 * and credentials and borrow a pooled connection keyed by the HTTP session id, which is put back
 * after the query runs. The returned ResultSet is not read here; callers walk it.
 */
package com.mileren.manager.rest;

import com.mileren.jdbc.GSConnection;
import com.mileren.manager.rest.util.RestAdmin;
import com.mileren.proxy_pool.SpaceProxyPool;
import com.mileren.proxy_pool.SpaceProxyPoolException;
import com.j_spaces.core.IJSpace;
import com.j_spaces.core.client.Modifiers;
import com.j_spaces.jdbc.driver.GConnection;
import com.j_spaces.kernel.JSpaceUtilities;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

import org.ralrario.core.GigaSpace;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.web.context.request.RequestContextHolder;

import scala.collection.JavaConverters;

public class QueryExecutorUtils {

    /**
     * Uses 1-based labels, so an AS alias replaces the underlying column name.
     */
    public static List<String> getColumnsNames(ResultSetMetaData metaData, int columnCount) throws SQLException {
        List<String> cols = new ArrayList<>();
        for (int i = 0; i < columnCount; i++)
            cols.add(metaData.getColumnLabel(i + 1));
        return cols;
    }

    /**
     * Builds an immutable Scala List holding the elements of the Java list, for the Scala result
     * models.
     */
    public static <E> scala.collection.immutable.List<E> toScala(List<E> list) {
        return JavaConverters.asScalaBufferConverter(list).asScala().<E> toList();
    }

    /**
     * Returns the text between "propertyValue=" and ", propertyClassName", e.g. "propertyValue=42,
     * propertyClassName=X" yields "42". If either marker is missing, the input comes back as is.
     */
    public static String getValueIfObject(String s) {
        if (s != null) {
            String propValueStr = "propertyValue=";
            int firstIndex = s.indexOf(propValueStr);
            if (firstIndex >= 0) {
                firstIndex += propValueStr.length();
            }
            int secondIndex = s.indexOf(", propertyClassName");

            if (firstIndex > 0 && secondIndex > 0) {
                String tmpString = s.substring(firstIndex);
                tmpString = tmpString.substring(0, secondIndex - firstIndex);
                return tmpString;
            } else {
                return s;
            }
        } else {
            return null;
        }
    }

    public static ResultSet queryAndGetResultSet(GigaSpace gigaSpace, String queryString, String user, RestAdmin restAdmin,
                                          String credentials, boolean withExplainPlan, boolean ramOnly)
            throws SQLException, InterruptedException, SpaceProxyPoolException, TimeoutException {

        Properties props = new Properties();

        // This flag picks the connection class and decides whether the explain modifier is added.
        boolean jdbcDriverV3Enabled = JSpaceUtilities.isJdbcDriverV3Enabled();

        // read modifier flags passed to the connection
        int modifiers = 2097152;

        // The explain modifier is only set for the older driver; under v3 the plan comes from the
        // rows of an EXPLAIN query instead.
        if (withExplainPlan && !jdbcDriverV3Enabled) {
            modifiers = Modifiers.add(modifiers, 268435456);
        }
        if (ramOnly) {
            modifiers = Modifiers.add(modifiers, 16777216);
        }
        // Stored with put, so the value stays an Integer rather than a String property.
        props.put("readModifiers", modifiers);

        ResultSet resultSet;
        String spaceName = gigaSpace.getName();
        if (!gigaSpace.getSpace().isSecured()) {
            final IJSpace ijspace = gigaSpace.getSpace();

            // GSConnection serves the v3 driver and GConnection the older one.
            Statement statement = (jdbcDriverV3Enabled ? GSConnection.getInstance(ijspace,props) : GConnection.getInstance(ijspace, props)).createStatement();
            resultSet = statement.executeQuery(queryString);
        } else {
            // Missing user or credentials fail before the pool or session is touched.
            if (user == null || credentials == null) {
                throw new BadCredentialsException("no credentials provided");
            } else {
                props.put("user", user);
                props.put("password", credentials);

                // Needs a request bound to the current thread; Spring's currentRequestAttributes
                // throws IllegalStateException when there is none.
                String sessionId = RequestContextHolder.currentRequestAttributes().getSessionId();
                SpaceProxyPool pool = restAdmin.getPool();

                GConnection connection;
                try {
                    // Pool failures are rethrown as new exceptions with fixed messages.
                    connection = pool.getOrCreate(gigaSpace.getSpace(), sessionId, props);
                } catch (TimeoutException e) {
                    throw new TimeoutException("Timeout reached while waiting for space proxy connection");
                } catch (SpaceProxyPoolException e) {
                    throw new SpaceProxyPoolException("The current session is expired");
                }

                try {
                    Statement statement = connection.createStatement();
                    resultSet = statement.executeQuery(queryString);

                } finally {
                    // Runs even when executeQuery throws, so the borrowed connection goes back to
                    // the pool; an exception from putBack replaces any exception from the query.
                    if (gigaSpace.getSpace().isSecured()) {
                        try {
                            pool.putBack(connection, sessionId, spaceName);
                        } catch (SpaceProxyPoolException e) {
                            throw new SpaceProxyPoolException("The current session is expired");
                        }
                    }
                }
            }
        }
        return resultSet;
    }

}
