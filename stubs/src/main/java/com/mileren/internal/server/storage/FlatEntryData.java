// Stand-in for the grid platform's object-storage entry data: one value slot per property.
package com.mileren.internal.server.storage;

public class FlatEntryData {
    private final Object[] _fieldsValues;

    public FlatEntryData(Object[] fieldsValues) {
        this._fieldsValues = fieldsValues;
    }

    public Object[] getValues() {
        return _fieldsValues.clone();
    }

    public Object getFixedPropertyValue(int position) {
        return _fieldsValues[position];
    }
}
