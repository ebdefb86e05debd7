// Stand-in for the grid platform's AttributeStore.
package com.mileren.attribute_store;

import java.io.IOException;
import java.io.Serializable;

public interface AttributeStore {
    Serializable getObject(String key);
    void setObject(String key, Serializable value);
    String get(String key) throws IOException;
    void set(String key, String value) throws IOException;
    void remove(String key, boolean recursive) throws IOException;
}
