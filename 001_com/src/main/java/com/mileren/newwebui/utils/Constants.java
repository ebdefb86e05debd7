/*
 * System property keys for a development mode and its port, plus enums for severity levels and
 * numeric value types.
 */
package com.mileren.newwebui.utils;

public interface Constants {

    String SYSTEM_PROPERTY_DEV_MODE = "com.mileren.ops-ui.dev-mode";

    String SYSTEM_PROPERTY_DEV_MODE_SERVER_PORT = SYSTEM_PROPERTY_DEV_MODE + ".port";

    enum Severity {
        SEVERE,
        WARNING,
        OK
    }

    enum ValueType{
        DOUBLE_VALUE,
        LONG_VALUE
    }
}
