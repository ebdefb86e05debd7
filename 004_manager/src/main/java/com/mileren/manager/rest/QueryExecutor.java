/*
 * Builds a query for one type from a filter, optional projected columns and a row cap. It runs the
 * query through QueryExecutorUtils.queryAndGetResultSet with no explain plan and no ramOnly
 * option. It returns column names, string rows and a hasMore flag. The cap is written into the SQL
 * as max + 1 rows, so the extra row shows that more data exists. Values are read by column name,
 * so the column list sets both the header and the cell order.
 */
package com.mileren.manager.rest;

import com.mileren.document.SpaceDocument;
import com.mileren.internal.utils.GsEnv;
import com.mileren.manager.rest.model.SpaceQueryResult;
import com.mileren.manager.rest.model.StringCollection;
import com.mileren.manager.rest.util.RestAdmin;
import com.mileren.proxy_pool.SpaceProxyPoolException;
import com.mileren.query.QueryResultType;
import com.j_spaces.core.client.SQLQuery;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.ralrario.core.GigaSpace;

import scala.collection.JavaConverters;

public class QueryExecutor {

    public static SpaceQueryResult query(RestAdmin restAdmin, GigaSpace gigaSpace, String typeName, String filter,
                                         List<String> cols, int max, String user, String credentials) throws SQLException,
            InterruptedException, TimeoutException, SpaceProxyPoolException {
        // An empty filter gets no " AND ", so the row limit becomes the whole condition, e.g.
        // "a>1" with max 50 becomes "a>1 AND rownum<=51" (one row beyond max shows whether more exist).
        if (!filter.isEmpty()) {
            filter = filter + " AND ";
        }
        filter = filter + getRowNumberLimit(max);

        // Under v3 the type name is wrapped in double quotes, e.g. com.x.Person becomes
        // "com.x.Person", so it is taken as one quoted identifier.
        if (isCalciteV3DriverEnabled()) {
            typeName = "\"" + typeName + "\"";
        }

        SQLQuery<SpaceDocument> sqlQuery = new SQLQuery<>(typeName, filter, QueryResultType.DOCUMENT);
        // An empty list sets no projection, so the result carries every column.
        if (!cols.isEmpty())
            sqlQuery.setProjections(cols.toArray(new String[0]));

        ResultSet resultSet = QueryExecutorUtils.queryAndGetResultSet(gigaSpace, sqlQuery.toString(), user,
                restAdmin, credentials, false, false);

        ResultSetMetaData metaData = resultSet.getMetaData();
        int columnCount = metaData.getColumnCount();
        List<StringCollection> resultList = new ArrayList<>();

        // Without a projection, the headers come from the result's own column labels.
        if (cols.isEmpty())
            cols = QueryExecutorUtils.getColumnsNames(metaData, columnCount);

        while (resultSet.next()) {
            List<String> tempRow = new ArrayList<>();
            for (String col : cols) {
                // Reads by label, so each name in cols must match a column of the result.
                String fieldString = resultSet.getString(col);
                if (fieldString != null)
                    tempRow.add(QueryExecutorUtils.getValueIfObject(fieldString));
                else //null values are sent as the string "null"
                    tempRow.add("null");
            }
            resultList.add(new StringCollection(QueryExecutorUtils.toScala(tempRow)));
        }

        boolean hasMore = false;
        // The query fetches one row beyond max, so a result holding more than max means more rows
        // exist.
        if (resultList.size() > max) {
            // Given the max + 1 cap, at most one row is dropped here.
            resultList = resultList.subList(0, max);
            hasMore = true;
        }

        return new SpaceQueryResult(toScala(cols), toScala(resultList), hasMore);
    }

    private static String getRowNumberLimit(int max) {

        boolean isCalciteV3DriverEnabled = isCalciteV3DriverEnabled();

        // The cast to long keeps max = Integer.MAX_VALUE from wrapping to a negative limit. E.g.
        // max 50 gives "row_number()<=51" under v3 and "rownum<=51" otherwise.
        return (isCalciteV3DriverEnabled ? "row_number()" : "rownum") + "<=" + ((long) max + 1);
    }

    private static boolean isCalciteV3DriverEnabled() {
        // Compares the value obtained for property com.gs.jdbc.driver with "v3"; the name and the
        // row-limit syntax both depend on this check.
        String jdbcV3Driver = (String) GsEnv.property("com.gs.jdbc.driver").get("v3");
        return jdbcV3Driver.equals("v3");
    }

    private static <E> scala.collection.immutable.List<E> toScala(List<E> list) {
        return JavaConverters.asScalaBufferConverter(list).asScala().<E> toList();
    }

}
