// Stand-in for the grid platform's ServiceElement.
package org.jini.rio.core;

import java.io.Serializable;

public interface ServiceElement extends Serializable {
    ServiceBeanConfig getServiceBeanConfig();
}
