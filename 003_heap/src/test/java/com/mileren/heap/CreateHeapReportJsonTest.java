/*
 * Builds two small space engines, dumps the live heap once for the whole class and checks the
 * reports derived from that dump. Two tests run CreateHeapReportJson.main with com.mileren.config
 * pointing into the temp folder. One expects config/ui/heapReports/orders-space.json to describe
 * the engine's types, and the other expects main to refuse a space the dump lacks. The third calls
 * SpaceHeapAnalyzer.analyze directly and checks how sizes are split between counters. Every test
 * reads the dir and dump set in dumpSmallSpaces.
 */
package com.mileren.heap;

import com.j_spaces.core.cache.TypeData;
import com.mileren.heap.space.MileRenHeapReport;
import com.mileren.heap.space.SpaceHeapAnalyzer;
import com.mileren.heap.space.SpaceTypeReport;
import com.mileren.internal.metadata.TypeDesc;
import com.mileren.internal.server.space.SpaceEngine;
import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.FileReader;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CreateHeapReportJsonTest {
    /**
     * The engines are held here so they stay reachable, because dumpHeap with live set to true
     * writes only live objects.
     */
    private static final List<SpaceEngine> spaces = new ArrayList<>();
    private static Path dir;
    private static Path dump;

    @BeforeClass
    public static void dumpSmallSpaces() throws Exception {
        SpaceEngine engine = new SpaceEngine("orders-space", "1");
        // The argument after the descriptor is the indexed property, giving Person the single
        // "city" index asserted later.
        TypeData person = engine.getCacheManager().addType(new TypeDesc("com.acme.Person", "id", "name", "city"), "city");
        // One String instance is shared by two entries, so the dump shows one object referenced
        // twice. This is what the repeatedRef check expects.
        String shared = "Tel Aviv";
        person.write(1, "Ann", shared);
        person.write(2, "Bob", shared);
        // A null city for the third entry gives the "nulls" count of 1 on the city property.
        person.write(3, "Cid", null);
        // Order is given no indexed property, so its "indexes" array must be empty.
        TypeData order = engine.getCacheManager().addType(new TypeDesc("com.acme.Order", "orderId", "amount"));
        order.write("o-1", 10L);
        order.write("o-2", 20L);
        spaces.add(engine);
        // A second engine makes the dump hold two spaces, so the report must pick orders-space by
        // name. The analyzer test expects a map of size 2.
        SpaceEngine other = new SpaceEngine("other-space", "2");
        other.getCacheManager().addType(new TypeDesc("com.acme.Other", "x")).write("y");
        spaces.add(other);

        dir = Files.createTempDirectory("heap-report");
        dump = dir.resolve("space.hprof");
        ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(dump.toString(), true);
    }

    @Test
    public void writesTheSpaceReportJsonUnderTheConfigFolder() throws Exception {
        Files.createDirectories(dir.resolve("config/ui/heapReports"));
        System.setProperty("com.mileren.config", dir.resolve("config").toString());
        CreateHeapReportJson.main(new String[]{dump.toString(), "orders-space"});

        JSONObject json;
        try (FileReader reader = new FileReader(dir.resolve("config/ui/heapReports/orders-space.json").toFile())) {
            json = (JSONObject) new JSONParser().parse(reader);
        }
        JSONObject space = (JSONObject) json.get("space");
        assertEquals("orders-space", space.get("spaceName"));
        assertEquals("1", space.get("instanceId"));
        // json-simple parses JSON integers as Long, hence 2L. Only Person and Order count, since
        // Other belongs to the other space.
        assertEquals(2L, space.get("dataTypeCount"));
        JSONObject person = type(space, "com.acme.Person");
        JSONObject order = type(space, "com.acme.Order");
        assertEquals(3L, person.get("numOfEntries"));
        assertEquals(2L, order.get("numOfEntries"));
        JSONArray properties = (JSONArray) person.get("properties");
        assertEquals("id", ((JSONObject) properties.get(0)).get("propertyName"));
        assertEquals("name", ((JSONObject) properties.get(1)).get("propertyName"));
        JSONObject city = (JSONObject) properties.get(2);
        assertEquals("city", city.get("propertyName"));
        assertEquals(1L, city.get("nulls"));
        assertEquals(0L, ((JSONObject) properties.get(0)).get("nulls"));
        JSONArray indexes = (JSONArray) person.get("indexes");
        // JSONArray.size() returns an int, so this compares with 1, not 1L.
        assertEquals(1, indexes.size());
        assertEquals("city", ((JSONObject) indexes.get(0)).get("name"));
        assertEquals(0, ((JSONArray) order.get("indexes")).size());
    }

    @Test
    public void refusesASpaceTheDumpDoesNotHold() throws Exception {
        Files.createDirectories(dir.resolve("config/ui/heapReports"));
        System.setProperty("com.mileren.config", dir.resolve("config").toString());
        try {
            CreateHeapReportJson.main(new String[]{dump.toString(), "missing-space"});
            // AssertionError is not caught by the IllegalArgumentException handler below, so a
            // normal return from main fails the test.
            throw new AssertionError("another space's report was written");
        } catch (IllegalArgumentException refused) {
            assertTrue(refused.getMessage(), refused.getMessage().contains("missing-space"));
        }
        // A refused space must leave no report file behind.
        assertTrue(!Files.exists(dir.resolve("config/ui/heapReports/missing-space.json")));
    }

    /**
     * Finds a type object in the space's "types" array by its typeName. Fails with AssertionError
     * when none matches.
     */
    private static JSONObject type(JSONObject space, String typeName) {
        for (Object type : (JSONArray) space.get("types"))
            if (typeName.equals(((JSONObject) type).get("typeName")))
                return (JSONObject) type;
        throw new AssertionError("no type " + typeName);
    }

    @Test
    public void chargesEachObjectOnceAndSharedValuesAsRepeatedRefs() throws Exception {
        MileRenHeapReport report = SpaceHeapAnalyzer.analyze(dump, false);
        assertEquals(2, report.getSpaceReportMap().size());
        SpaceTypeReport person = report.getSpaceReportMap().get("orders-space").getTypeReportMap().get("com.acme.Person");
        // the second entry's city is the same String as the first's
        assertEquals(1, person.getProperty(2).getRepeatedRef());
        // The three names are distinct Strings, so none is a repeated reference.
        assertEquals(0, person.getProperty(1).getRepeatedRef());
        long names = person.getProperty(1).getSizeCounter().sum();
        assertTrue(names > 0);
        // the index refers to entries already charged to the entries counter, not to the index
        long index = person.getIndexMap().get("city").getSizeCounter().sum();
        assertTrue(index > 0);
        // The entries counter covers more than the name values alone.
        assertTrue(person.getEntriesSizeCounter().sum() > names);
        assertTrue(person.getMetadataSizeCounter().sum() > 0);
        // Uses >= because the total may include more than these three counters.
        assertTrue(person.getTotalSize() >= person.getEntriesSizeCounter().sum() + person.getMetadataSizeCounter().sum() + index);
    }
}
