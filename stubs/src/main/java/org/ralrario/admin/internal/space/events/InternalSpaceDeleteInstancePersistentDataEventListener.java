// Stand-in for the grid platform's InternalSpaceDeleteInstancePersistentDataEventListener.
package org.ralrario.admin.internal.space.events;

public interface InternalSpaceDeleteInstancePersistentDataEventListener {
    void spaceInstanceDeleteStatusChanged(String instanceId, String status);
}
