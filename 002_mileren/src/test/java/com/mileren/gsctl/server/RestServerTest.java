/*
 * Sets up one cluster for the whole class: NomadStandIn, VaultStandIn, ConsulStandIn,
 * GrafanaStandIn and S3StandIn start on fixed local ports, gsctl init writes a cluster folder, and
 * ProvisionedCluster prints the Nomad and Vault tokens. RestServer and the manager then start as
 * separate JVMs, and setup waits until both answer. Tests use the server in three ways: raw HTTPS
 * calls carrying X-Nomad-Token, gsctl child processes run in the cluster folder, and the Client
 * class. All tests share that single cluster, so a product type, a version in use or a destroy
 * stays in effect for every test that runs afterwards.
 */
package com.mileren.gsctl.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mileren.Client;
import com.mileren.cli.GSCtlMainCommand;
import com.mileren.gsctl.server.node.ListNodesResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.ConsulStandIn;
import standins.GrafanaStandIn;
import standins.NomadStandIn;
import standins.ProvisionedCluster;
import standins.S3StandIn;
import standins.VaultStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * gsctl-api (RestServer, started as Nomad would start it) and the gsctl commands that use it, on
 * the stand-ins of Nomad, Vault and Consul, for a cluster that ProvisionedCluster set up.
 */
public class RestServerTest {
    /**
     * Port 8098 is the one passed to RestServer as its argument in startCluster.
     */
    private static final String API = "https://127.0.0.1:8098/api/v1";
    /**
     * Port 18094 matches the dev-mode port property given to both ProvisionedCluster and the
     * manager JVM.
     */
    private static final String MANAGER = "http://127.0.0.1:18094";
    private static final String[] S3_PROXY = {"-Dhttps.proxyHost=127.0.0.1", "-Dhttps.proxyPort=19443",
            "-Dcom.amazonaws.sdk.disableCertChecking=true", "-Daws.java.v1.disableDeprecationAnnouncement=true"};
    private static GrafanaStandIn grafana;
    private static S3StandIn s3;
    private static Process manager;
    private static NomadStandIn nomad;
    private static VaultStandIn vault;
    private static ConsulStandIn consul;
    private static Process server;
    private static Path dir;
    /**
     * The NOMAD_TOKEN line of ProvisionedCluster's output; every call sends it as X-Nomad-Token.
     */
    private static String token;
    private static Executor http;
    private static final Gson gson = new Gson();

    private static class Result {
        final int exitCode;
        final String output;

        Result(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }
    }

    /**
     * The given variables are added on top of the inherited environment; all output is read before
     * waitFor, so the child cannot block on a full pipe.
     */
    private static Result run(Path cwd, Map<String, String> env, String... command) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(command).directory(cwd.toFile()).redirectErrorStream(true);
        builder.environment().putAll(env);
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Result(process.waitFor(), output);
    }

    /** A java command line: the JVM options first, then the main class and its arguments. */
    private static String[] java(String mainClass, String... args) {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java"));
        List<String> arguments = new ArrayList<>(Arrays.asList(args));
        // Moves only the leading -D arguments, stopping at the first other one, so java(X,
        // "-Da=1", "8098") gives java -Da=1 -cp <classpath> X 8098 and the JVM reads -Da=1 as a
        // system property.
        while (!arguments.isEmpty() && arguments.get(0).startsWith("-D"))
            command.add(arguments.remove(0));
        command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(arguments);
        return command.toArray(new String[0]);
    }

    /** gsctl, reaching S3 through its stand-in. */
    private static Result gsctl(Path cwd, String... args) throws Exception {
        List<String> options = new ArrayList<>(Arrays.asList(S3_PROXY));
        options.addAll(Arrays.asList(args));
        return run(cwd, new HashMap<>(), java(GSCtlMainCommand.class.getName(), options.toArray(new String[0])));
    }

    @BeforeClass
    public static void startCluster() throws Exception {
        Map<String, String> meta = new HashMap<>();
        // The same name that gsctl init --on-prem 1 gives its component; node list later expects
        // "Property of: onprem_1".
        meta.put("componentName", "onprem_1");
        nomad = new NomadStandIn(meta);
        nomad.start(4646);
        vault = new VaultStandIn();
        vault.start(8200);
        // ConsulStandIn is built on the same NomadStandIn instance.
        consul = new ConsulStandIn(nomad);
        consul.start(8500);
        grafana = new GrafanaStandIn();
        grafana.startHttp(3000);
        Path buckets = Files.createTempDirectory("s3");
        // S3StandIn serves this folder tree; there are two gsctl release folders and one gsctl-ea
        // folder, and product-version ls later expects only 17.0.1 and 17.1.0.
        for (String version : new String[]{"gsctl/17.0.1", "gsctl/17.1.0", "gsctl-ea/17.2.0-m1"})
            Files.createDirectories(buckets.resolve("mileren-releases-eu").resolve(version));
        s3 = new S3StandIn(buckets);
        s3.start(19443);

        dir = Files.createTempDirectory("cluster");
        assertEquals(0, gsctl(dir, "init", "-n", "demo", "--on-prem", "1").exitCode);
        // Runs in the cluster folder made by init; its output must contain KEY=VALUE lines for the
        // tokens.
        Result provisioned = run(dir, new HashMap<>(), java(ProvisionedCluster.class.getName(), "-Dcom.mileren.ops-ui.dev-mode.port=18094"));
        assertEquals(provisioned.output, 0, provisioned.exitCode);
        Map<String, String> tokens = new HashMap<>();
        // Each line is split at its first '=' and the value is trimmed; lines without '=' are
        // skipped, and a repeated key keeps its last value.
        for (String line : provisioned.output.split("\n"))
            if (line.contains("="))
                tokens.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1).trim());
        token = tokens.get("NOMAD_TOKEN");

        Path task = Files.createTempDirectory("task");
        Path hosts = task.resolve("hosts");
        Files.write(hosts, "127.0.0.1 localhost vault.service.consul gsctl-api.service.consul\n".getBytes(StandardCharsets.UTF_8));
        List<String> options = new ArrayList<>(Arrays.asList(S3_PROXY));
        // "8098" must come after the -D options, because java() moves only the leading -D
        // arguments.
        options.addAll(Arrays.asList("-Djdk.net.hosts.file=" + hosts, "8098"));
        ProcessBuilder builder = new ProcessBuilder(java(RestServer.class.getName(), options.toArray(new String[0])))
                .directory(task.toFile()).redirectErrorStream(true).redirectOutput(task.resolve("server.log").toFile());
        builder.environment().put("NOMAD_TASK_DIR", task.toString());
        // The Vault token comes from ProvisionedCluster's output, and the task folder and HTTPS
        // address reach the server as NOMAD_* variables.
        builder.environment().put("VAULT_TOKEN", tokens.get("VAULT_TOKEN"));
        builder.environment().put("NOMAD_IP_https", "127.0.0.1");
        server = builder.start();

        // the manager of the elastic grid, where the manager job's REST port says
        ProcessBuilder managerBuilder = new ProcessBuilder(java("com.mileren.newwebui.MyMainJava", "-Djdk.net.hosts.file=" + hosts,
                "-DprojectDir=" + System.getProperty("user.dir"), "-Dcom.mileren.ops-ui.dev-mode.port=18094",
                "-Dcom.mileren.manager.cluster-type=ELASTIC_GRID", "-Dcom.mileren.home=" + Files.createTempDirectory("manager")))
                .redirectErrorStream(true).redirectOutput(task.resolve("manager.log").toFile());
        managerBuilder.environment().put("NOMAD_TOKEN_SECRET", token);
        manager = managerBuilder.start();

        http = Executor.newInstance(HttpClients.custom()
                .setSSLContext(SSLContexts.custom().loadTrustMaterial(TrustSelfSignedStrategy.INSTANCE).build())
                .setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE).build());
        // Polls up to 240 times, 500 ms apart (about 120 s), until both /info and the manager's
        // /v2/info answer; only IOException is retried, so a non-200 /info fails setup at once.
        for (int i = 0; i < 240; i++) {
            try {
                get("/info");
                Request.Get(MANAGER + "/v2/info").execute().returnContent();
                return;
            } catch (IOException notYet) {
                Thread.sleep(500);
            }
        }
        throw new AssertionError("gsctl-api did not start");
    }

    @AfterClass
    public static void stopCluster() throws IOException {
        server.destroy();
        manager.destroy();
        grafana.stop();
        s3.stop();
        nomad.stop();
        vault.stop();
        consul.stop();
    }

    /**
     * returnResponse does not throw on error statuses, so tests can check codes such as 401 and
     * 400 themselves.
     */
    private static HttpResponse call(Request request, String withToken) throws IOException {
        return http.execute(request.addHeader("X-Nomad-Token", withToken)).returnResponse();
    }

    /**
     * Fails the test unless the status is 200, then parses the body as a JSON object.
     */
    private static JsonObject get(String path) throws IOException {
        HttpResponse response = call(Request.Get(API + path), token);
        assertEquals(200, response.getStatusLine().getStatusCode());
        return gson.fromJson(EntityUtils.toString(response.getEntity()), JsonObject.class);
    }

    private static JsonObject post(String path, String body) throws IOException {
        HttpResponse response = call(Request.Post(API + path).bodyString(body, ContentType.APPLICATION_JSON), token);
        assertEquals(200, response.getStatusLine().getStatusCode());
        return gson.fromJson(EntityUtils.toString(response.getEntity()), JsonObject.class);
    }

    /**
     * The argument only supplies the "id"; polls /status/{id} up to 120 times, 500 ms apart (about
     * 60 s), while the state is RUNNING or REVERTING, and returns the first other state, such as
     * SUCCESS or ERROR.
     */
    private static JsonObject finalStatus(JsonObject status) throws Exception {
        for (int i = 0; i < 120; i++) {
            status = get("/status/" + status.get("id").getAsString());
            if (!status.get("state").getAsString().equals("RUNNING") && !status.get("state").getAsString().equals("REVERTING"))
                return status;
            Thread.sleep(500);
        }
        throw new AssertionError("no final status: " + status);
    }

    @Test
    public void aWrongTokenIsRefusedWith401() throws Exception {
        HttpResponse response = call(Request.Get(API + "/info"), "not-a-token");
        assertEquals(401, response.getStatusLine().getStatusCode());
        // A bad token gets status 401 with the plain body "Unauthenticated".
        assertEquals("Unauthenticated", EntityUtils.toString(response.getEntity()));
    }

    @Test
    public void infoListServicesAndNodeListAnswerThroughTheServer() throws Exception {
        // Only info is given --server and --token; the commands after it run in the same folder
        // without them.
        Result info = gsctl(dir, "info", "--server", "127.0.0.1", "--token", token);
        assertEquals(info.output, 0, info.exitCode);
        assertTrue(info.output, info.output.contains("xap open:\n   revision: stand-in"));

        Result services = gsctl(dir, "list-services");
        assertEquals(services.output, 0, services.exitCode);
        assertTrue(services.output, services.output.contains("Nomad  UI: https://127.0.0.1:4646"));
        assertTrue(services.output, services.output.contains("gsctl-api: 127.0.0.1:8098"));

        Result nodes = gsctl(dir, "node", "list");
        assertEquals(nodes.output, 0, nodes.exitCode);
        assertTrue(nodes.output, nodes.output.contains("Master nodes:\n[1] id: localhost\n    Property of: onprem_1\n    private ip: 127.0.0.1"));
    }

    @Test
    public void productTypeAndArtifactRepoAreChangedOnTheServer() throws Exception {
        // The change must show up in gsctl's own list and in the server's /product/list.
        assertEquals(0, gsctl(dir, "config", "product-type", "use", "insightedge").exitCode);
        assertEquals("* insightedge\nxap\n", gsctl(dir, "config", "product-type", "ls").output);
        assertEquals("insightedge", get("/product/list").get("product").getAsString());

        assertEquals(0, gsctl(dir, "config", "artifact-repo", "use", "http://localhost:8000/repo2").exitCode);
        assertEquals("http://localhost:8000/artifacts\n* http://localhost:8000/repo2\n", gsctl(dir, "config", "artifact-repo", "ls").output);

        // An unknown product is refused at the HTTP level with 400, and gsctl then exits with 1.
        HttpResponse refused = call(Request.Post(API + "/product/use").bodyString("{\"product\":\"nosuch\"}", ContentType.APPLICATION_JSON), token);
        assertEquals(400, refused.getStatusLine().getStatusCode());
        assertTrue(EntityUtils.toString(refused.getEntity()).contains("Unable to find MileRen product nosuch"));
        assertEquals(1, gsctl(dir, "config", "product-type", "use", "nosuch").exitCode);
    }

    @Test
    public void deployScaleAndUndeployAStatefulService() throws Exception {
        // A stateful service with 2 partitions and HA; its job prices-2 must carry those settings,
        // and partition 2 must get the requested 256 MB.
        JsonObject deployed = finalStatus(post("/deploy", "{\"name\":\"prices\",\"url\":\"http://localhost:8000/prices.jar\","
                + "\"serviceType\":\"STATEFUL\",\"ha\":true,\"partitions\":2,\"memory\":\"256\",\"cpu\":100}"));
        assertEquals(deployed.toString(), "SUCCESS", deployed.get("state").getAsString());
        assertTrue(get("/service/prices").get("serviceExist").getAsBoolean());
        assertTrue(nomadJob("prices-2").contains("schema=partitioned partitions=2 ha=true"));
        assertEquals(256, get("/resources/prices?partitionId=2").get("memoryLimit").getAsInt());

        // Growing to 3 partitions at 512 MB; only the new partition 3 is checked for the new
        // memory.
        JsonObject scaledOut = finalStatus(post("/scale-h", "{\"name\":\"prices\",\"targetSize\":3,\"memoryMB\":512,\"cpuMhz\":100}"));
        assertEquals(scaledOut.toString(), "SUCCESS", scaledOut.get("state").getAsString());
        assertEquals(512, get("/resources/prices?partitionId=3").get("memoryLimit").getAsInt());

        // Vertical scaling of partition 1 alone to 1024 MB.
        JsonObject scaledUp = finalStatus(post("/scale-v", "{\"name\":\"prices\",\"partitionId\":1,\"memoryMB\":1024,\"cpuMhz\":100,\"timeout\":20000}"));
        assertEquals(scaledUp.toString(), "SUCCESS", scaledUp.get("state").getAsString());
        assertEquals(1024, get("/resources/prices?partitionId=1").get("memoryLimit").getAsInt());

        JsonObject undeployed = finalStatus(post("/undeploy", "{\"name\":\"prices\"}"));
        assertEquals(undeployed.toString(), "SUCCESS", undeployed.get("state").getAsString());
        assertFalse(get("/service/prices").get("serviceExist").getAsBoolean());

        // The POST still answers 200 with an id; the stateless refusal shows up only as an ERROR
        // state and its message.
        JsonObject refused = finalStatus(post("/deploy", "{\"name\":\"web\",\"url\":\"http://localhost:8000/web.jar\",\"serviceType\":\"STATELESS\",\"partitions\":2}"));
        assertEquals("ERROR", refused.get("state").getAsString());
        assertTrue(refused.toString(), refused.get("message").getAsString().contains("cannot set parameters --partitions and --ha for stateless service"));
    }

    private static String nomadJob(String id) throws IOException {
        // Asks NomadStandIn on port 4646 for the raw job JSON; callers check it by substring.
        return EntityUtils.toString(call(Request.Get("https://127.0.0.1:4646/v1/job/" + id), token).getEntity());
    }

    /**
     * Lists the manager's processing units and returns the first one with that name, or null if
     * there is none.
     */
    private static JsonObject managerPu(String name) throws Exception {
        for (com.google.gson.JsonElement pu : gson.fromJson(Request.Get(MANAGER + "/v2/pus").execute().returnContent().asString(), com.google.gson.JsonArray.class))
            if (pu.getAsJsonObject().get("name").getAsString().equals(name))
                return pu.getAsJsonObject();
        return null;
    }

    @Test
    public void deployCommandWaitsForTheManagerAndUndeployRemovesTheService() throws Exception {
        // The CLI deploy returns only after the manager has the service, so the checks below do
        // not poll.
        Result deploy = gsctl(dir, "deploy", "orders", "http://localhost:8000/orders.jar", "-t", "STATEFUL", "--partitions", "2", "--ha");
        assertEquals(deploy.output, 0, deploy.exitCode);
        assertTrue(nomadJob("orders-1").contains("partitions=2 ha=true"));
        Result services = gsctl(dir, "list-services", "-f", "orders");
        assertTrue(services.output, services.output.contains("orders-1-1: 127.0.0.1:") && services.output.contains("orders-2-2: 127.0.0.1:"));
        JsonObject orders = managerPu("orders");
        assertEquals(2, orders.getAsJsonObject("topology").get("partitions").getAsInt());
        // 2 partitions, each with a primary and a backup, give 4 instances.
        assertEquals(4, orders.getAsJsonArray("instances").size());
        List<String> containers = new ArrayList<>();
        for (com.google.gson.JsonElement container : gson.fromJson(Request.Get(MANAGER + "/v2/containers").execute().returnContent().asString(), com.google.gson.JsonArray.class))
            if (container.getAsJsonObject().getAsJsonArray("instances").toString().contains("\"orders~")) {
                // Each container that hosts an orders instance must hold exactly one, so the 4
                // instances need 4 containers.
                assertEquals(container.toString(), 1, container.getAsJsonObject().getAsJsonArray("instances").size());
                containers.add(container.getAsJsonObject().get("id").getAsString());
            }
        assertEquals(4, containers.size());
        assertTrue(Request.Get("http://127.0.0.1:3000/api/dashboards/uid/space-orders").addHeader("Authorization", "Basic YWRtaW46YWRtaW4=")
                .execute().returnContent().asString().contains("Space orders"));

        Result undeploy = gsctl(dir, "undeploy", "orders");
        assertEquals(undeploy.output, 0, undeploy.exitCode);
        assertFalse(gsctl(dir, "list-services").output.contains("orders-1-1"));
        // Waits up to 20 × 500 ms (about 10 s) for the manager to drop the service before
        // asserting it is gone.
        for (int i = 0; i < 20 && managerPu("orders") != null; i++)
            Thread.sleep(500);
        assertEquals(null, managerPu("orders"));
        String left = Request.Get(MANAGER + "/v2/containers").execute().returnContent().asString();
        for (String container : containers)
            assertFalse(left, left.contains("\"" + container + "\""));
    }

    @Test
    public void managerDeploysAServiceThroughTheServer() throws Exception {
        // The deploy starts at the manager, not at gsctl-api; 1 partition with 1 backup gives 2
        // instances.
        Request.Post(MANAGER + "/v2/pus").bodyString("{\"name\": \"rates\", \"resource\": \"http://localhost:8000/rates.jar\", "
                + "\"topology\": {\"schema\": \"partitioned\", \"partitions\": 1, \"backupsPerPartition\": 1}}", ContentType.APPLICATION_JSON).execute();
        // Polls up to 60 × 500 ms (about 30 s) until both instances exist.
        for (int i = 0; i < 60 && (managerPu("rates") == null || managerPu("rates").getAsJsonArray("instances").size() < 2); i++)
            Thread.sleep(500);
        assertEquals("[\"rates~1_1\",\"rates~1_2\"]", managerPu("rates").getAsJsonArray("instances").toString());
        assertTrue(get("/service/rates").get("serviceExist").getAsBoolean());

        // The manager answers with a request id, which is polled below while its status is
        // "running".
        String id = Request.Post(MANAGER + "/v2/pus/rates/scale-v?partitionIds=1&memory=768&cpu=700").execute().returnContent().asString();
        JsonObject request = null;
        for (int i = 0; i < 120 && (request == null || request.get("status").getAsString().equals("running")); i++) {
            Thread.sleep(500);
            request = gson.fromJson(Request.Get(MANAGER + "/v2/requests/" + id).execute().returnContent().asString(), JsonObject.class);
        }
        assertEquals(request.toString(), "successful", request.get("status").getAsString());
        assertEquals(request.toString(), "Job [rates-1] was scaled successfully", request.getAsJsonObject("result").get("rates-1").getAsString());
        // The memory and CPU given to the manager must reach the server's resource limits for
        // partition 1.
        assertEquals(768, get("/resources/rates?partitionId=1").get("memoryLimit").getAsInt());
        assertEquals(700, get("/resources/rates?partitionId=1").get("cpuLimit").getAsInt());
    }

    @Test
    public void productVersionsAreListedAndChosenFromS3() throws Exception {
        // The versions come from the gsctl bucket folders, and 17.1.0 is marked as in use before
        // any change.
        assertEquals("17.0.1\n* 17.1.0\n", gsctl(dir, "config", "product-version", "ls").output);
        Result use = gsctl(dir, "config", "product-version", "use", "17.0.1");
        assertEquals(use.output, 0, use.exitCode);
        assertEquals("* 17.0.1\n17.1.0\n", gsctl(dir, "config", "product-version", "ls").output);
        // A version with no folder in the bucket is refused with exit code 1.
        assertEquals(1, gsctl(dir, "config", "product-version", "use", "9.9.9").exitCode);
    }

    @Test
    public void exportUnzipsTheClusterBackup() throws Exception {
        Result export = gsctl(dir, "export", "--target", "backup");
        assertEquals(export.output, 0, export.exitCode);
        assertTrue(new String(Files.readAllBytes(dir.resolve("backup/demo.backup/cluster.yaml")), StandardCharsets.UTF_8).contains("name: \"demo\""));
        assertTrue(dir.resolve("backup/demo.backup/services.yaml").toFile().exists());
        assertTrue(dir.resolve("backup/demo.backup/gsctl.yaml").toFile().exists());
        // Exporting again to the same target must fail with exit code 1.
        assertEquals(1, gsctl(dir, "export", "--target", "backup").exitCode);
    }

    @Test
    public void configIsDownloadedAndUploaded() throws Exception {
        Path copy = Files.createTempDirectory("copy");
        // Downloads the configuration zip and unpacks it; both the client and the zip stream are
        // closed at the end of the block.
        try (Client client = new Client(API, token); ZipInputStream zip = client.downloadConfig()) {
            client.unzip(zip, copy.toFile());
            assertTrue(new String(Files.readAllBytes(copy.resolve("cluster.yaml")), StandardCharsets.UTF_8).contains("onprem_1"));
            assertTrue(copy.resolve(".gsctl/hosts.yaml").toFile().exists());

            File upload = copy.resolve("upload.zip").toFile();
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(upload))) {
                // A zip with a single entry in a subfolder, sent as the "data" part that
                // CreateHandler unpacks into the work directory.
                out.putNextEntry(new ZipEntry("uploaded/services.yaml"));
                out.write(Files.readAllBytes(copy.resolve("services.yaml")));
                out.closeEntry();
            }
            client.uploadConfiguration(upload);
            try (ZipInputStream again = client.downloadConfig()) {
                // Downloading still returns at least one entry after the upload.
                assertTrue(again.getNextEntry() != null);
            }
            ListNodesResponse nodes = client.listNodes();
            assertEquals("127.0.0.1", nodes.getHosts().getMasters().get(0).getPublicIp());
        }
    }

    @Test
    public void nodeRemoveRefusesAMasterAndNodeAddStopsAtTheMachine() throws Exception {
        Result remove = gsctl(dir, "node", "remove", "onprem_1", "--private-ip", "127.0.0.1");
        assertTrue(remove.output, remove.output.contains("Can not remove master node"));
        Result add = gsctl(dir, "node", "add", "onprem_1", "--ip", "127.0.0.5", "--profile", "onprem_1_worker");
        assertTrue(add.output, add.output.contains("Failed to add node"));
        assertEquals(1, get("/node/list").getAsJsonObject("hosts").getAsJsonArray("masters").size());
        assertEquals(0, get("/node/list").getAsJsonObject("hosts").getAsJsonArray("workers").size());
    }

    @Test
    public void stateDumpReportsTheManagersAndTheServerLogs() throws Exception {
        JsonObject dump = get("/state-dump");
        // The dump must include the managers' job info section, and the first job log must be
        // gsctl-api's.
        assertTrue(dump.toString(), dump.get("stateDumpResult").getAsString().contains("-------- Managers Job Info --------"));
        assertEquals("gsctl-api", dump.getAsJsonArray("jobLogs").get(0).getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void destroyFromAnotherFolderDownloadsTheConfigurationFirst() throws Exception {
        Path elsewhere = Files.createTempDirectory("elsewhere");
        // Run from an empty folder: destroy first writes the downloaded cluster.yaml there, but
        // not .gsctl/hosts.yaml or .gsctl/cluster.yaml.org.
        Result destroy = gsctl(elsewhere, "destroy", "-y", "--server", "127.0.0.1", "--token", token);
        assertEquals(destroy.output, 0, destroy.exitCode);
        assertTrue(destroy.output, destroy.output.contains("Destroying component onprem_1"));
        assertTrue(elsewhere.resolve("cluster.yaml").toFile().exists());
        assertFalse(elsewhere.resolve(".gsctl/hosts.yaml").toFile().exists());
        assertFalse(elsewhere.resolve(".gsctl/cluster.yaml.org").toFile().exists());
    }
}
