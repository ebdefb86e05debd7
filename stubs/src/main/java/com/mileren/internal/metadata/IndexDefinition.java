// Stand-in for the grid platform's index definition of a space type.
package com.mileren.internal.metadata;

public class IndexDefinition {
    private final String _name;

    public IndexDefinition(String name) {
        this._name = name;
    }

    public String getName() {
        return _name;
    }
}
