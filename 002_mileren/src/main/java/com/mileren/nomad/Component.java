package com.mileren.nomad;

/**
 * The process a Nomad task launches, named by the entry point's component=... argument.
 */
public enum Component {
    MANAGER("manager"),
    PROCESSING_UNIT_INSTANCE("pu-instance");

    private final String value;

    Component(String value) {
        this.value = value;
    }

    public static Component fromValue(String value) {
        for (Component component : values())
            if (component.value.equals(value))
                return component;
        throw new IllegalArgumentException("Unknown component [" + value + "], expected one of: manager, pu-instance");
    }

    @Override
    public String toString() {
        return value;
    }
}
