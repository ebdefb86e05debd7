// Stand-in for the grid platform's RoleAuthority privileges.
package com.mileren.security.authorities;

public class RoleAuthority {

    public enum RolePrivilege implements Privilege {
        ROLE("Role");

        private final String text;

        RolePrivilege(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
