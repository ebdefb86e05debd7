// Stand-in for the grid platform's DiscoveryService.
package org.ralrario.admin.internal;

public interface DiscoveryService {
    void discoverUnmanagedSpaces();
}
