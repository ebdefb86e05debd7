// Stand-in for the grid platform's TypeQueryExtension.
package com.mileren.query.extension.metadata;

import java.util.Collection;

public interface TypeQueryExtension {
    Collection<String> getPaths();
}
