// Stand-in for the grid platform's kinds of manager cluster.
package com.mileren.admin;

public enum ManagerClusterType {
    SERVICE_GRID, ELASTIC_GRID, KUBERNETES
}
