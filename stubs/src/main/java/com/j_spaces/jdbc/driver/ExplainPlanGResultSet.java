// Stand-in for the grid platform's result set that carries the query's explain plan.
package com.j_spaces.jdbc.driver;

import java.sql.ResultSet;

public interface ExplainPlanGResultSet extends ResultSet {
    String getExplainPlan();
}
