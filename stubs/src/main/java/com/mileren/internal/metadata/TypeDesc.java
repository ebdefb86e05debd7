// Stand-in for the grid platform's type descriptor: a type name and its fixed properties.
package com.mileren.internal.metadata;

public class TypeDesc {
    private final String _typeName;
    private final PropertyInfo[] _properties;

    public TypeDesc(String typeName, String... propertyNames) {
        this._typeName = typeName;
        this._properties = new PropertyInfo[propertyNames.length];
        for (int i = 0; i < propertyNames.length; i++)
            _properties[i] = new PropertyInfo(propertyNames[i]);
    }

    public String getTypeName() {
        return _typeName;
    }

    public PropertyInfo[] getProperties() {
        return _properties;
    }
}
