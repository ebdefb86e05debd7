// Stand-in for the grid platform's binary-storage entry data: the property values packed as bytes.
package com.mileren.internal.server.storage;

public class HybridEntryData {
    private final byte[] _packedBinaryProperties;

    public HybridEntryData(byte[] packedBinaryProperties) {
        this._packedBinaryProperties = packedBinaryProperties;
    }
}
