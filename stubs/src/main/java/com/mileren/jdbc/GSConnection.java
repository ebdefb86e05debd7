// Stand-in for the grid platform's newer JDBC driver to a space: the same connection.
package com.mileren.jdbc;

import com.j_spaces.core.IJSpace;
import com.j_spaces.jdbc.driver.GConnection;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public class GSConnection {

    public static Connection getInstance(IJSpace space, Properties properties) throws SQLException {
        return GConnection.getInstance(space, properties);
    }
}
