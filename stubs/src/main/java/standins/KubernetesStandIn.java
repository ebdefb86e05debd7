// Stand-in for a Kubernetes API server: fabric8's mock server (kubernetes-server-mock) in CRUD mode,
// plain HTTP on 127.0.0.1, keeping what the clients create, read, patch and delete. It first
// creates the ProcessingUnit custom resource definition (pus.mileren.com), as the operator's
// install would, and writes a kubeconfig (namespace "default") that the clients read through
// KUBECONFIG; the ProcessingUnit kind is made known to fabric8's deserializer, so that the server
// keeps each ProcessingUnit by its name. Arguments: the port and the kubeconfig file.
package standins;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import io.fabric8.kubernetes.api.model.apiextensions.CustomResourceDefinitionBuilder;
import io.fabric8.kubernetes.client.CustomResource;
import io.fabric8.kubernetes.client.server.mock.KubernetesCrudDispatcher;
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;
import io.fabric8.kubernetes.internal.KubernetesDeserializer;
import io.fabric8.mockwebserver.Context;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

import okhttp3.mockwebserver.MockWebServer;

public class KubernetesStandIn {

    /** A ProcessingUnit resource, read for its metadata. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ProcessingUnit extends CustomResource {
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Kubernetes API server http://127.0.0.1:" + args[0] + ", kubeconfig " + args[1]);
    }

    public static KubernetesMockServer start(int port, Path kubeconfig) throws Exception {
        KubernetesDeserializer.registerCustomKind("mileren.com/v1", "ProcessingUnit", ProcessingUnit.class);
        KubernetesMockServer server = new KubernetesMockServer(new Context(), new MockWebServer(), new HashMap<>(), new KubernetesCrudDispatcher(), false);
        server.start(InetAddress.getByName("127.0.0.1"), port);
        server.createClient().customResourceDefinitions().create(new CustomResourceDefinitionBuilder()
                .withNewMetadata().withName("pus.mileren.com").endMetadata()
                .withNewSpec().withGroup("mileren.com").withVersion("v1").withScope("Namespaced")
                .withNewNames().withKind("ProcessingUnit").withPlural("pus").withSingular("pu").endNames()
                .endSpec().build());
        Files.write(kubeconfig, String.join("\n", "apiVersion: v1", "kind: Config",
                "clusters:", "- name: stand-in", "  cluster:", "    server: http://127.0.0.1:" + port,
                "users:", "- name: stand-in", "  user:", "    token: stand-in",
                "contexts:", "- name: stand-in", "  context:", "    cluster: stand-in", "    user: stand-in", "    namespace: default",
                "current-context: stand-in", "").getBytes(StandardCharsets.UTF_8));
        return server;
    }
}
