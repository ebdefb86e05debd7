/*
 * Fully qualified class names that the space analysis looks for in a heap dump, matched against
 * the class names recorded in the dump. They are compile-time constant strings, so
 * SpaceTypeAnalyzer can use them as case labels when it switches on a field's declaring class.
 */
package com.mileren.heap.space;

public class MileRenClasses {
    public static final String JulLogger = "java.util.logging.Logger";
    public static final String SpaceEngine = "com.mileren.internal.server.space.SpaceEngine";
    public static final String CacheManager = "com.j_spaces.core.cache.CacheManager";
    public static final String AbstractSpaceItem = "com.mileren.internal.server.storage.AbstractSpaceItem";
    public static final String EntryHolder = "com.mileren.internal.server.storage.EntryHolder";
    public static final String FlatEntryData = "com.mileren.internal.server.storage.FlatEntryData";
    public static final String HybridEntryData = "com.mileren.internal.server.storage.HybridEntryData";
    public static final String TypeData = "com.j_spaces.core.cache.TypeData";
    public static final String TypeDataIndex = "com.j_spaces.core.cache.TypeDataIndex";
}
