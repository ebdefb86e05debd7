// Stand-in for the grid platform's GridAuthority privileges.
package com.mileren.security.authorities;

public class GridAuthority {

    public enum GridPrivilege implements Privilege {
        MANAGE_GRID("Manage Grid"), PROVISION_PU("Provision PU");

        private final String text;

        GridPrivilege(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
