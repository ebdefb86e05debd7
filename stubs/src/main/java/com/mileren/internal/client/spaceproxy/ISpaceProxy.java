// Stand-in for the grid platform's ISpaceProxy.
package com.mileren.internal.client.spaceproxy;

import com.j_spaces.core.IJSpace;

public interface ISpaceProxy extends IJSpace {
    SpaceClusterInfo getSpaceClusterInfo();
}
