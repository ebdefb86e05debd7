/*
 * Exercises the manager web app's Kubernetes routes against a fabric8 KubernetesMockServer. The
 * class setup writes a namespace file and a kubeconfig, starts the mock API server, then starts
 * the web app in its own process, pointed at that server through KUBECONFIG. Each test either
 * sends requests to the web app and reads back the ProcessingUnit custom resources or StatefulSets
 * the test's own client sees, or first creates StatefulSets itself and then checks how the routes
 * read them. All tests share the one API server and web app, so resources one test creates stay
 * visible to the others.
 */
package com.mileren.newwebui;

import io.fabric8.kubernetes.api.model.Quantity;
import io.fabric8.kubernetes.api.model.apps.StatefulSetBuilder;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.dsl.base.CustomResourceDefinitionContext;
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.KubernetesStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The manager's routes of the Kubernetes cluster type, on a stand-in API server. */
public class KubernetesRoutesTest {
    /**
     * Its port must match the 18095 passed to MyMainJavaTest.start below.
     */
    private static final String URL = "http://127.0.0.1:18095";
    /**
     * The mock API server, the test's client to it, and the web app process are set once in start
     * and shared by every test.
     */
    private static KubernetesMockServer apiServer;
    private static KubernetesClient kubernetes;
    private static Process server;

    @BeforeClass
    public static void start() throws Exception {
        // the pod's service account namespace, as Kubernetes mounts it
        Path namespace = Paths.get("/var/run/secrets/kubernetes.io/serviceaccount/namespace");
        // The parent directories of this absolute path may not exist outside a pod, so they are
        // created before the file is written; the file holds default, the namespace every call
        // here uses.
        Files.createDirectories(namespace.getParent());
        Files.write(namespace, "default\n".getBytes(StandardCharsets.UTF_8));
        // KubernetesStandIn.start receives this file, and its path goes to the web app as
        // KUBECONFIG, so the web app and the test's own client reach the same mock server.
        Path kubeconfig = Files.createTempFile("kubeconfig", ".yaml");
        apiServer = KubernetesStandIn.start(16443, kubeconfig);
        kubernetes = apiServer.createClient();
        // The cluster-type property selects the Kubernetes routes, and a fresh temporary home
        // directory keeps runs from sharing state.
        server = MyMainJavaTest.start(Collections.singletonMap("KUBECONFIG", kubeconfig.toString()), 18095,
                "-Dcom.mileren.manager.cluster-type=KUBERNETES", "-Dcom.mileren.home=" + Files.createTempDirectory("home"));
        // Blocks until /v2/info answers, up to two minutes, so no test runs before the web app is
        // up.
        MyMainJavaTest.awaitStarted(URL + "/v2/info");
    }

    @AfterClass
    public static void stop() {
        // The web app is stopped before the API server it talks to.
        server.destroy();
        apiServer.destroy();
    }

    /**
     * Delegates to MyMainJavaTest.body, which fails with the response body as its message when the
     * status differs.
     */
    private static String answer(Request request, int status) throws IOException {
        return MyMainJavaTest.body(request.execute().returnResponse(), status);
    }

    /** A StatefulSet as the operator makes it: its limits, and the pod's share of the memory in its arguments. */
    private static void statefulSet(String name, String release) {
        // The app label carries the StatefulSet's own name.
        StatefulSetBuilder statefulSet = new StatefulSetBuilder().withNewMetadata().withName(name).addToLabels("app", name).endMetadata();
        // A release label is added only when one is given, so a null release makes a StatefulSet
        // that is not tied to a processing unit.
        if (release != null)
            statefulSet.editMetadata().addToLabels("release", release).endMetadata();
        // One replica whose single container pu is limited to 400Mi memory and 500m CPU and
        // carries the argument java.heap=limit-150Mi.
        kubernetes.apps().statefulSets().inNamespace("default").create(statefulSet.withNewSpec().withReplicas(1)
                .withNewTemplate().withNewMetadata().addToLabels("partitionId", "1").endMetadata().withNewSpec()
                .addNewContainer().withName("pu").withArgs("java.heap=limit-150Mi").withNewResources()
                .addToLimits("memory", new Quantity("400Mi")).addToLimits("cpu", new Quantity("500m")).endResources().endContainer()
                .endSpec().endTemplate().endSpec().build());
    }

    /**
     * Addresses the namespaced ProcessingUnit custom resources, group mileren.com, version v1,
     * plural pus.
     */
    private static final CustomResourceDefinitionContext pus = new CustomResourceDefinitionContext.Builder().withGroup("mileren.com")
            .withVersion("v1").withPlural("pus").withScope("Namespaced").build();

    @SuppressWarnings("unchecked")
    private static Map<String, Object> processingUnitSpec(String name) throws Exception {
        // The deploy routes answer 202 and the resource may appear later, so the list is polled 40
        // times, 250 ms apart, about 10 seconds in all.
        for (int i = 0; i < 40; i++) {
            for (Map<String, Object> pu : (List<Map<String, Object>>) kubernetes.customResource(pus).list("default").get("items"))
                if (name.equals(((Map<String, Object>) pu.get("metadata")).get("name")))
                    return (Map<String, Object>) pu.get("spec");
            Thread.sleep(250);
        }
        // Reached only when no listed resource's metadata name matched in any round.
        throw new AssertionError("no ProcessingUnit " + name);
    }

    @Test
    public void puAndSpaceDeploysCreateTheProcessingUnitResource() throws Exception {
        // Deploys orders with 2 partitions and 1 backup per partition, plus a memory context
        // property.
        answer(Request.Post(URL + "/v2/pus").bodyString("{\"name\": \"orders\", \"resource\": \"http://localhost:8000/orders.jar\", "
                + "\"topology\": {\"schema\": \"partitioned\", \"partitions\": 2, \"backupsPerPartition\": 1}, "
                + "\"contextProperties\": {\"memory\": \"600Mi\"}}", ContentType.APPLICATION_JSON), 202);
        Map<String, Object> orders = processingUnitSpec("orders");
        assertEquals(2, orders.get("partitions"));
        // With one backup per partition the test expects ha to be true.
        assertEquals(true, orders.get("ha"));
        assertTrue(orders.get("resources").toString(), orders.get("resources").toString().contains("memory=600Mi"));

        // The space route takes its values as query parameters; %3D is the encoded =, so the
        // context property is memory=700Mi.
        answer(Request.Post(URL + "/v2/spaces?name=catalog&partitions=3&contextProperties=memory%3D700Mi"), 202);
        Map<String, Object> catalog = processingUnitSpec("catalog");
        assertEquals(3, catalog.get("partitions"));
        // No backups were asked for, so the test expects ha to be false.
        assertEquals(false, catalog.get("ha"));
        assertTrue(catalog.get("resources").toString(), catalog.get("resources").toString().contains("memory=700Mi"));
        // Deploying catalog must leave the orders spec unchanged, and fetching each resource by
        // name must give the same spec as the list.
        assertEquals(orders, processingUnitSpec("orders"));
        assertEquals(orders, kubernetes.customResource(pus).get("default", "orders").get("spec"));
        assertEquals(catalog, kubernetes.customResource(pus).get("default", "catalog").get("spec"));
    }

    @Test
    public void undeployOfAPuThatHasNotJoinedTheGridIsNotFound() throws Exception {
        // The expected message, trailing space included, must match exactly.
        assertEquals("Did not find Deployment [billing] ", answer(Request.Delete(URL + "/v2/pus/billing"), 404));
    }

    @Test
    public void statefulSetPatchReadsTheStatefulSetOfTheStandIn() throws Exception {
        statefulSet("sidecar", null);
        // sidecar has no release label, and the test expects the patch to be refused with 403.
        assertEquals("Supported only for processing units", answer(Request.Patch(URL + "/v2/kubernetes/statefulsets/sidecar")
                .bodyString("[{\"op\": \"replace\", \"path\": \"/spec/replicas\", \"value\": 2}]", ContentType.APPLICATION_JSON), 403));
        // A StatefulSet that does not exist gives 404, even for an empty patch.
        assertEquals("Did not find statefulSet [nothing]", answer(Request.Patch(URL + "/v2/kubernetes/statefulsets/nothing")
                .bodyString("[]", ContentType.APPLICATION_JSON), 404));
    }

    @Test
    public void resourcesLimitReadsTheStatefulSetsLimits() throws Exception {
        // The route is called with the release name prices, not the StatefulSet name prices-1.
        statefulSet("prices-1", "prices");
        JSONArray limits = new JSONArray(answer(Request.Get(URL + "/v2/internal/kubernetes/resourcesLimit/prices"), 200));
        assertEquals("500m", limits.getJSONObject(0).getString("size"));
        // The expected 250Mi is the 400Mi memory limit less the 150Mi in the container argument.
        assertEquals("150Mi", limits.getJSONObject(1).getString("size"));
        assertEquals("250Mi", limits.getJSONObject(2).getString("size"));
    }
}
