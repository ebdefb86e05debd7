// Stand-in for the grid platform's space engine: one space instance, holding its types and
// entries in memory through a CacheManager.
package com.mileren.internal.server.space;

import com.j_spaces.core.cache.CacheManager;

public class SpaceEngine {
    private final String _spaceName;
    private final String _instanceId;
    private final CacheManager _cacheManager;

    public SpaceEngine(String spaceName, String instanceId) {
        this._spaceName = spaceName;
        this._instanceId = instanceId;
        this._cacheManager = new CacheManager(this);
    }

    public CacheManager getCacheManager() {
        return _cacheManager;
    }
}
