// Stand-in for the grid platform's paths of a space's topology state.
package com.mileren.internal.server.space;

public class ZookeeperTopologyHandler {

    public static String getHeapReportStatePath(String spaceName) {
        return "/spaces/" + spaceName + "/heap-report";
    }
}
