// Stand-in for the grid platform's InstanceResult.
package com.mileren.grid.gsm;

import java.io.Serializable;

public interface InstanceResult extends Serializable {
    boolean isFailed();
    int getInstanceId();
    int getBackupId();
}
