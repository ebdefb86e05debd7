// Starts the stand-ins of the cluster's servers on this machine, over HTTPS with self-signed
// certificates: Nomad on 4646, Vault on 8200, Consul on 8500; and Grafana on 3000 (HTTP). The
// Nomad node's meta (the component and profile this machine belongs to) is given as key=value
// arguments.
package standins;

import java.util.HashMap;
import java.util.Map;

public class ClusterStandIns {

    public static void main(String[] args) throws Exception {
        Map<String, String> nodeMeta = new HashMap<>();
        for (String arg : args)
            nodeMeta.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        NomadStandIn nomad = new NomadStandIn(nodeMeta);
        nomad.start(4646);
        new VaultStandIn().start(8200);
        new ConsulStandIn(nomad).start(8500);
        new GrafanaStandIn().startHttp(3000);
        System.out.println("Nomad https://localhost:4646, Vault https://localhost:8200, Consul https://localhost:8500, Grafana http://localhost:3000");
    }
}
