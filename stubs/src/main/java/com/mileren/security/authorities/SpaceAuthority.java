// Stand-in for the grid platform's SpaceAuthority privileges.
package com.mileren.security.authorities;

public class SpaceAuthority {

    public enum SpacePrivilege implements Privilege {
        READ("Read"), WRITE("Write"), TAKE("Take"), ALTER("Alter"), EXECUTE("Execute");

        private final String text;

        SpacePrivilege(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
