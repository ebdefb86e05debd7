// Stand-in for the grid platform's property index: entries grouped by one property's value, and the
// reads that used it.
package com.j_spaces.core.cache;

import com.mileren.internal.metadata.IndexDefinition;
import com.mileren.internal.server.storage.EntryHolder;
import com.mileren.internal.server.storage.FlatEntryData;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class TypeDataIndex {
    private final IndexDefinition _indexDefinition;
    private final int _position;
    private final Map<Object, List<EntryHolder>> _entries = new ConcurrentHashMap<>();
    private final AtomicLong _hits = new AtomicLong();

    TypeDataIndex(String name, int position) {
        this._indexDefinition = new IndexDefinition(name);
        this._position = position;
    }

    public String getName() {
        return _indexDefinition.getName();
    }

    void countHit() {
        _hits.incrementAndGet();
    }

    long getHits() {
        return _hits.get();
    }

    void add(EntryHolder holder) {
        Object value = ((FlatEntryData) holder.getEntryData()).getFixedPropertyValue(_position);
        if (value != null)
            _entries.computeIfAbsent(value, v -> new CopyOnWriteArrayList<>()).add(holder);
    }
}
