/*
 * Walks the heap objects of one space data type and splits their size into report buckets:
 * metadata, entries, entry UIDs, type descriptors, each index and each fixed property.
 * beforeVisitInstance routes each instance by its class, or by the field or array slot it was
 * reached through. A routed subtree gets a named size counter attached on the context, and the
 * returned callback detaches that counter when the subtree is done. Anything not routed falls
 * through to FieldProcessor's default handling, and getReport folds the totals into the
 * SpaceTypeReport after the walk.
 */
package com.mileren.heap.space;

import com.mileren.heap.FieldProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.LongAdder;

import org.netbeans.lib.profiler.heap.Field;
import org.netbeans.lib.profiler.heap.FieldValue;
import org.netbeans.lib.profiler.heap.Instance;
import org.netbeans.lib.profiler.heap.JavaClass;
import org.netbeans.lib.profiler.heap.ObjectArrayInstance;

import static com.mileren.heap.HeapUtils.getNestedValue;
import static com.mileren.heap.HeapUtils.getStringValue;
import static com.mileren.heap.HeapUtils.isSameClass;
import static com.mileren.heap.space.MileRenClasses.AbstractSpaceItem;
import static com.mileren.heap.space.MileRenClasses.CacheManager;
import static com.mileren.heap.space.MileRenClasses.EntryHolder;
import static com.mileren.heap.space.MileRenClasses.FlatEntryData;
import static com.mileren.heap.space.MileRenClasses.HybridEntryData;
import static com.mileren.heap.space.MileRenClasses.JulLogger;
import static com.mileren.heap.space.MileRenClasses.TypeData;
import static com.mileren.heap.space.MileRenClasses.TypeDataIndex;

public class SpaceTypeAnalyzer extends FieldProcessor {
    private final SpaceTypeReport report;

    protected SpaceTypeAnalyzer(SpaceTypeAnalyzer.Builder builder) {
        super(builder);
        this.report = new SpaceTypeReport(builder.typeName);

        // skip irrelevant types:
        excludeType(CacheManager);
        excludeType(JulLogger);
    }

    @Override
    public void reorderFields(JavaClass aClass, List<FieldValue> fields) {
        // Changes the visiting order of the named fields. In TypeData the metadata fields come
        // first and _entries and the index fields are moved to the end; in EntryHolder the type
        // descriptor is visited before the entry data.
        super.reorderFields(aClass, fields);
        if(aClass.getName().equals(TypeData)) {
            this.reorderFirst(fields, "_className", "_classUidPrefix", "_properties", "_columnsOrdinalsByName");
            this.reorderLast(fields, "_entries");
            this.reorderLast(fields, "_indexes", "_indexTable", "_uniqueIndexes", "_idPropertyIndex");
        } else if(aClass.getName().equals(EntryHolder)) {
            this.reorderFirst(fields, "_typeDesc");
            this.reorderLast(fields, "_entryData");
        }
    }

    @Override
    protected CompletionCallback beforeVisitInstance(Context context, Instance instance) {
        // processSpaceProperty looks properties up by slot index, so the TypeData instance must be
        // processed, which fills the property list, before any entry values are reached.
        if (isSameClass(instance, TypeData))
            return processTypeData(instance);

        if (isSameClass(instance, TypeDataIndex))
            return processTypeDataIndex(context, instance);

        // Entries stored in binary form are not broken down: the type gets a warning instead, and
        // the emptyCallback attaches no counter.
        if(isSameClass(instance, HybridEntryData)){
            this.report.setWarning("Heap analysis for object types with binary storage is currently not supported");
            return emptyCallback;
        }

        // A null field means the instance was not reached through an object field, for example as
        // an array element. In that case only slots of FlatEntryData._fieldsValues are routed, by
        // their position.
        Field field = context.tryGetField();

        if (field != null) {
            switch (field.getDeclaringClass().getName()) {
                case TypeData:
                    switch (field.getName()) {
                        case "_className":
                            return processCounter(context, "TypeData._className", report.getMetadataSizeCounter());
                        case "_classUidPrefix":
                            return processCounter(context, "TypeData._classUidPrefix", report.getMetadataSizeCounter());
                        case "_properties":
                            return processCounter(context, "TypeData._properties", report.getMetadataSizeCounter());
                        case "_columnsOrdinalsByName":
                            return processCounter(context, "TypeData._columnsOrdinalsByName", report.getMetadataSizeCounter());
                        case "_entries":
                            return processCounter(context, "TypeData._entries", report.getEntriesSizeCounter());
                    }
                    // Other TypeData and AbstractSpaceItem fields leave the switch and get the
                    // default handling at the end.
                    break;
                case AbstractSpaceItem:
                    switch (field.getName()) {
                        case "_uid":
                            return processCounter(context, "EntryHolder._uid", report.getUidSizeCounter());
                        case "_typeDesc":
                            return processCounter(context, "EntryHolder._typeDesc", report.getTypeDescSizeCounter());
                    }
                    break;
            }
        } else {
            int index = context.tryGetIndexOf("_fieldsValues", FlatEntryData);
            if (index != -1)
                return processSpaceProperty(context, instance, index);
        }

        return super.beforeVisitInstance(context, instance);
    }

    private CompletionCallback processCounter(FieldProcessor.Context context, String counterKey, LongAdder counter) {
        return processCounter(context, counterKey, counter, 0);
    }


    /**
     * Attaches the counter under counterKey for the subtree starting here. The returned callback
     * detaches it and only then adds manualPad, so the pad is added once per visit, after the
     * subtree's own sizes.
     */
    private CompletionCallback processCounter(FieldProcessor.Context context, String counterKey, LongAdder counter, int manualPad) {
        context.attachSizeCounter(counterKey, counter);
        if (verbose)
            log("Start " + counterKey);
        return c -> {
            context.detachSizeCounter(counterKey);
            counter.add(manualPad);
            if (verbose)
                log("Finish " + counterKey + ": size=" + counter);
        };
    }

    private CompletionCallback processTypeData(Instance instance) {
        // Reads the fixed property descriptors straight from the TypeData's _properties array;
        // slot i of each entry's _fieldsValues is then reported under the i-th name read here.
        List properties = ((ObjectArrayInstance) instance.getValueOfField("_properties")).getValues();
        List<SpacePropertyReport> reports = new ArrayList<>(properties.size());
        for (Object property : properties) {
            Instance p = (Instance) property;
            String name = getStringValue((Instance) p.getValueOfField("_name"));
            reports.add(new SpacePropertyReport(name));
        }
        report.initFixedProperties(reports);
        return emptyCallback;
    }

    private CompletionCallback processTypeDataIndex(FieldProcessor.Context context, Instance instance) {
        // A TypeDataIndex reachable through several of TypeData's index fields is reported only
        // the first time, and later references get the empty callback.
        if (context.isRepeatedRef(instance))
            return emptyCallback;
        String name = getStringValue(getNestedValue(instance, "_indexDefinition", "_name"));
        SpaceIndexReport indexReport = new SpaceIndexReport(name);
        report.addIndex(indexReport);
        return processCounter(context, "TypeDataIndex." + name, indexReport.getSizeCounter());
    }

    private CompletionCallback processSpaceProperty(FieldProcessor.Context context, Instance instance, int index) {
        // Slot 0 is reached once per entry, so entries are counted there. An entry whose
        // _fieldsValues array is empty is not counted.
        if (index == 0)
            report.addEntry();

        SpacePropertyReport propertyReport = report.getProperty(index);
        // Slots with no value count as nulls, and values already seen elsewhere count as repeated
        // references. Both still get the reference-size pad below.
        if (instance == null)
            propertyReport.incrementNulls();
        else if (context.isRepeatedRef(instance))
            propertyReport.incrementRepeatedRef();

        // The pad is one reference slot per value. With reference size r, a property seen in 1,000
        // entries gets 1,000 × r bytes added on top of whatever the walk counts for its values.
        return processCounter(context, "FlatEntryData._fieldsValues#" + index, propertyReport.getSizeCounter(), heapUsageEstimator.getReferenceSize());
    }

    public SpaceTypeReport getReport() {
        // Call this once, after the traversal, because each call moves the type-descriptor total
        // again. The move shifts that total from entries to metadata; for example, metadata 1,000,
        // entries 5,000 and type descriptors 400 become 1,400 and 4,600.
        report.setTotalSize(this.getTotalSize());
        long typeDescSum = report.getTypeDescSizeCounter().sum();
        report.getMetadataSizeCounter().add(typeDescSum);
        report.getEntriesSizeCounter().add(-typeDescSum);
        return report;
    }

    public static SpaceTypeAnalyzer.Builder builder() {
        return new SpaceTypeAnalyzer.Builder();
    }

    /**
     * The analyzer's constructor reads typeName to name its report, so set it before build().
     */
    public static class Builder extends FieldProcessor.Builder {
        private String typeName;

        @Override
        public SpaceTypeAnalyzer build() {
            return new SpaceTypeAnalyzer(this);
        }

        public SpaceTypeAnalyzer.Builder typeName(String typeName) {
            this.typeName = typeName;
            return this;
        }
    }
}
