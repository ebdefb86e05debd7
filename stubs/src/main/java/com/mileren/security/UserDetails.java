// Stand-in for the grid platform's authenticated user: name and authorities.
package com.mileren.security;

public interface UserDetails {
    String getUsername();

    Authority[] getAuthorities();
}
