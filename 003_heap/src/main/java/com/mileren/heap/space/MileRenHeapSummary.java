/*
 * Computes heap-wide counts from a dump. analyze visits every class, builds a ClassSummary for it
 * by walking that class's instances, and adds the class figures into running totals. An instance
 * counts as live when the heap library returns a nearest GC root pointer for it, while the total
 * figures include every instance. The finished summary's fields are final.
 */
package com.mileren.heap.space;

import java.util.Iterator;

import org.netbeans.lib.profiler.heap.Heap;
import org.netbeans.lib.profiler.heap.Instance;
import org.netbeans.lib.profiler.heap.JavaClass;

public class MileRenHeapSummary {
    private final int totalClasses;
    private final long totalInstances;
    private final long totalBytes;
    private final long liveInstances;
    private final long liveBytes;

    private MileRenHeapSummary(int totalClasses, long totalInstances, long totalBytes, long liveInstances, long liveBytes) {
        this.totalClasses = totalClasses;
        this.totalInstances = totalInstances;
        this.totalBytes = totalBytes;
        this.liveInstances = liveInstances;
        this.liveBytes = liveBytes;
    }

    public int getTotalClasses() {
        return totalClasses;
    }

    public long getTotalInstances() {
        return totalInstances;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public long getLiveInstances() {
        return liveInstances;
    }

    public long getLiveBytes() {
        return liveBytes;
    }

    public static MileRenHeapSummary analyze(Heap heap) {
        int totalClasses=0;
        long totalInstances=0;
        long totalBytes=0;
        long liveInstances=0;
        long liveBytes=0;
        // Each class adds one to totalClasses even when it has no instances. The loop reads
        // classes as plain Objects, so each one is cast to JavaClass.
        for (Object javaClass : heap.getAllClasses()){
            ClassSummary summary = ClassSummary.from((JavaClass) javaClass);
            totalClasses++;
            totalInstances += summary.totalInstances;
            totalBytes += summary.totalBytes;
            liveInstances += summary.liveInstances;
            liveBytes += summary.liveBytes;
        }
        return new MileRenHeapSummary(totalClasses,totalInstances,totalBytes,liveInstances,liveBytes);
    }

    @Override
    public String toString() {
        return "Total classes: " + totalClasses +
                ", total instances: " + totalInstances +
                ", total bytes: " + totalBytes +
                ", live instances: " + liveInstances +
                ", live bytes: " + liveBytes
                ;
    }

    private static class ClassSummary {
        /**
         * name only feeds toString; analyze reads just the four counts.
         */
        private final String name;
        private final long totalInstances;
        private final long totalBytes;
        private final long liveInstances;
        private final long liveBytes;

        private ClassSummary(String name, long totalInstances, long totalBytes, long liveInstances, long liveBytes) {
            this.name = name;
            this.totalInstances = totalInstances;
            this.totalBytes = totalBytes;
            this.liveInstances = liveInstances;
            this.liveBytes = liveBytes;
        }

        /**
         * Worked example: instances of 16, 24 and 32 bytes where only the first and last have a GC
         * root pointer give 3 instances and 72 bytes in total, and 2 instances and 48 bytes live.
         */
        private static ClassSummary from(JavaClass javaClass) {
            long totalInstances=0;
            long totalBytes=0;
            long liveInstances=0;
            long liveBytes=0;

            for (Iterator it = javaClass.getInstancesIterator(); it.hasNext();) {
                Instance instance = (Instance) it.next();
                // The size is read once and added to the live figures only for instances that are
                // also in the totals, so live bytes are always a partial sum of total bytes.
                long size = instance.getSize();
                totalInstances++;
                totalBytes += size;
                Instance nearestGCRootPointer = instance.getNearestGCRootPointer();
                if(nearestGCRootPointer!=null) {
                    liveInstances++;
                    liveBytes += size;
                }
            }
            return new ClassSummary(javaClass.getName(),totalInstances,totalBytes,liveInstances,liveBytes);
        }

        @Override
        public String toString() {
            return "Class " + name +
                    ": total(instances=" + totalInstances + ", bytes=" + totalBytes + ")" +
                    ", live(instances=" + liveInstances + ", bytes=" + liveBytes + ")"
                    ;
        }
    }
}
