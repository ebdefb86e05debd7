// Stand-in for the grid platform's property descriptor of a space type.
package com.mileren.internal.metadata;

public class PropertyInfo {
    private final String _name;

    public PropertyInfo(String name) {
        this._name = name;
    }

    public String getName() {
        return _name;
    }

    public String getTypeName() {
        return Object.class.getName();
    }

    public com.mileren.metadata.StorageType getStorageType() {
        return com.mileren.metadata.StorageType.OBJECT;
    }
}
