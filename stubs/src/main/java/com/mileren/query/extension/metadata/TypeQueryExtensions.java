// Stand-in for the grid platform's TypeQueryExtensions.
package com.mileren.query.extension.metadata;

public interface TypeQueryExtensions {
    TypeQueryExtension getByNamespace(String namespace);
}
