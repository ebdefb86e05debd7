// Stand-in for the grid platform's SpaceIndexType.
package com.mileren.metadata.index;

public enum SpaceIndexType {
    NONE, EQUAL, ORDERED, EQUAL_AND_ORDERED
}
