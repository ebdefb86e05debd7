/*
 * Adapts a component security manager to Spring Security. The constructor loads the "grid"
 * component's security properties and builds the manager from them. authenticate hands the
 * submitted name and password to that manager and turns the user's authorities into a Spring
 * token, and close releases the manager.
 */
package com.mileren.newwebui.security;

import com.mileren.security.Authority;
import com.mileren.security.SecurityFactory;
import com.mileren.security.directory.User;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

public class AuthProvider implements AuthenticationProvider, Closeable {
    private final com.mileren.security.SecurityManager securityManager;

    public AuthProvider() {
        Properties properties = SecurityFactory.loadComponentSecurityProperties("grid", false);
        this.securityManager = SecurityFactory.createSecurityManager(properties);
    }

    public Authentication authenticate(Authentication authentication) throws AuthenticationException {

        final String name = authentication.getName();
        // Read outside the try block, so a null credential surfaces as NullPointerException rather
        // than BadCredentialsException.
        final String password = authentication.getCredentials().toString();
        try {
            final com.mileren.security.Authentication auth = securityManager.authenticate(new User(name, password));
            List<GrantedAuthority> grantedAuths = new ArrayList<>();
            for(Authority authority : auth.getUserDetails().getAuthorities()) {
                grantedAuths.add(new SimpleGrantedAuthority(authority.getAuthority()));
            }
            // The principal is the username the manager reports, which may differ from the
            // submitted name; the raw password stays as the credentials.
            return new UsernamePasswordAuthenticationToken(auth.getUserDetails().getUsername(), password, grantedAuths);
        } catch (Exception e) {
            throw new BadCredentialsException("Bad username/password", e);
        }
    }

    public boolean supports(Class<?> authentication) {
        // Exact class match: subclasses of the token type are not accepted.
        return authentication.equals(UsernamePasswordAuthenticationToken.class);
    }

    @Override
    public void close() throws IOException {
        if (securityManager != null)
            securityManager.close();
    }
}
