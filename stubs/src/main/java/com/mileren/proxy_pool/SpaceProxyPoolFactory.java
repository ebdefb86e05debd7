// Stand-in for the grid platform's maker of the pooled space connections.
package com.mileren.proxy_pool;

import com.j_spaces.core.IJSpace;
import com.j_spaces.jdbc.driver.GConnection;

import java.util.Properties;

public abstract class SpaceProxyPoolFactory {

    public abstract GConnection createClonedProxy(IJSpace space, Properties properties);
}
