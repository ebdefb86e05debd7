// Stand-in for the grid platform's paths of its coordination store.
package com.mileren.internal.zookeeper;

public class ZNodePathFactory {

    public static String processingUnit(String puName, String... elements) {
        StringBuilder path = new StringBuilder("/pus/").append(puName);
        for (String element : elements)
            path.append('/').append(element);
        return path.toString();
    }

    public static String lockPuSlaName(String puName) {
        return "/locks/pus/" + puName + "/sla";
    }
}
