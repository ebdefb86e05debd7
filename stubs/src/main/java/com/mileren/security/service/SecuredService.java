// Stand-in for the grid platform's SecuredService.
package com.mileren.security.service;

public interface SecuredService {
    boolean isServiceSecured();
}
