// Stand-in for the grid platform's Privilege.
package com.mileren.security.authorities;

public interface Privilege {
}
