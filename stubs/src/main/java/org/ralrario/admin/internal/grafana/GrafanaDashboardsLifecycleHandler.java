// Stand-in for the grid platform's Grafana dashboards of the manager: the dashboards it would
// create, recorded by name (no Grafana server is to be had here).
package org.ralrario.admin.internal.grafana;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GrafanaDashboardsLifecycleHandler {
    private static final GrafanaDashboardsLifecycleHandler instance = new GrafanaDashboardsLifecycleHandler();
    private final Set<String> dashboards = ConcurrentHashMap.newKeySet();

    public static GrafanaDashboardsLifecycleHandler getInstance() {
        return instance;
    }

    public void createGeneralDashboard() {
        dashboards.add("general");
    }

    public void createServiceGridDashboard() {
        dashboards.add("service-grid");
    }

    public void createK8SDashboard() {
        dashboards.add("kubernetes");
    }
}
