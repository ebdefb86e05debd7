// Stand-in for the grid platform's security interceptor of a space proxy.
package com.mileren.grid.security.interceptor;

import com.mileren.security.authorities.Privilege;

public abstract class ProxySecurityInterceptor {
    private final String name;

    public ProxySecurityInterceptor(String name) {
        this.name = name;
    }

    public abstract boolean isGranted(Privilege privilege);
}
