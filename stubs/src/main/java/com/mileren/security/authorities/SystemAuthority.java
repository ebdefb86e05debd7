// Stand-in for the grid platform's SystemAuthority privileges.
package com.mileren.security.authorities;

public class SystemAuthority {

    public enum SystemPrivilege implements Privilege {
        MANAGE_ROLES("Manage Roles"), MANAGE_USERS("Manage Users");

        private final String text;

        SystemPrivilege(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
