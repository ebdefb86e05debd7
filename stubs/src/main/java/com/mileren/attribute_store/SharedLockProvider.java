// Stand-in for the grid platform's SharedLockProvider.
package com.mileren.attribute_store;

import java.util.concurrent.TimeUnit;

public interface SharedLockProvider {
    SharedLock acquire(String name, long timeout, TimeUnit unit);
}
