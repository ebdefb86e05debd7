// Stands in for what `gsctl create` leaves behind once it has installed the machines, which
// can't be done here: in the current folder (after `gsctl init`), this machine as the cluster's
// one master, Vault (the stand-in) initialised, unsealed and holding the cluster's state, Nomad's
// ACL bootstrapped, the gsctl-api job registered, and the CLI's .gsctl files; the built-in jobs of
// the manager (its REST port where MyMainJava listens, -Dcom.mileren.ops-ui.dev-mode.port) and
// Grafana registered. It uses gsctl's own code for each step, and prints the tokens that RestServer
// is started with.
package standins;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mileren.cli.model.ACLToken;
import com.mileren.cli.model.ClusterComponent;
import com.mileren.cli.model.ClusterDynamicResources;
import com.mileren.cli.model.ClusterYaml;
import com.mileren.cli.model.GSCTLObjectMapper;
import com.mileren.cli.model.GSInstance;
import com.mileren.cli.model.GsctlConfig;
import com.mileren.cli.model.Hosts;
import com.mileren.cli.model.service.BuiltInServices;
import com.mileren.cli.model.service.ServicesYaml;
import com.mileren.cli.model.vault.VaultData;
import com.mileren.cli.utils.gsctl.GSCtlUtils;
import com.mileren.cli.utils.gsctl.GsctlDataHelper;
import com.mileren.cli.utils.gsctl.NomadUtils;
import com.mileren.cli.utils.vault.VaultUtils;
import com.mileren.internal.version.PlatformVersion;
import com.hashicorp.nomad.apimodel.Job;
import com.hashicorp.nomad.apimodel.Port;
import com.hashicorp.nomad.javasdk.NomadJson;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.stringtemplate.v4.ST;
import org.stringtemplate.v4.STGroupFile;

public class ProvisionedCluster {

    public static void main(String[] args) throws Exception {
        ObjectMapper mapper = GSCTLObjectMapper.getMapper();
        ClusterYaml clusterYaml = mapper.readValue(GSCtlUtils.getClusterFile().toFile(), ClusterYaml.class);
        ServicesYaml servicesYaml = mapper.readValue(GSCtlUtils.getServicesFile().toFile(), ServicesYaml.class);
        ClusterComponent component = clusterYaml.getClusterComponents().get(0);
        String profile = component.getProfileNames().stream().filter(name -> name.contains("master")).findFirst().orElse(null);
        GSInstance machine = new GSInstance(component.getName(), component.getUserName(), new ArrayList<>(), profile,
                "localhost", "127.0.0.1", "127.0.0.1");
        Hosts hosts = new Hosts(new ArrayList<>(Collections.singletonList(machine)), new ArrayList<>());
        mapper.writeValue(GSCtlUtils.getHostsFile().toFile(), hosts);
        if (!Files.exists(GSCtlUtils.getOriginalProvisionFile()))
            Files.copy(GSCtlUtils.getClusterFile(), GSCtlUtils.getOriginalProvisionFile());

        VaultData vaultData = VaultUtils.setup("127.0.0.1");
        String vaultToken = vaultData.getVaultToken();
        mapper.writeValue(GSCtlUtils.getVaultDataFile().toFile(), vaultData);
        ACLToken token = NomadUtils.bootstrap(hosts);
        mapper.writeValue(GSCtlUtils.getNomadTokenFile().toFile(), token);

        GsctlDataHelper.updateHosts(hosts);
        GsctlDataHelper.updateClusterDynamicResource(new ClusterDynamicResources());
        GsctlDataHelper.updateClusterYaml(clusterYaml);
        GsctlDataHelper.storeClusterYamlOrg(mapper.readValue(GSCtlUtils.getOriginalProvisionFile().toFile(), ClusterYaml.class));
        GsctlDataHelper.storeServicesYaml(servicesYaml);
        GsctlDataHelper.storeGsctl(GSCtlUtils.getGsctlYaml());
        GsctlDataHelper.storeNomadToken(token.getSecretId());
        GsctlDataHelper.storeVaultData(vaultData);
        Map<String, String> pemPaths = new HashMap<>();
        if (GSCtlUtils.getKeyFile(component.getKeyName(), component.getName()).toFile().exists()) {
            GsctlDataHelper.storePrivateKey(component.getName(), GSCtlUtils.getKeyFile(component.getKeyName(), component.getName()));
            pemPaths.put(component.getName(), GSCtlUtils.getKeyFile(component.getKeyName(), component.getName()).toString());
        }
        GsctlDataHelper.storePemPaths(pemPaths);

        ST server = new STGroupFile("com/mileren/cli/gsctl-api.stg").getInstanceOf("server");
        server.add("gsctlUrl", GSCtlUtils.getGsctlYaml().getSelfUrl());
        server.add("javaCmdArgs", "");
        NomadUtils.runJob("127.0.0.1", server.render());
        BuiltInServices builtIn = servicesYaml.getBuiltInServices();
        if (builtIn.getManager().isEnabled()) {
            // one manager, its REST port where MyMainJava listens (-Dcom.mileren.ops-ui.dev-mode.port)
            ST manager = new STGroupFile("com/mileren/cli/templates.stg").getInstanceOf("manager");
            manager.add("managers", Collections.singletonList(1));
            manager.add("buildUrl", PlatformVersion.getProductDownloadUrl(GSCtlUtils.getProductType(), GSCtlUtils.getVersion()));
            manager.add("buildName", PlatformVersion.getProductFolderName(GSCtlUtils.getProductType(), GSCtlUtils.getVersion()));
            manager.add("versionTag", GSCtlUtils.getVersion());
            manager.add("gsctlBucket", GSCtlUtils.getS3Bucket());
            manager.add("debugJavaOpts", "");
            manager.add("isGrafana", builtIn.getGrafana().isEnabled());
            manager.add("isInflux", builtIn.getInfluxDB().isEnabled());
            manager.add("isSSLEnabled", false);
            Job job = NomadJson.readJobSpec(manager.render());
            job.getTaskGroups().get(0).getNetworks().get(0).setDynamicPorts(null).setReservedPorts(Collections.singletonList(
                    new Port().setLabel("_REST_PORT").setValue(Integer.getInteger("com.mileren.ops-ui.dev-mode.port", 8091))));
            NomadUtils.runJob("127.0.0.1", job);
        }
        if (builtIn.getGrafana().isEnabled()) {
            ST grafana = new STGroupFile("com/mileren/cli/grafana.stg").getInstanceOf("grafana");
            grafana.add("versionTag", GSCtlUtils.getVersion());
            grafana.add("gsctlBucket", GSCtlUtils.getS3Bucket());
            grafana.add("sticky", false);
            NomadUtils.runJob("127.0.0.1", grafana.render());
        }
        mapper.writeValue(GSCtlUtils.getGsctlCliConfigFile().toFile(),
                new GsctlConfig("https://127.0.0.1:8098", "127.0.0.1", new ArrayList<>(Collections.singletonList("127.0.0.1"))));

        System.out.println("VAULT_TOKEN=" + vaultToken);
        System.out.println("NOMAD_TOKEN=" + token.getSecretId());
    }
}
