/*
 * Converts a heap report into json-simple objects, one object per level: report, space, data type,
 * then property and index. format serializes the report-level toJson result, and that method
 * descends through the space, type, property and index overloads in turn. The report-level object
 * carries only the first space in the report's map. MileRenHeapReport.heapJson replaces that entry
 * with a space chosen by name.
 */
package com.mileren.heap.formatters;

import com.mileren.heap.space.MileRenHeapReport;
import com.mileren.heap.space.SpaceIndexReport;
import com.mileren.heap.space.SpacePropertyReport;
import com.mileren.heap.space.SpaceReport;
import com.mileren.heap.space.SpaceTypeReport;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class JSonHeapReportFormatter implements HeapReportFormatter {

    @Override
    public String format(MileRenHeapReport report) {
        return toJson(report).toJSONString();
    }

    public JSONObject toJson(MileRenHeapReport report) {
        String dateString, timeString;
        Date dumped = Date.from(report.getDumpedOn());
        dateString = new SimpleDateFormat("MMM dd, yyyy").format(dumped);
        timeString = new SimpleDateFormat("HH:mm").format(dumped);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        // The duration is printed as a time of day. Subtracting the default zone's raw offset
        // cancels the shift SimpleDateFormat applies in that zone, so 90,000 ms formats as
        // 00:01:30.
        String durationString = sdf.format(new Date(report.getDuration().toMillis()- TimeZone.getDefault().getRawOffset()));
        JSONObject result=new JSONObject();
        result.put("duration",durationString);
        result.put("date",dateString);
        // Reads the JVM's nanosecond clock when formatting runs, so this value differs on every
        // call and is not tied to the dump or analysis times.
        result.put("nanoTime", System.nanoTime());
        result.put("startTime",timeString);

        // Takes the first space in the map's iteration order, which for a builder-made report is
        // the first space added. A report with no spaces makes next() throw
        // NoSuchElementException.
        SpaceReport spaceReport = (SpaceReport) report.getSpaceReportMap().values().iterator().next();
        result.put("space",toJson(spaceReport));
        return result;
    }

    public JSONObject toJson(SpaceReport report) {
        JSONArray typeDetails = new JSONArray();
        report.getTypeReportMap().values().forEach(r -> typeDetails.add(toJson(r)));

        JSONObject result=new JSONObject();
        result.put("spaceName",report.getSpaceName());
        result.put("instanceId",report.getInstanceId());
        result.put("dataTypeCount",report.getTypeReportMap().size());
        result.put("types",typeDetails);
        return result;
    }

    public JSONObject toJson(SpaceTypeReport report) {
        JSONArray propertiesJson = new JSONArray();
        // Properties are emitted in slot order from 0 up to the fixed-property count, the same
        // indexes the analyzer uses to fill each property's figures.
        for (int i = 0; i < report.getNumOfFixedProperties(); i++)
            propertiesJson.add(toJson(report.getProperty(i)));
        JSONArray indexesJson = new JSONArray();
        report.getIndexMap().values().forEach(r -> indexesJson.add(toJson(r)));

        JSONObject result=new JSONObject();
        result.put("typeName",report.getTypeName());
        // The warning key appears only when a warning was set, so readers of this JSON must treat
        // it as optional.
        if(report.getWarning()!=null)
            result.put("warning",report.getWarning());
        result.put("totalSize",report.getTotalSize());
        result.put("numOfEntries",report.getNumOfEntries());
        result.put("averageEntrySize",report.getAverageEntrySize());
        result.put("metadataSizeCounter",report.getMetadataSizeCounter());
        // These counters are LongAdders, and sum() gives their total at the moment of formatting.
        result.put("uidSizeCounter",report.getUidSizeCounter().sum());
        result.put("propertiesCount",report.getNumOfFixedProperties());
        result.put("properties",propertiesJson);
        result.put("indexes",indexesJson);
        return result;
    }

    public JSONObject toJson(SpacePropertyReport report) {
        JSONObject result=new JSONObject();
        result.put("propertyName",report.getName());
        result.put("size",report.getSizeCounter().sum());
        result.put("nulls",report.getNulls());
        result.put("repeatedRefs",report.getRepeatedRef());
        return result;
    }

    public JSONObject toJson(SpaceIndexReport report) {
        JSONObject result=new JSONObject();
        result.put("name",report.getName());
        result.put("size",report.getSizeCounter().sum());
        return result;
    }
}
