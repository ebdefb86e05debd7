// Stand-in for the grid platform's space settings: the newer JDBC driver when
// -Dcom.gs.jdbc.v3.driver is true.
package com.j_spaces.kernel;

public class JSpaceUtilities {

    public static boolean isObjectEquals(Object first, Object second) {
        return java.util.Objects.equals(first, second);
    }

    public static boolean isJdbcDriverV3Enabled() {
        return Boolean.getBoolean("com.gs.jdbc.v3.driver");
    }
}
