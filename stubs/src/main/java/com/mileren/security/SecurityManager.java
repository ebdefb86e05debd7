// Stand-in for the grid platform's sign-in service (not rebuilt): the users of the component's
// security properties, "user.<name>=<password>" with "roles.<name>=<role>,<role>".
package com.mileren.security;

import com.mileren.security.directory.User;

import java.util.Properties;

public class SecurityManager {
    private final Properties properties;

    public SecurityManager(Properties properties) {
        this.properties = properties;
    }

    public Authentication authenticate(User user) {
        String password = properties.getProperty("user." + user.getUsername());
        if (password == null || !password.equals(user.getPassword()))
            throw new SecurityException("Authentication failed for user [" + user.getUsername() + "]");
        String line = properties.getProperty("roles." + user.getUsername(), "").trim();
        String[] roles = line.isEmpty() ? new String[0] : line.split(",");
        Authority[] authorities = new Authority[roles.length];
        for (int i = 0; i < roles.length; i++) {
            String role = roles[i].trim();
            authorities[i] = () -> role;
        }
        UserDetails details = new UserDetails() {
            public String getUsername() { return user.getUsername(); }
            public Authority[] getAuthorities() { return authorities; }
        };
        return () -> details;
    }

    public void close() {
    }
}
