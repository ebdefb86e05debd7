// Stand-in for the grid platform's BeanLevelProperties.
package org.ralrario.core.properties;

import java.io.Serializable;
import java.util.Properties;

public class BeanLevelProperties implements Serializable {
    private final Properties contextProperties = new Properties();
    public Properties getContextProperties() { return contextProperties; }
}
