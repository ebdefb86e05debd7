/*
 * Holds one object type property's name, type and storage-optimized flag, built by
 * SpaceTypeStatistics from each ObjectTypeProperties entry.
 */
package com.mileren.newwebui.websockets.events.spaces;

public class SpaceObjectTypeProperties {

    private String name;
    private String objectType;
    private Boolean storageOptimized;

    public SpaceObjectTypeProperties(String name, String objectType, Boolean storageOptimized) {
        this.name = name;
        this.objectType = objectType;
        this.storageOptimized = storageOptimized;
    }

}
