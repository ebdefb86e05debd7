// Stand-in for the grid platform's IJSpace.
package com.j_spaces.core;

import com.mileren.internal.client.spaceproxy.ISpaceProxy;

public interface IJSpace {
    boolean isSecured();
    ISpaceProxy getDirectProxy();
}
