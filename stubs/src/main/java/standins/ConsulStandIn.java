// Stand-in for a Consul agent's catalog: the services of the jobs that run on the Nomad
// stand-in, and Consul, Nomad and Vault themselves.
package standins;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ConsulStandIn extends HttpsStandIn {
    private final Gson gson = new Gson();
    private final NomadStandIn nomad;

    public ConsulStandIn(NomadStandIn nomad) {
        this.nomad = nomad;
    }

    private List<Map<String, Object>> catalog() {
        List<Map<String, Object>> services = new ArrayList<>(nomad.services());
        // Real Consul lists its own service with the server RPC port, 8300 by default, not HTTP
        // 8500.
        services.add(own("consul", 8500));
        services.add(own("nomad", 4646));
        services.add(own("vault", 8200));
        return services;
    }

    private static Map<String, Object> own(String name, int port) {
        // Consul's entries also hold ID, Datacenter and ServiceID, which these lack.
        Map<String, Object> service = new LinkedHashMap<>();
        service.put("ServiceName", name);
        service.put("ServiceAddress", "127.0.0.1");
        service.put("ServicePort", port);
        service.put("ServiceMeta", new LinkedHashMap<>());
        service.put("ServiceTags", new ArrayList<>());
        service.put("Node", "localhost");
        service.put("Address", "127.0.0.1");
        return service;
    }

    @Override
    protected Reply handle(Call call) {
        if (call.path.equals("/v1/catalog/services")) {
            Map<String, Object> names = new LinkedHashMap<>();
            for (Map<String, Object> service : catalog())
                names.put((String) service.get("ServiceName"), service.get("ServiceTags"));
            return Reply.json(gson.toJson(names));
        }
        if (call.path.startsWith("/v1/catalog/service/")) {
            String name = call.path.substring("/v1/catalog/service/".length());
            return Reply.json(gson.toJson(catalog().stream().filter(s -> name.equals(s.get("ServiceName"))).collect(Collectors.toList())));
        }
        return Reply.error(404, "Invalid URL " + call.path);
    }
}
