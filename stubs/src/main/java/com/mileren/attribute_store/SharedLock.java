// Stand-in for the grid platform's SharedLock.
package com.mileren.attribute_store;

public interface SharedLock extends AutoCloseable {
    void close();
}
