// Stand-in for the grid platform's Deploy.
package org.ralrario.pu.container.servicegrid.deploy;

public class Deploy {
    private static boolean disableInfoLogging;
    public static void setDisableInfoLogging(boolean disable) { disableInfoLogging = disable; }
}
