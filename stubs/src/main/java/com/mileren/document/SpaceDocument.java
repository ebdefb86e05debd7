// Stand-in for the grid platform's schemaless entry: a type name and named properties.
package com.mileren.document;

import java.util.HashMap;
import java.util.Map;

public class SpaceDocument {
    private final String typeName;
    private final Map<String, Object> properties = new HashMap<>();

    public SpaceDocument(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
}
