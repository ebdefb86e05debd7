// Stand-in for the grid platform's SQL query of a space type: its SQL text.
package com.j_spaces.core.client;

import com.mileren.query.QueryResultType;

public class SQLQuery<T> {
    private final String typeName;
    private final String where;
    private String[] projections = new String[0];

    /**
     * The result type is dropped here; the platform's query keeps it.
     */
    public SQLQuery(String typeName, String where, QueryResultType resultType) {
        this.typeName = typeName;
        this.where = where;
    }

    public void setProjections(String... projections) {
        this.projections = projections;
    }

    @Override
    public String toString() {
        return "SELECT " + (projections.length == 0 ? "*" : String.join(", ", projections)) + " FROM " + typeName
                + (where == null || where.trim().isEmpty() ? "" : " WHERE " + where);
    }
}
