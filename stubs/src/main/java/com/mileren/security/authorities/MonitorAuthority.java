// Stand-in for the grid platform's MonitorAuthority privileges.
package com.mileren.security.authorities;

public class MonitorAuthority {

    public enum MonitorPrivilege implements Privilege {
        MONITOR_PU("Monitor PU"), MONITOR_JVM("Monitor JVM");

        private final String text;

        MonitorPrivilege(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
