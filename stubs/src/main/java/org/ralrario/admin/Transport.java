// Stand-in for the grid platform's Transport.
package org.ralrario.admin;

public interface Transport {
    TransportDetails getDetails();
    TransportStatistics getStatistics();
}
