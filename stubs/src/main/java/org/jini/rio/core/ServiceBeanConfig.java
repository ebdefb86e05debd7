// Stand-in for the grid platform's ServiceBeanConfig.
package org.jini.rio.core;

import java.io.Serializable;
import java.util.Map;

public interface ServiceBeanConfig extends Serializable {
    Map<String, Object> getInitParameters();
}
