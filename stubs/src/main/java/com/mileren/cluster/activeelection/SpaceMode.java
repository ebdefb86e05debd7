// Stand-in for the grid platform's SpaceMode.
package com.mileren.cluster.activeelection;

public enum SpaceMode {
    PRIMARY, BACKUP, NONE
}
