// Stand-in for the grid platform's OperationalString.
package org.jini.rio.core;

import java.io.Serializable;

public interface OperationalString extends Serializable {
    String getName();
    ServiceElement[] getServices();
}
