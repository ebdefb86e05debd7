// Stand-in for the grid platform's granted authority of a user.
package com.mileren.security;

public interface Authority {
    String getAuthority();
}
