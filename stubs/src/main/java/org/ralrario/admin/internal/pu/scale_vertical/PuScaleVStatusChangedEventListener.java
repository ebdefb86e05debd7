// Stand-in for the grid platform's listener of a vertical scale's progress, per partition.
package org.ralrario.admin.internal.pu.scale_vertical;

public interface PuScaleVStatusChangedEventListener {
    void puScaleVStatusChanged(String partitionName, String status);
}
