// Stand-in for the grid platform's failure of the pool of space connections.
package com.mileren.proxy_pool;

public class SpaceProxyPoolException extends Exception {

    public SpaceProxyPoolException(String message) {
        super(message);
    }
}
