/*
 * Opens a heap dump and builds a report holding the dump's path, time and summary. For each space
 * engine it then reports the heap usage of each type whose TypeData shares that engine's cache
 * manager. Each type gets its own SpaceTypeAnalyzer, and the reports are collected into one
 * SpaceReport per engine. If the dump lacks either class, the report holds only the dump-level
 * data.
 */
package com.mileren.heap.space;

import com.mileren.heap.FieldProcessor;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Iterator;

import org.netbeans.lib.profiler.heap.Heap;
import org.netbeans.lib.profiler.heap.HeapFactory;
import org.netbeans.lib.profiler.heap.Instance;
import org.netbeans.lib.profiler.heap.JavaClass;

import static com.mileren.heap.HeapUtils.getNestedValue;
import static com.mileren.heap.HeapUtils.getStringValue;
import static com.mileren.heap.space.MileRenClasses.SpaceEngine;
import static com.mileren.heap.space.MileRenClasses.TypeData;

/**
 * Reads a heap dump and reports, for each space engine in it, the heap usage of each of its types.
 */
public class SpaceHeapAnalyzer {

    public static MileRenHeapReport analyze(Path dump, boolean verbose) throws IOException {
        MileRenHeapReport.Builder builder = MileRenHeapReport.builder().dumpPath(dump);
        // The reference size comes from the dump's header, not from the JVM doing the analysis.
        // The estimator's text becomes every SpaceReport's estimator description.
        FieldProcessor.HeapUsageEstimator estimator = new FieldProcessor.HeapUsageEstimator(readIdentifierSize(dump));
        Heap heap = HeapFactory.createHeap(dump.toFile());
        builder.dumpedOn(Instant.ofEpochMilli(heap.getSummary().getTime()));
        builder.summary(MileRenHeapSummary.analyze(heap));

        JavaClass engineClass = heap.getJavaClassByName(SpaceEngine);
        JavaClass typeDataClass = heap.getJavaClassByName(TypeData);
        if (engineClass == null || typeDataClass == null)
            return builder.build();
        // Every engine scans all TypeData instances, so the work grows as engines times types.
        for (Iterator engines = engineClass.getInstancesIterator(); engines.hasNext(); ) {
            Instance engine = (Instance) engines.next();
            SpaceReport spaceReport = new SpaceReport(getStringValue(getNestedValue(engine, "_spaceName")),
                    getStringValue(getNestedValue(engine, "_instanceId")), estimator.toString());
            Instance cacheManager = getNestedValue(engine, "_cacheManager");
            for (Iterator types = typeDataClass.getInstancesIterator(); types.hasNext(); ) {
                Instance typeData = (Instance) types.next();
                Instance owner = getNestedValue(typeData, "_cacheManager");
                // Owners are matched by instance id. A TypeData without a cache manager, or an
                // engine without one, contributes no types.
                if (owner == null || cacheManager == null || owner.getInstanceId() != cacheManager.getInstanceId())
                    continue;
                SpaceTypeAnalyzer.Builder analyzerBuilder = SpaceTypeAnalyzer.builder();
                analyzerBuilder.typeName(getStringValue(getNestedValue(typeData, "_className")));
                analyzerBuilder.verbose(verbose).heapUsageEstimator(estimator);
                // A new analyzer is built for each type, so each type's report comes from a
                // separate analyzer.
                SpaceTypeAnalyzer analyzer = analyzerBuilder.build();
                analyzer.process(typeData);
                spaceReport.add(analyzer.getReport());
            }
            builder.add(spaceReport);
        }
        return builder.build();
    }

    /** The size of an object identifier, from the dump's header: "JAVA PROFILE 1.0.x\0", then a u4. */
    private static int readIdentifierSize(Path dump) throws IOException {
        try (InputStream in = Files.newInputStream(dump)) {
            DataInputStream data = new DataInputStream(in);
            while (data.readByte() != 0) ;
            return data.readInt();
        }
    }
}
