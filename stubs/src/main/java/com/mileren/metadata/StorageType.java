// Stand-in for the grid platform's StorageType.
package com.mileren.metadata;

public enum StorageType {
    DEFAULT, OBJECT, BINARY, COMPRESSED
}
