// Stand-in for the grid platform's ITypeDesc.
package com.mileren.internal.metadata;

import com.mileren.metadata.index.SpaceIndexType;
import com.mileren.query.extension.metadata.TypeQueryExtensions;
import java.util.List;
import java.util.Map;

public interface ITypeDesc {
    Object getClassBinaryStorageAdapter();
    PropertyInfo[] getProperties();
    TypeQueryExtensions getQueryExtensions();
    Map<String, ?> getIndexes();
    List<CompoundIndex> getCompoundIndexes();
    SpaceIndexType getIndexType(String path);
    String getIdPropertyName();
    String getRoutingPropertyName();
    boolean isBroadcast();
    String getTypeName();
}
