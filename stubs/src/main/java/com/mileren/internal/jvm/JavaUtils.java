// Stand-in for the grid platform's JVM helpers.
package com.mileren.internal.jvm;

public class JavaUtils {

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
