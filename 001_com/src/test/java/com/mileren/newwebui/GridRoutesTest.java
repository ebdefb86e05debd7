/*
 * Runs the manager's REST routes and UI events against a real server process started once for the
 * whole class, with a temporary config holding a blueprint script, a temporary home holding the
 * example plug-in jar, the HSQLDB metrics reporter, and a sparkMaster HTTP listener. Asynchronous
 * routes answer 202 with a request id, which completed polls through /v2/requests until the
 * request leaves the running state. Tests run in name order and share the server's state: catalog
 * creates the shared space once, and the first UI-events test relies on being the first to open a
 * UI session.
 */
package com.mileren.newwebui;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.PlatformLoggingMXBean;
import java.net.InetAddress;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standins.SparkMasterStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The manager's routes over the grid platform's stand-in, in a web app of their own. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GridRoutesTest {
    /**
     * Its port must match the one passed to MyMainJavaTest.start and events below.
     */
    private static final String URL = "http://127.0.0.1:18093";
    private static Process server;
    /**
     * Where the blueprint script's deployed.txt ends up, read by the blueprint test.
     */
    private static Path home;
    private static SparkMasterStandIn sparkMaster;

    @BeforeClass
    public static void start() throws Exception {
        Path config = Files.createTempDirectory("config");
        home = Files.createTempDirectory("home");
        Path blueprint = Files.createDirectories(config.resolve("blueprints/stateful-with-db"));
        // The script writes the space name templated in as {{space.name}} to ../../deployed.txt;
        // since the test reads it from home, the script is expected to run two folders below home.
        Files.write(blueprint.resolve("demo-start.sh"), "#!/bin/bash\necho '{{space.name}}' > ../../deployed.txt\n".getBytes(StandardCharsets.UTF_8));
        // The script must be executable to run; setting POSIX permissions needs a POSIX file
        // system.
        Files.setPosixFilePermissions(blueprint.resolve("demo-start.sh"), PosixFilePermissions.fromString("rwxr-xr-x"));
        Files.createDirectories(home.resolve("bin"));
        // Written before the server starts so that the plug-ins path passed below already holds
        // the jar.
        ExamplePlugin.writeJar(home.resolve("plugins"));
        // The reporter property enables the HSQLDB metrics that the UI-events test checks.
        server = MyMainJavaTest.start(18093, "-Dcom.mileren.config=" + config, "-Dcom.mileren.home=" + home,
                "-Dcom.gs.manager.rest.plugins.path=" + home.resolve("plugins"), "-Dcom.mileren.metrics.reporters=com.mileren.metrics.hsqldb.HsqlDbReporter");
        sparkMaster = new SparkMasterStandIn();
        // Started on 6066 before the server is awaited; the Spark application test submits,
        // inspects and kills through it.
        sparkMaster.startHttp(6066);
        // Blocks until /v2/info answers, so no test runs against a server that is still starting.
        MyMainJavaTest.awaitStarted(URL + "/v2/info");
    }

    @AfterClass
    public static void stop() {
        // Only the processes are stopped; the temporary folders are left in place.
        server.destroy();
        sparkMaster.stop();
    }

    private static String get(String path) throws IOException {
        // Passes the response with the expected status 200 to MyMainJavaTest.body, which both get
        // and submit use to obtain the body.
        return MyMainJavaTest.body(Request.Get(URL + path).execute().returnResponse(), 200);
    }

    private static int status(Request request) throws IOException {
        // Reads just the status code, for routes whose body the test does not check.
        return request.execute().returnResponse().getStatusLine().getStatusCode();
    }

    /** The request's outcome once it stops running. */
    private static JSONObject completed(String id) throws Exception {
        JSONObject request = new JSONObject(get("/v2/requests/" + id));
        // Polls at most 240 times, 250 ms apart, about 60 s; whatever was seen last is returned,
        // even a request that is still running.
        for (int i = 0; i < 240 && request.getString("status").equals("running"); i++) {
            Thread.sleep(250);
            request = new JSONObject(get("/v2/requests/" + id));
        }
        return request;
    }

    private static void succeeds(String id) throws Exception {
        JSONObject request = completed(id);
        // The whole request JSON is the failure message, so an error in it shows in the test
        // output.
        assertEquals(request.toString(), "successful", request.getString("status"));
    }

    private static String submit(Request request, int status) throws IOException {
        // For asynchronous routes the body is the request id that completed and succeeds take.
        return MyMainJavaTest.body(request.execute().returnResponse(), status);
    }

    private static String deployPu(String name, String resource) throws IOException {
        // The JSON is built by concatenation, so the name and resource must not contain quotes.
        return submit(Request.Post(URL + "/v2/pus").bodyString("{\"name\": \"" + name + "\", \"resource\": \"" + resource + "\"}",
                ContentType.APPLICATION_JSON), 202);
    }

    private static void upload(String name) throws IOException {
        // Uploads four bytes as the multipart field file under the given file name and expects 201
        // Created.
        submit(Request.Put(URL + "/v2/pus/resources").body(MultipartEntityBuilder.create()
                .addBinaryBody("file", new byte[]{'P', 'K', 5, 6}, ContentType.DEFAULT_BINARY, name).build()), 201);
    }

    private static void deploySpace(String name, String topology) throws Exception {
        // topology is appended to the query, e.g. "&partitions=2&backups=true" gives
        // ?name=catalog&partitions=2&backups=true.
        succeeds(submit(Request.Post(URL + "/v2/spaces?name=" + name + topology), 202));
    }

    /** The space "catalog", 2 partitions with a backup each, filled by the example plug-in. */
    private static synchronized void catalog() throws Exception {
        // Several tests call this; the check on the space list means only the first creates and
        // fills catalog, and synchronized keeps two callers from doing it at once. Filled, each
        // partition holds 3 Persons and 2 Orders.
        if (!get("/v2/spaces").contains("\"catalog\"")) {
            deploySpace("catalog", "&partitions=2&backups=true");
            assertEquals("filled catalog", submit(Request.Post(URL + "/example/spaces/catalog/entries"), 200));
        }
    }

    @Test
    public void puDeploysAllCompleteAndTheirJarIsKeptWhileInUse() throws Exception {
        // The jar must be stored and downloadable before any unit refers to it.
        upload("orders.jar");
        assertEquals(200, status(Request.Get(URL + "/v2/resources/orders.jar")));
        List<String> requests = new ArrayList<>();
        for (int i = 1; i <= 10; i++)
            requests.add(deployPu("orders" + i, "orders.jar"));
        for (String request : requests)
            succeeds(request);
        assertEquals("orders.jar", new JSONObject(get("/v2/pus/orders1")).getString("resource"));
        // The request's statusUrl must answer 200, whatever the request's outcome.
        JSONObject incremented = completed(submit(Request.Post(URL + "/v2/pus/orders1/instances"), 202));
        assertEquals(200, status(Request.Get(incremented.getString("statusUrl"))));
        // 423 Locked: the jar cannot be deleted while units still use it.
        assertEquals(423, status(Request.Delete(URL + "/v2/pus/resources/orders.jar")));

        for (int i = 2; i <= 10; i++)
            succeeds(submit(Request.Delete(URL + "/v2/pus/orders" + i), 202));
        // Deleted last and with keepFile=false, so the jar, now unused, goes too and leaves the
        // resource list.
        succeeds(submit(Request.Delete(URL + "/v2/pus/orders1?keepFile=false"), 202));
        assertFalse(get("/v2/pus/resources").contains("orders.jar"));
    }

    @Test
    public void dataGatewayIsFoundAndDeleted() throws Exception {
        succeeds(submit(Request.Post(URL + "/v2/data-gateway?name=gateway"), 202));
        // The gateway is found by name and reported with the data_gateway type.
        assertEquals("data_gateway", new JSONObject(get("/v2/data-gateway/gateway")).getString("processingUnitType"));
        succeeds(submit(Request.Delete(URL + "/v2/data-gateway/gateway"), 202));
        assertEquals(404, status(Request.Get(URL + "/v2/data-gateway/gateway")));
    }

    @Test
    public void undeployedSpaceKeepsItsMetadataUntilDeleted() throws Exception {
        deploySpace("kept", "&partitions=2&backups=true");
        // Undeploying through the pus route keeps the space's metadata under /v2/pus/undeployed.
        succeeds(submit(Request.Delete(URL + "/v2/pus/kept"), 202));
        assertTrue(get("/v2/pus/undeployed").contains("\"name\":\"kept\""));
        // Sets an IP for instance kept~1_1 and a leader for partition 1 on kept~1_2; an unknown
        // unit answers 500.
        assertEquals(200, status(Request.Post(URL + "/v2/pus/undeployed/kept/kept~1_1/ip?ip=10.0.0.7&validateIp=true")));
        assertEquals(200, status(Request.Post(URL + "/v2/pus/undeployed/kept/kept~1_2/leader?partitionId=1")));
        assertEquals(500, status(Request.Post(URL + "/v2/pus/undeployed/unknown/unknown~1_2/leader?partitionId=1")));
        String undeployed = get("/v2/pus/undeployed");
        // The stored IP and leader show up in the undeployed list exactly in these JSON forms.
        assertTrue(undeployed, undeployed.contains("{\"instanceId\":\"kept~1_1\",\"host\":\"10.0.0.7\"}"));
        assertTrue(undeployed, undeployed.contains("{\"partitionId\":1,\"insatnceId\":\"kept~1_2\"}"));

        // Deleting undeployed metadata answers 200 with a request id, which is awaited without
        // checking its outcome.
        completed(submit(Request.Delete(URL + "/v2/pus/undeployed/kept"), 200));
        assertFalse(get("/v2/pus/undeployed").contains("\"name\":\"kept\""));
    }

    @Test
    public void primaryReplicatesToItsBackup() throws Exception {
        deploySpace("replicated", "&partitions=1&backups=true");
        // The primary kept~1_1 reports its replication channel to the backup kept~1_2, keyed by
        // the backup's id.
        JSONObject replication = new JSONObject(get("/v2/spaces/replicated/instances/replicated~1_1/statistics/replication"));
        assertEquals("BACKUP_SPACE", replication.getJSONObject("channels").getJSONObject("replicated~1_2").getString("replicationMode"));
    }

    @Test
    public void servicesDumpIsAZipOfTheContainersLogs() throws Exception {
        // Creates a 128m container on this host so the dump has a container log to hold.
        succeeds(submit(Request.Post(URL + "/v2/containers").bodyString("{\"host\": \"" + InetAddress.getLocalHost().getHostName()
                + "\", \"memory\": \"128m\"}", ContentType.APPLICATION_JSON), 202));
        HttpResponse response = Request.Get(URL + "/v2/internal/downloadServicesDump?all_machines=true").execute().returnResponse();
        boolean log = false;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity())))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
                log |= entry.getName().endsWith(".log") && new String(zip.readAllBytes(), StandardCharsets.UTF_8).contains("Container started");
        }
        assertTrue(log);
    }

    @Test
    public void containerIsRestartedWithItsInstancesMeasuredAndDroppedWhenKilled() throws Exception {
        upload("restarted.jar");
        succeeds(deployPu("restarted", "restarted.jar"));
        // The container of the unit's first instance; its pid is compared after the restart.
        String container = new JSONArray(get("/v2/pus/restarted/instances")).getJSONObject(0).getString("containerId");
        long pid = new JSONObject(get("/v2/containers/" + container)).getLong("pid");
        succeeds(submit(Request.Post(URL + "/v2/containers/" + container + "/restart"), 202));
        JSONObject restarted = new JSONObject(get("/v2/containers/" + container));
        // A restart means a new process, so the pid must change, and the instance restarted~1 must
        // be back on the container.
        assertTrue(restarted.getLong("pid") != pid);
        assertTrue(restarted.toString(), restarted.getJSONArray("instances").toList().contains("restarted~1"));

        JSONObject details = new JSONObject(get("/v2/containers/" + container + "/details/jvm"));
        // The JVM details describe the restarted process, and both details and statistics report
        // heap sizes above zero.
        assertEquals(restarted.getLong("pid"), details.getLong("pid"));
        assertTrue(details.getLong("memoryHeapMaxInBytes") > 0);
        assertTrue(new JSONObject(get("/v2/containers/" + container + "/statistics/jvm")).getLong("memoryHeapUsedInBytes") > 0);

        pid = restarted.getLong("pid");
        submit(Request.Post(URL + "/v2/hosts/" + InetAddress.getLocalHost().getHostName() + "/log-level").bodyString(
                "{\"pid\": \"" + pid + "\", \"log\": \"com.example.orders\", \"level\": \"fine\"}", ContentType.APPLICATION_JSON), 200);
        // Checks the log-level route from outside: attaches to the container's process, starts its
        // local management agent, and reads the logger's level over JMX, which must now be FINE.
        // This needs the JDK's attach API.
        com.sun.tools.attach.VirtualMachine vm = com.sun.tools.attach.VirtualMachine.attach(String.valueOf(pid));
        String jmx = vm.startLocalManagementAgent();
        vm.detach();
        assertEquals("FINE", ManagementFactory.getPlatformMXBean(JMXConnectorFactory.connect(new JMXServiceURL(jmx)).getMBeanServerConnection(),
                PlatformLoggingMXBean.class).getLoggerLevel("com.example.orders"));

        String killed = completed(submit(Request.Post(URL + "/v2/containers").bodyString("{\"host\": \""
                + InetAddress.getLocalHost().getHostName() + "\", \"memory\": \"128m\"}", ContentType.APPLICATION_JSON), 202)).getString("statusUrl");
        // The new container's id is the last segment of its statusUrl.
        killed = killed.substring(killed.lastIndexOf('/') + 1);
        // The process is killed behind the server's back; the server must notice and drop the
        // container.
        ProcessHandle.of(new JSONObject(get("/v2/containers/" + killed)).getLong("pid")).get().destroy();
        // Waits at most 40 times 250 ms, about 10 s. Matching the id followed by a quote keeps a
        // longer id that starts with it from counting.
        for (int i = 0; i < 40 && get("/v2/containers").contains(killed + "\""); i++)
            Thread.sleep(250);
        assertFalse(get("/v2/containers").contains(killed + "\""));
    }

    @Test
    public void uiEventsGoOnWithASpaceWithoutBackups() throws Exception {
        // A space of one partition with no backups, whose UI events must still arrive.
        deploySpace("single", "&partitions=1");
        BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        WebSocket socket = MyMainJavaTest.events(18093, messages);
        boolean added = false;
        // Each poll waits up to 20 s for a message; the loop ends at the service-added event for
        // single or at 20 s of silence.
        for (String message; !added && (message = messages.poll(20, TimeUnit.SECONDS)) != null; )
            added = message.startsWith("{\"id\":\"service-added\"") && message.contains("\"single\"");
        socket.abort();
        assertTrue(added);
    }

    @Test
    public void blueprintIsGeneratedAndItsScriptRun() throws Exception {
        // One partition, no mirror and no HA, with no database metadata; the same request is used
        // twice below.
        String request = "{\"spaceConfig\": {\"spaceName\": \"generated\", \"serviceName\": \"generator\", \"projectGroup\": \"com.example\", "
                + "\"projectVersion\": \"1.0\", \"hibernateVersion\": \"5\", \"numberOfPartitions\": 1, \"memoryPerInstance\": \"256m\", "
                + "\"mirrorMemory\": \"256m\", \"memoryXtendType\": \"none\", \"secured\": false, \"mirror\": false, \"ha\": false}, "
                + "\"dbMetadata\": [], \"dbConfig\": {}}";
        submit(Request.Post(URL + "/v2/internal/pus/generateAndDeploy").bodyString(request, ContentType.APPLICATION_JSON), 202);
        // The file is read right after the 202, so the script must have run by the time the
        // response arrives.
        assertEquals("generated\n", new String(Files.readAllBytes(home.resolve("deployed.txt")), StandardCharsets.UTF_8));
        // The generate route returns the project as a zip, which must hold at least one entry.
        HttpResponse generated = Request.Post(URL + "/v2/internal/pus/generate").bodyString(request, ContentType.APPLICATION_JSON).execute().returnResponse();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(EntityUtils.toByteArray(generated.getEntity())))) {
            assertTrue(zip.getNextEntry() != null);
        }
    }

    @Test
    public void sparkApplicationIsSubmittedInspectedAndKilled() throws Exception {
        JSONObject submitted = completed(submit(Request.Post(URL + "/v2/spark/applications").bodyString(
                "{\"mainClass\": \"com.example.Job\", \"applicationJar\": \"https://example.org/job.jar\"}", ContentType.APPLICATION_JSON), 202));
        // The submission id is in the completed request's result.
        String id = submitted.getJSONObject("result").getString("submissionId");
        assertEquals("SUBMITTED", new JSONObject(get("/v2/spark/applications/" + id)).getString("driverState"));
        succeeds(submit(Request.Delete(URL + "/v2/spark/applications/" + id), 202));
        // After the delete succeeds, the same application reports KILLED.
        assertEquals("KILLED", new JSONObject(get("/v2/spark/applications/" + id)).getString("driverState"));
    }

    @Test
    public void spaceQueriesAnswerTheMatchingEntriesAndTypes() throws Exception {
        catalog();
        // The filter is city='Paris' URL-encoded. There are 4 Paris Persons, Ann and Cid in each
        // partition, so maxResults=3 returns 3 rows and hasMore is true; columns keep the
        // requested order, so value 0 is the name.
        JSONObject paris = new JSONObject(get("/v2/spaces/catalog/query?typeName=com.example.Person&filter=city%3D%27Paris%27&columns=name,id&maxResults=3"));
        assertEquals("[\"name\",\"id\"]", paris.getJSONArray("columns").toString());
        assertEquals(3, paris.getJSONArray("results").length());
        assertTrue(paris.getBoolean("hasMore"));
        for (Object row : paris.getJSONArray("results"))
            assertTrue(row.toString(), ((JSONObject) row).getJSONArray("values").getString(0).matches("Ann|Cid"));
        // One Bob in Rome per partition makes 2.
        assertEquals(2, new JSONObject(get("/v2/spaces/catalog/query?typeName=com.example.Person&filter=city%3D%27Rome%27")).getJSONArray("results").length());
        String orders = get("/v2/spaces/catalog/instances/catalog~2_1/query?typeName=com.example.Order");
        // Instance catalog~2_1 holds only partition 2's Orders, 21 with amount 20 and 22 with
        // amount 40, and none of partition 1's such as 11.
        assertTrue(orders, orders.contains("[\"21\",\"20\"]") && orders.contains("[\"22\",\"40\"]") && !orders.contains("\"11\""));
        JSONObject types = new JSONObject(get("/v2/spaces/catalog/statistics/types"));
        // 6 Persons and 4 Orders: 3 and 2 per partition over 2 partitions, with the backups'
        // copies not counted.
        assertEquals(6, types.getJSONObject("com.example.Person").getInt("entries"));
        assertEquals(4, types.getJSONObject("com.example.Order").getInt("entries"));
    }

    @Test
    public void internalSpaceRoutesQueryGenerateCodeAndTakeTheirParameters() throws Exception {
        catalog();
        JSONObject bobs = new JSONObject(get("/v2/internal/spaces/catalog/expressionquery?expression="
                + "SELECT%20p.id%20FROM%20com.example.Person%20p%20WHERE%20p.name%3D%27Bob%27"));
        // One Bob per partition gives 2 ids; with withExplainPlan the results stay the same and
        // the plan names the queried type.
        assertEquals(2, bobs.getJSONArray("results").length());
        JSONObject explained = new JSONObject(get("/v2/internal/spaces/catalog/expressionquery?withExplainPlan=true&expression="
                + "SELECT%20p.id%20FROM%20com.example.Person%20p%20WHERE%20p.name%3D%27Bob%27"));
        assertEquals(2, explained.getJSONArray("results").length());
        assertTrue(explained.toString(), explained.getString("explainPlan").contains("\"com.example.Person\""));

        List<String> classes = new ArrayList<>();
        HttpResponse response = Request.Get(URL + "/v2/internal/generateJavaCode?spaceName=catalog").execute().returnResponse();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity())))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
                classes.add(entry.getName());
        }
        classes.sort(null);
        // The zip holds one wrapper per type, sorted here because entry order is not fixed.
        assertEquals("[Order_Wrapper.java, Person_Wrapper.java]", classes.toString());
        assertTrue(get("/v2/internal/generateJavaCode?spaceName=catalog&typeName=com.example.Person").contains("class Person_Wrapper"));
        // An unknown type answers 500.
        assertEquals(500, status(Request.Get(URL + "/v2/internal/generateJavaCode?spaceName=catalog&typeName=com.example.Nothing")));

        // catalog already exists, so predeploy is refused with 403 and this message.
        assertEquals("Processing unit catalog already exists", submit(Request.Post(URL + "/v2/internal/kubernetes/pus/predeploy")
                .bodyString("{\"name\": \"catalog\", \"resource\": \"catalog.jar\"}", ContentType.APPLICATION_JSON), 403));
        succeeds(submit(Request.Post(URL + "/v2/internal/kubernetes/pus/catalog/postdeploy"), 202));
        // postdeploy runs for an existing unit and answers 404 for an unknown one.
        assertEquals("Processing unit nothing does not exist", submit(Request.Post(URL + "/v2/internal/kubernetes/pus/nothing/postdeploy"), 404));
    }

    @Test
    public void unknownRequestIsNotFound() throws Exception {
        // An unknown request id answers 404 with this message.
        assertEquals("Request with id 99999 does not exist", submit(Request.Delete(URL + "/v2/requests/99999"), 404));
    }

    @Test
    public void verticalScaleIsRefusedOnTheServiceGrid() throws Exception {
        catalog();
        // Vertical scaling is refused with 403 outside ElasticGrid and Kubernetes.
        assertEquals("Applicable only in ElasticGrid and Kubernetes environment", submit(Request.Post(URL + "/v2/pus/catalog/scale-v?partitionIds=1&memory=768"), 403));
    }

    @Test
    public void statefulSetPatchIsRefusedOutsideKubernetes() throws Exception {
        // The patch is refused with 403 before its empty body is used.
        assertEquals("Applicable only in Kubernetes environment", submit(Request.Patch(URL + "/v2/kubernetes/statefulsets/catalog")
                .bodyString("[]", ContentType.APPLICATION_JSON), 403));
    }

    @Test
    public void heapReportOfAPartitionIsAnalysedStoredAndReadBack() throws Exception {
        catalog();
        JSONObject report = new JSONObject(get("/v2/internal/heapReport/catalog/partition/1"));
        JSONObject space = report.getJSONObject("space");
        assertEquals("catalog", space.getString("spaceName"));
        for (Object type : space.getJSONArray("types")) {
            JSONObject typeReport = (JSONObject) type;
            // Partition 1 holds 3 Persons and 2 Orders, and each type has a size above zero.
            assertEquals(typeReport.getString("typeName").endsWith("Person") ? 3 : 2, typeReport.getInt("numOfEntries"));
            assertTrue(typeReport.getDouble("totalSize") > 0);
        }
        assertEquals(2, space.getJSONArray("types").length());
        // The stored report must equal the one just produced, field for field.
        assertEquals(report.toString(), new JSONObject(get("/v2/internal/heapReport/catalog/getReport")).toString());

        deploySpace("unbacked", "&partitions=1");
        // A space without backups has no report for its partition and answers 404.
        assertEquals(404, status(Request.Get(URL + "/v2/internal/heapReport/unbacked/partition/1")));
    }

    @Test
    public void pluginJarAnswersItsRoutes() throws Exception {
        catalog();
        // Served by the plug-in jar, outside /v2; a query parameter and a plain-text body reach
        // its methods.
        assertEquals("Hello Ann! Hello Ann!", get("/example/greetings/Ann?times=2"));
        assertEquals("Hi there", submit(Request.Post(URL + "/example/echo").bodyString("Hi there", ContentType.TEXT_PLAIN), 200));
    }

    /** The first UI session of the web app (the tests run by name) loads what is there, an empty space among it. */
    @Test
    public void uiEventsCarryTheGridsMetricsAndEachSpaceOnce() throws Exception {
        // Assumes no UI session has been opened before: this test sorts first of the two that open
        // one.
        catalog();
        // metered gets the busy load; catalog's entries are already there.
        deploySpace("metered", "&partitions=2&backups=true");
        java.util.Set<String> containers = new java.util.HashSet<>();
        for (Object instance : new JSONArray(get("/v2/spaces/metered/instances")))
            containers.add(((JSONObject) instance).getString("containerId"));
        // Restarted so that the containers' CPU since start covers only this test.
        for (String id : containers)
            succeeds(submit(Request.Post(URL + "/v2/containers/" + id + "/restart"), 202));
        // the containers read busily while the reporter measures them
        for (long end = System.currentTimeMillis() + 6000; System.currentTimeMillis() < end; )
            for (String id : containers)
                get("/v2/containers/" + id + "/details/jvm");
        // Copy-on-write because the socket's thread appends while the loop below iterates.
        List<String> messages = new java.util.concurrent.CopyOnWriteArrayList<>();
        WebSocket socket = MyMainJavaTest.events(18093, messages);
        // Filled after the socket opens, so its entries are seen as changes while the session
        // runs.
        assertEquals("filled metered", submit(Request.Post(URL + "/example/spaces/metered/entries"), 200));
        // Every one of these event ids must arrive during the session.
        List<String> types = java.util.Arrays.asList("services-stats", "services-stats-history", "service-stats", "service-stats-history",
                "space-operations-throughput", "service-space-operations-throughput", "service-updated", "space-instances-read-count-deltas",
                "space-instances-ram-read-count-deltas", "space-instances-used-ram", "space-data-type_read-count-updated");
        java.util.Set<String> seen = new java.util.HashSet<>();
        int queries = 0;
        long maxDelta = 0;
        // At least 20 and at most 40 queries, one a second; after 20 the loop stops once every
        // event type has been seen.
        for (; queries < 40 && (queries < 20 || !seen.containsAll(types)); queries++) {
            Thread.sleep(1000);
            get("/v2/spaces/metered/query?typeName=com.example.Person&filter=city%3D%27Rome%27");
            for (String message : messages) {
                JSONObject event = new JSONObject(message);
                seen.add(event.getString("id"));
                if (message.startsWith("{\"id\":\"space-instances-read-count-deltas\",\"content\":{\"name\":\"metered\""))
                    for (Object delta : event.getJSONObject("content").getJSONObject("instancesReadOperationsDelta").toMap().values())
                        maxDelta = Math.max(maxDelta, ((Number) delta).longValue());
            }
            // A partition cannot have more reads in one delta than queries so far, e.g. after the
            // 5th query at most 5.
            assertTrue(maxDelta + " reads of a partition after " + (queries + 1) + " queries", maxDelta <= queries + 1);
        }
        assertTrue(seen.toString(), seen.containsAll(types));
        assertTrue(maxDelta > 0);
        String indexHits = null;
        // Each query hits the city index once per partition, so 20 queries give 40 hits. Polls at
        // most 40 times 500 ms; the trailing comma keeps 40 from matching 400.
        for (int i = 0; i < 40 && !(indexHits = get("/v2/internal/spaces/metered/statistics/indexHits?dataTypeName=com.example.Person"))
                .contains("\"indexHits\":" + 2 * queries + ","); i++)
            Thread.sleep(500);
        socket.abort();
        assertTrue(indexHits, indexHits.startsWith("[{\"name\":\"city\",\"indexHits\":" + 2 * queries + ","));
        // catalog existed before the session and is announced exactly once.
        assertEquals(1, messages.stream().filter(m -> m.startsWith("{\"id\":\"space-added\",\"content\":{\"name\":\"catalog\"")).count());
        // The messages before the first requests-info are the session's first load, and metered
        // must be among them; get throws if no requests-info arrived.
        List<String> firstLoad = messages.subList(0, messages.stream().filter(m -> m.startsWith("{\"id\":\"requests-info\"")).findFirst().map(messages::indexOf).get());
        assertTrue(firstLoad.stream().anyMatch(m -> m.startsWith("{\"id\":\"space-added\",\"content\":{\"name\":\"metered\"")));

        JSONObject usedRam = null;
        double readPerSecond = 0, cpu = 1;
        long heapMax = 0;
        for (String message : messages) {
            JSONObject content = new JSONObject(message).getJSONObject("content");
            // The latest used RAM of catalog's partitions, compared below with the container's
            // heap.
            if (message.startsWith("{\"id\":\"space-instances-used-ram\",\"content\":{\"name\":\"catalog\""))
                usedRam = content.getJSONObject("instancesUsedRam");
            if (message.startsWith("{\"id\":\"service-space-operations-throughput\",\"content\":{\"serviceName\":\"metered\""))
                readPerSecond = Math.max(readPerSecond, content.getDouble("readPerSecond"));
            if (message.startsWith("{\"id\":\"service-stats\",\"content\":{\"serviceName\":\"metered\"")) {
                heapMax = content.getLong("memoryHeapMax");
                // The last heap max reported for metered, and its lowest CPU percent.
                cpu = Math.min(cpu, content.getDouble("cpuUsagePercent"));
            }
            if (message.startsWith("{\"id\":\"service-updated\",\"content\":{\"name\":\"metered\""))
                assertTrue(message, content.getInt("cpuAlertsCount") == 0 && content.getInt("ramAlertsCount") == 0);
        }
        // a query a second at most, a read in each of the 2 partitions
        assertTrue("readPerSecond " + readPerSecond, readPerSecond > 1 && readPerSecond <= 2.4);

        String container = null;
        // Finds the container of catalog~1_1, whose used heap is compared with the used RAM of
        // partition 1.
        for (Object instance : new JSONArray(get("/v2/spaces/catalog/instances")))
            if (((JSONObject) instance).getString("id").equals("catalog~1_1"))
                container = ((JSONObject) instance).getString("containerId");
        double heap = new JSONObject(get("/v2/containers/" + container + "/statistics/jvm")).getLong("memoryHeapUsedInBytes");
        double reported = usedRam.getDouble("1");
        // Within a factor of 4 either way, e.g. a used heap of 200 MB accepts a report between 50
        // and 800 MB.
        assertTrue(reported + " against " + heap, reported > heap / 4 && reported < heap * 4);

        long expectedHeapMax = 0;
        double sinceStart = 1;
        for (String id : containers) {
            // Sums the heap max of each distinct metered container, which the service's reported
            // heap max must match within 1%.
            expectedHeapMax += new JSONObject(get("/v2/containers/" + id + "/details/jvm")).getLong("memoryHeapMaxInBytes");
            ProcessHandle.Info process = ProcessHandle.of(new JSONObject(get("/v2/containers/" + id)).getLong("pid")).get().info();
            // CPU time over wall time since start, per core: e.g. 10 s of CPU in 20 s on 4 cores
            // gives 0.125. The lowest of these is kept.
            sinceStart = Math.min(sinceStart, process.totalCpuDuration().get().toMillis() / (double) (System.currentTimeMillis()
                    - process.startInstant().get().toEpochMilli()) / Runtime.getRuntime().availableProcessors());
        }
        assertTrue(heapMax + " against " + expectedHeapMax, Math.abs(heapMax - expectedHeapMax) < expectedHeapMax / 100);
        // the CPU of an interval of the containers, once read no more, against their average since they were restarted
        assertTrue(cpu + " against " + sinceStart, cpu < sinceStart / 2);
    }
}
