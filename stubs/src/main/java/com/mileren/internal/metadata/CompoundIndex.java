// Stand-in for the grid platform's CompoundIndex.
package com.mileren.internal.metadata;

public interface CompoundIndex {
    String getName();
}
