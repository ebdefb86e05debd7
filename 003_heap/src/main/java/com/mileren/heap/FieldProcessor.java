package com.mileren.heap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.LongAdder;

import org.netbeans.lib.profiler.heap.Field;
import org.netbeans.lib.profiler.heap.FieldValue;
import org.netbeans.lib.profiler.heap.Instance;
import org.netbeans.lib.profiler.heap.JavaClass;
import org.netbeans.lib.profiler.heap.ObjectArrayInstance;
import org.netbeans.lib.profiler.heap.ObjectFieldValue;

/**
 * Walks the object graph under a root instance, depth first, visiting each instance once. The
 * shallow size of every newly visited instance is added to the total and to each size counter
 * attached at that moment. Subclasses hook in through beforeVisitInstance, whose callback runs
 * once the instance and everything under it has been visited.
 */
public class FieldProcessor {
    protected static final CompletionCallback emptyCallback = c -> {};

    protected final boolean verbose;
    protected final HeapUsageEstimator heapUsageEstimator;
    private final Set<String> excludedTypes = new HashSet<>();
    private final Set<Long> visited = new HashSet<>();
    private final Map<String, LongAdder> sizeCounters = new LinkedHashMap<>();
    private long totalSize;

    protected FieldProcessor(Builder builder) {
        this.verbose = builder.verbose;
        this.heapUsageEstimator = builder.heapUsageEstimator;
        excludeType("java.lang.Class");
    }

    public void process(Instance root) {
        visit(new Context(null, null, -1), root);
    }

    private void visit(Context context, Instance instance) {
        if (instance != null && excludedTypes.contains(instance.getJavaClass().getName()))
            return;
        CompletionCallback callback = beforeVisitInstance(context, instance);
        if (instance != null && visited.add(instance.getInstanceId())) {
            long size = instance.getSize();
            totalSize += size;
            sizeCounters.values().forEach(counter -> counter.add(size));
            if (instance instanceof ObjectArrayInstance) {
                List values = ((ObjectArrayInstance) instance).getValues();
                for (int i = 0; i < values.size(); i++)
                    visit(new Context(context, null, i), (Instance) values.get(i));
            } else {
                List<FieldValue> fields = new ArrayList<>(instance.getFieldValues());
                reorderFields(instance.getJavaClass(), fields);
                for (FieldValue field : fields)
                    if (field instanceof ObjectFieldValue)
                        visit(new Context(context, field.getField(), -1), ((ObjectFieldValue) field).getInstance());
            }
        }
        callback.onComplete(context);
    }

    protected void excludeType(String className) {
        excludedTypes.add(className);
    }

    /** Sets the order in which the fields of an instance of the given class are visited. */
    public void reorderFields(JavaClass aClass, List<FieldValue> fields) {
    }

    protected void reorderFirst(List<FieldValue> fields, String... names) {
        List<FieldValue> moved = take(fields, names);
        fields.addAll(0, moved);
    }

    protected void reorderLast(List<FieldValue> fields, String... names) {
        fields.addAll(take(fields, names));
    }

    private static List<FieldValue> take(List<FieldValue> fields, String... names) {
        List<FieldValue> taken = new ArrayList<>();
        for (String name : names)
            for (FieldValue field : fields)
                if (field.getField().getName().equals(name))
                    taken.add(field);
        fields.removeAll(taken);
        return taken;
    }

    protected CompletionCallback beforeVisitInstance(Context context, Instance instance) {
        return emptyCallback;
    }

    protected void log(String message) {
        System.out.println(message);
    }

    public long getTotalSize() {
        return totalSize;
    }

    @FunctionalInterface
    public interface CompletionCallback {
        void onComplete(Context context);
    }

    /** Where the instance being visited was reached from. */
    public class Context {
        private final Context parent;
        private final Field field;
        private final int index;

        private Context(Context parent, Field field, int index) {
            this.parent = parent;
            this.field = field;
            this.index = index;
        }

        /** The field the instance was read from, or null for an array slot or the root. */
        public Field tryGetField() {
            return field;
        }

        /** The array slot of the instance, if the array was read from the given field of the given class; else -1. */
        public int tryGetIndexOf(String fieldName, String className) {
            if (index == -1 || parent == null || parent.field == null)
                return -1;
            Field arrayField = parent.field;
            return arrayField.getName().equals(fieldName) && arrayField.getDeclaringClass().getName().equals(className) ? index : -1;
        }

        public boolean isRepeatedRef(Instance instance) {
            return instance != null && visited.contains(instance.getInstanceId());
        }

        public void attachSizeCounter(String key, LongAdder counter) {
            sizeCounters.put(key, counter);
        }

        public void detachSizeCounter(String key) {
            sizeCounters.remove(key);
        }
    }

    /** How sizes are estimated: the size of one reference in the analyzed heap. */
    public static class HeapUsageEstimator {
        private final int referenceSize;

        public HeapUsageEstimator(int referenceSize) {
            this.referenceSize = referenceSize;
        }

        public int getReferenceSize() {
            return referenceSize;
        }

        @Override
        public String toString() {
            return "shallow sizes of the dump, " + referenceSize + "-byte references";
        }
    }

    public static class Builder {
        private boolean verbose;
        private HeapUsageEstimator heapUsageEstimator = new HeapUsageEstimator(8);

        public FieldProcessor build() {
            return new FieldProcessor(this);
        }

        public Builder verbose(boolean verbose) {
            this.verbose = verbose;
            return this;
        }

        public Builder heapUsageEstimator(HeapUsageEstimator heapUsageEstimator) {
            this.heapUsageEstimator = heapUsageEstimator;
            return this;
        }
    }
}
