// Stand-in for the grid platform's per-type storage: the type's entries by UID and its indexes.
package com.j_spaces.core.cache;

import com.mileren.internal.metadata.CompoundIndex;
import com.mileren.internal.metadata.ITypeDesc;
import com.mileren.internal.metadata.PropertyInfo;
import com.mileren.internal.metadata.TypeDesc;
import com.mileren.internal.server.storage.EntryHolder;
import com.mileren.internal.server.storage.FlatEntryData;
import com.mileren.metadata.index.SpaceIndexType;
import com.mileren.query.extension.metadata.TypeQueryExtensions;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class TypeData {
    private final CacheManager _cacheManager;
    private final TypeDesc _typeDesc;
    private final String _className;
    private final String _classUidPrefix;
    private final PropertyInfo[] _properties;
    private final Map<String, Integer> _columnsOrdinalsByName = new HashMap<>();
    private final Map<String, EntryHolder> _entries = new ConcurrentHashMap<>();
    private final TypeDataIndex[] _indexes;
    private final AtomicLong _uidCounter = new AtomicLong();
    private final AtomicLong _readCount = new AtomicLong();

    public String getClassName() {
        return _className;
    }

    public java.util.List<String> getPropertyNames() {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (PropertyInfo property : _properties)
            names.add(property.getName());
        return names;
    }

    public java.util.List<Object[]> getEntryValues() {
        java.util.List<Object[]> values = new java.util.ArrayList<>();
        for (EntryHolder holder : _entries.values())
            values.add(((FlatEntryData) holder.getEntryData()).getValues());
        return values;
    }

    public int count() {
        return _entries.size();
    }

    /** The entries written, each with a UID of its own. */
    public long getWriteCount() {
        return _uidCounter.get();
    }

    public long getReadCount() {
        return _readCount.get();
    }

    /** Counts a read of the type, and a hit of each index on a property that the read filters on. */
    public void countRead(java.util.Set<String> filteredProperties) {
        _readCount.incrementAndGet();
        for (TypeDataIndex index : _indexes)
            if (filteredProperties.contains(index.getName()))
                index.countHit();
    }

    /** The hits of each index, by its name. */
    public Map<String, Long> getIndexHits() {
        Map<String, Long> hits = new LinkedHashMap<>();
        for (TypeDataIndex index : _indexes)
            hits.put(index.getName(), index.getHits());
        return hits;
    }

    /** The type's descriptor: its properties and its indexes, an equality index on a property each. */
    public ITypeDesc getTypeDescriptor() {
        Map<String, TypeDataIndex> indexes = new LinkedHashMap<>();
        for (TypeDataIndex index : _indexes)
            indexes.put(index.getName(), index);
        // In this stub the descriptor reports no id or routing property, no compound index, no
        // query extensions and no broadcast, whatever the TypeDesc holds, and treats every indexed
        // property as an equality index; the platform's descriptor gives the type's own id and
        // routing properties.
        return new ITypeDesc() {
            public Object getClassBinaryStorageAdapter() { return null; }
            public PropertyInfo[] getProperties() { return _properties; }
            public TypeQueryExtensions getQueryExtensions() { return null; }
            public Map<String, ?> getIndexes() { return indexes; }
            public List<CompoundIndex> getCompoundIndexes() { return Collections.emptyList(); }
            public SpaceIndexType getIndexType(String path) { return indexes.containsKey(path) ? SpaceIndexType.EQUAL : SpaceIndexType.NONE; }
            public String getIdPropertyName() { return null; }
            public String getRoutingPropertyName() { return null; }
            public boolean isBroadcast() { return false; }
            public String getTypeName() { return _className; }
        };
    }

    TypeData(CacheManager cacheManager, TypeDesc typeDesc, String... indexedProperties) {
        this._cacheManager = cacheManager;
        this._typeDesc = typeDesc;
        this._className = typeDesc.getTypeName();
        this._classUidPrefix = Integer.toHexString(_className.hashCode()) + "^";
        this._properties = typeDesc.getProperties();
        for (int i = 0; i < _properties.length; i++)
            _columnsOrdinalsByName.put(_properties[i].getName(), i);
        this._indexes = new TypeDataIndex[indexedProperties.length];
        for (int i = 0; i < indexedProperties.length; i++)
            _indexes[i] = new TypeDataIndex(indexedProperties[i], _columnsOrdinalsByName.get(indexedProperties[i]));
    }

    /** Writes an entry with the given property values, in property order, and returns it. */
    public EntryHolder write(Object... values) {
        String uid = _classUidPrefix + _uidCounter.incrementAndGet();
        EntryHolder holder = new EntryHolder(uid, _typeDesc, new FlatEntryData(values.clone()));
        _entries.put(uid, holder);
        for (TypeDataIndex index : _indexes)
            index.add(holder);
        return holder;
    }
}
