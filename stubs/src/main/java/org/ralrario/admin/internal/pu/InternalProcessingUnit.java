// Stand-in for the grid platform's InternalProcessingUnit.
package org.ralrario.admin.internal.pu;

import java.util.List;
import java.util.Map;
import org.ralrario.admin.internal.pu.scale_vertical.PuScaleVStatusChangedEventListener;
import org.ralrario.admin.pu.ProcessingUnit;

public interface InternalProcessingUnit extends ProcessingUnit {
    String getClusterSchema();
    ClusterTopology getClusterTopology();
    void scaleHorizontal(int target, String memory, String cpu);
    void scaleVertical(List<Integer> partitionIds, String memory, String cpu, long timeout, PuScaleVStatusChangedEventListener listener);
    Map<?, ?> getElasticProperties();
    void setStatus(int status);
    void setStub(boolean stub);
    boolean isStub();
}
