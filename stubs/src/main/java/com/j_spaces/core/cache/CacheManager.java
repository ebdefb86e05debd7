// Stand-in for the grid platform's cache manager: the in-memory types of one space engine.
package com.j_spaces.core.cache;

import com.mileren.internal.metadata.TypeDesc;
import com.mileren.internal.server.space.SpaceEngine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheManager {
    private final SpaceEngine _engine;
    private final Map<String, TypeData> _typeDataMap = new ConcurrentHashMap<>();

    public CacheManager(SpaceEngine engine) {
        this._engine = engine;
    }

    public TypeData addType(TypeDesc typeDesc, String... indexedProperties) {
        TypeData typeData = new TypeData(this, typeDesc, indexedProperties);
        _typeDataMap.put(typeDesc.getTypeName(), typeData);
        return typeData;
    }

    public java.util.Collection<TypeData> getTypes() {
        return _typeDataMap.values();
    }
}
