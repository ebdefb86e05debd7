/*
 * Runs a free-form SQL query against a space and turns the JDBC result into a UI result made of
 * column labels, string rows capped at a configured limit, a flag for cut rows, and an optional
 * explain plan. The query is opened by QueryExecutorUtils.queryAndGetResultSet. For an explain
 * query under the v3 driver, the rows are read as plan text instead of data. Under the older
 * driver, the plan comes from the result set object itself. The row loop and the v3 plan reader
 * never both run, because both consume the same cursor with next().
 */
package com.mileren.manager.rest;

import com.mileren.internal.utils.GsEnv;
import com.mileren.manager.rest.model.SpaceQueryResultUI;
import com.mileren.manager.rest.model.StringCollection;
import com.mileren.manager.rest.util.RestAdmin;
import com.mileren.proxy_pool.SpaceProxyPoolException;
import com.j_spaces.jdbc.driver.ExplainPlanGResultSet;
import com.j_spaces.kernel.JSpaceUtilities;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.ralrario.core.GigaSpace;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;
import scala.collection.JavaConverters;

public class ExpressionQueryExecutor {

    /**
     * Read once when the class loads, from UI_SQL_LIMIT with a default of 10000; a non-numeric
     * value makes parseInt throw and the class fails to initialize.
     */
    private static final int queryLimit = Integer.parseInt(GsEnv.get("UI_SQL_LIMIT", "10000"));
    /**
     * Text in an old-driver plan that is replaced by the real query string.
     */
    private static final String EXPLAIN_PLAN_QUERY_TO_REPLACE = "Query: null";
    private static Logger logger = LoggerFactory.getLogger(ExpressionQueryExecutor.class.getName());

    /**
     * SQLExceptions from opening the query or reading data rows reach the caller; failures while
     * reading a v3 explain plan are only logged.
     */
    public static SpaceQueryResultUI query(GigaSpace gigaSpace, String queryString, boolean withExplainPlan, String user,
                                           RestAdmin restAdmin, String credentials, boolean ramOnly)
            throws SQLException, InterruptedException, TimeoutException, SpaceProxyPoolException {

        boolean jdbcDriverV3Enabled = JSpaceUtilities.isJdbcDriverV3Enabled();

        ResultSet resultSet = QueryExecutorUtils.queryAndGetResultSet(gigaSpace, queryString, user,
                restAdmin, credentials, withExplainPlan, ramOnly);

        // The metadata is taken before any row is read, and the label list built from it serves
        // both the data path and the explain path.
        ResultSetMetaData metaData = resultSet.getMetaData();
        int columnCount = metaData.getColumnCount();
        List<StringCollection> resultList = new ArrayList<>();

        // With the v3 driver the rows of an explain query form the explain plan and are read separately
        boolean explainPlanEnabledUsingJdbcDriverV3 = queryString.toLowerCase().trim().startsWith("explain")
                && jdbcDriverV3Enabled;

        if (!explainPlanEnabledUsingJdbcDriverV3) {
            try {
                while (resultSet.next()) {
                    List<String> tempRow = new ArrayList<>();
                    // JDBC columns are 1-based, hence i + 1.
                    for (int i = 0; i < columnCount; i++) {
                        String fieldString = resultSet.getString(i + 1);
                        if (fieldString != null)
                            tempRow.add(getValueIfObject(fieldString));
                        else //null values are sent as the string "null"
                            tempRow.add("null");
                    }
                    resultList.add(new StringCollection(toScala(tempRow)));
                }

                // Errors while reading rows are passed on to the caller.
            } catch (SQLException e) {
                logger.warn("Failed to read query result rows", e);
                throw e;
            }
        }

        List<String> cols = getColumnsNames(metaData, columnCount);

        boolean hasMore = false;
        // All rows are read first and then trimmed, e.g. a limit of 10000 with 10003 rows keeps
        // the first 10000 and sets hasMore.
        if (resultList.size() > queryLimit) {
            resultList = resultList.subList(0, queryLimit);
            hasMore = true;
        }

        // Only the plan reader that matches the branch taken above is called.
        Option<String> explainPlanOption = explainPlanEnabledUsingJdbcDriverV3 ?
                getExplainPlanUsingJdbcDriverV3(resultSet, columnCount, queryString, withExplainPlan) :
                getExplainPlanUsingOldJdbcDriver(resultSet, queryString, withExplainPlan);

        return new SpaceQueryResultUI(toScala(cols),
                toScala(resultList), hasMore, explainPlanOption);
    }

    /**
     * Appends every column of every remaining row, each followed by a newline, e.g. rows "A" and
     * "B" give "A\nB\n". On SQLException the text gathered so far is still returned, and the
     * result is always a defined Option, possibly holding "".
     */
    private static Option<String> getExplainPlanUsingJdbcDriverV3(ResultSet resultSet, int columnCount, String queryString, boolean withExplainPlan) {
        StringBuilder explainPlanStrBuilder = new StringBuilder();
        try {
            while (resultSet.next()) {
                for (int i = 0; i < columnCount; i++) {
                    String fieldString = resultSet.getString(i + 1);
                    if (fieldString != null) {
                        explainPlanStrBuilder.append(getValueIfObject(fieldString));
                    } else { //null values are written as the string "null"
                        explainPlanStrBuilder.append("null");
                    }
                    explainPlanStrBuilder.append("\n");
                }
            }
        } catch (SQLException e) {
            logger.warn("Failed to retrieve explain plan from result set due to ", e);
        }
        return Option.apply(explainPlanStrBuilder.toString());
    }

    private static Option<String> getExplainPlanUsingOldJdbcDriver(ResultSet resultSet, String queryString, boolean withExplainPlan) {
        // A plan exists only when the driver returned an ExplainPlanGResultSet; otherwise the
        // result is Option.empty().
        String explainPlan = resultSet instanceof ExplainPlanGResultSet ? ((ExplainPlanGResultSet) resultSet).getExplainPlan() : null;
        Option<String> explainPlanOption;
        if (explainPlan != null) {
            if (explainPlan.contains(EXPLAIN_PLAN_QUERY_TO_REPLACE)) {
                // E.g. "Query: null" becomes "Query: select * from T" for that query text.
                explainPlan = explainPlan.replace(EXPLAIN_PLAN_QUERY_TO_REPLACE, "Query: " + queryString);
            }
            // Strips the banner lines so that only the plan body reaches the UI.
            explainPlan = explainPlan.replace("******************** Explain plan report ********************", "");
            explainPlan = explainPlan.replace("*************************************************************", "");

            explainPlanOption = Option.apply(explainPlan);
        } else {
            explainPlanOption = Option.empty();
        }

        if (logger.isDebugEnabled()) {
            logger.debug("withExplainPlan=" +withExplainPlan);
            logger.debug("Explain Plan=" +explainPlan);
        }
        return explainPlanOption;
    }

    /**
     * Uses labels, so a column alias from an AS clause is shown instead of the underlying name.
     */
    private static List<String> getColumnsNames(ResultSetMetaData metaData, int columnCount) throws SQLException {
        List<String> cols = new ArrayList<>();
        for (int i = 0; i < columnCount; i++)
            cols.add(metaData.getColumnLabel(i + 1));
        return cols;
    }

    private static <E> scala.collection.immutable.List<E> toScala(List<E> list) {
        return JavaConverters.asScalaBufferConverter(list).asScala().<E> toList();
    }

    /**
     * Returns the text between "propertyValue=" and ", propertyClassName", e.g. "propertyValue=42,
     * propertyClassName=X" gives start 14 and end 16, so the result is "42". If either marker is
     * missing, s is returned unchanged.
     */
    private static String getValueIfObject(String s) {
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

}
