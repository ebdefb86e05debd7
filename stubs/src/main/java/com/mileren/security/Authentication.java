// Stand-in for the grid platform's result of a sign-in.
package com.mileren.security;

public interface Authentication {
    UserDetails getUserDetails();
}
