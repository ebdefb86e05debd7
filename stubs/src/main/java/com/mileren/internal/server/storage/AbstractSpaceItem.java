// Stand-in for the grid platform's base of stored space items: the UID and the type descriptor.
package com.mileren.internal.server.storage;

import com.mileren.internal.metadata.TypeDesc;

public abstract class AbstractSpaceItem {
    private final String _uid;
    private final TypeDesc _typeDesc;

    protected AbstractSpaceItem(String uid, TypeDesc typeDesc) {
        this._uid = uid;
        this._typeDesc = typeDesc;
    }
}
