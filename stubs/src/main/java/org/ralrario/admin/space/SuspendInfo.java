// Stand-in for the grid platform's SuspendInfo.
package org.ralrario.admin.space;

import com.mileren.server.space.suspend.SuspendType;

public interface SuspendInfo {
    SuspendType getSuspendType();
}
