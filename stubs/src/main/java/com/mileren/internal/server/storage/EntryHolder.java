// Stand-in for the grid platform's stored entry: a space item with its property data.
package com.mileren.internal.server.storage;

import com.mileren.internal.metadata.TypeDesc;

public class EntryHolder extends AbstractSpaceItem {
    private final Object _entryData;

    public EntryHolder(String uid, TypeDesc typeDesc, Object entryData) {
        super(uid, typeDesc);
        this._entryData = entryData;
    }

    public Object getEntryData() {
        return _entryData;
    }
}
