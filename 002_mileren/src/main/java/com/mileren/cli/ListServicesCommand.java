/*
 * Lists the services registered in the Consul catalog of the first master, each with a public
 * address and port. execute checks the required files, reads hosts and fetches the catalog's
 * service names. It drops the infrastructure entries and fetches each service's details in
 * parallel. Private addresses are mapped to public ones through getPublicIp, and the results are
 * filtered with isMatch, sorted by name and printed. A service whose details cannot be fetched is
 * logged and left out rather than failing the whole command.
 */
package com.mileren.cli;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mileren.aws.GSInstance;
import com.mileren.cli.model.GSCTLObjectMapper;
import com.mileren.cli.model.GSCtlException;
import com.mileren.cli.model.Hosts;
import com.mileren.cli.utils.GSCtlUtils;
import com.mileren.cli.utils.HTTPUtils;
import com.mileren.cli.utils.NomadUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mileren.cli.CliCommand;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

@CommandLine.Command(name = "list-services",
        header = "List available services")
public class ListServicesCommand extends CliCommand {

    private static final Logger logger = LoggerFactory.getLogger(ListServicesCommand.class);
    private Path workDir;
    private Path hostsFile;

    @CommandLine.Option(names = {"--filter", "-f"}, description = "Filter by service name")
    private String filter;

    /**
     * Sets hostsFile as a side effect, and execute reads that field right after this call.
     */
    private void validate() {
        Path gsctlDir = GSCtlUtils.getGsctlDir(workDir);
        if (!gsctlDir.toFile().exists()) {
            throw new IllegalArgumentException("Unable to find " + gsctlDir.toString());
        }

        hostsFile = GSCtlUtils.getHostsFile(workDir);
        if (!hostsFile.toFile().exists()) {
            throw new IllegalArgumentException("Unable to find " + hostsFile);
        }
    }


    @Override
    public void execute() throws Exception {
        workDir = Paths.get("");
        validate();
        ObjectMapper yamlMapper = GSCTLObjectMapper.getMapper();
        Hosts hosts = (yamlMapper.readValue(hostsFile.toFile(), Hosts.class));
        // The first master is taken as the Consul host, so an empty masters list makes get(0)
        // throw.
        String consulIP = hosts.getMasters().get(0).getPublicIp();
        String consulCatalog = "http://" + consulIP + ":8500/v1/catalog/";

        // The catalog returns an object keyed by service name. A null response leaves the list
        // empty.
        JsonElement jsonElement = HTTPUtils.get(consulCatalog + "services", null);
        List<String> services = new ArrayList<>();
        if (jsonElement != null) {
            JsonObject list = jsonElement.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : list.entrySet()) {
                services.add(entry.getKey());
            }
        }

        // Removes the cluster's own infrastructure services, so only deployed services are listed.
        services.removeAll(Arrays.asList("consul", "nomad", "nomad-client"));
        // The stream is lazy, so these requests run only when collect is reached. Returning an
        // empty stream from the catch drops the failed service.
        Stream<ServiceOutput> urls = services.parallelStream().flatMap((service) -> {
            try{
                JsonElement serviceJson = HTTPUtils.get(consulCatalog + "service/" + service, null);
                JsonArray serviceDetails = null;
                if (serviceJson != null) {
                    serviceDetails = serviceJson.getAsJsonArray();
                }

                if (serviceDetails == null || serviceDetails.size() == 0) {
                    throw new GSCtlException("Failed to get service " + service + " details from Consul");
                }

                // Only the first registered instance of each service is used for its address and
                // port.
                String serviceIP = serviceDetails.get(0).getAsJsonObject().get("ServiceAddress").getAsString();
                String servicePort = serviceDetails.get(0).getAsJsonObject().get("ServicePort").getAsString();
                ServiceOutput res = new ServiceOutput(service, serviceIP, servicePort);
                // The private address is replaced by a public one, which is an empty string when
                // no host matches.
                res.setIp(getPublicIp(hosts, res.getIp()));
                return Stream.of(res);
            }catch (Exception e){
                logger.error("failed to fetch service details for service " + service, e);
                return Stream.empty();
            }
        });

        // Sorting by name gives a stable order despite the parallel fetches.
        List<ServiceOutput> serviceUrls = urls.filter((service) -> isMatch(service.name)).sorted(Comparator.comparing(ServiceOutput::getName)).collect(Collectors.toList());

        // Without a filter, the output also shows the Nomad and Consul UI URLs and a tab-indented
        // service list. With a filter, only the matching lines are printed, without indentation.
        if (filter == null) {
            System.out.println("Nomad UI: " + NomadUtils.getNomadServerUrl(hosts));
            System.out.println("Consul UI: " + NomadUtils.getConsulUrl(hosts));

            System.out.println("Services:");
            for (ServiceOutput serviceOutput : serviceUrls) {
                System.out.println("\t" + serviceOutput.getName() + " : http://" + serviceOutput.getIp() + ":" + serviceOutput.getPort());
            }
        } else {
            for (ServiceOutput serviceOutput : serviceUrls) {
                System.out.println(serviceOutput.getName() + " : http://" + serviceOutput.getIp() + ":" + serviceOutput.getPort());
            }
        }


    }

    /**
     * A name matches when the filter matches it as a whole regex or appears in it, ignoring case.
     * For example, with filter ord.* the name orders matches through the regex, and with ORD it
     * matches through the substring test. An invalid regex throws from matches, and only the
     * substring test is used then.
     */
    private boolean isMatch(String name) {
        if (filter == null) {
            return true;
        }

        try {
            return name.matches(filter) || name.toLowerCase().contains(filter.toLowerCase());
        } catch (Exception ignored) {
            return name.toLowerCase().contains(filter.toLowerCase());
        }
    }

    /**
     * Masters are searched before workers, and the first host with an equal private IP wins. An
     * empty string is returned when none matches.
     */
    public String getPublicIp(Hosts hosts, String privateIp) {
        for (GSInstance master : hosts.getMasters()) {
            if (master.getPrivateIp().equals(privateIp)) {
                return master.getPublicIp();
            }
        }

        for (GSInstance worker : hosts.getWorkers()) {
            if (worker.getPrivateIp().equals(privateIp)) {
                return worker.getPublicIp();
            }
        }

        return "";
    }

    private static class ServiceOutput {
        String name;
        String ip;
        String port;

        public ServiceOutput(String name, String ip, String port) {
            this.name = name;
            this.ip = ip;
            this.port = port;
        }


        public String getIp() {
            return ip;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public String getName() {
            return name;
        }

        public String getPort() {
            return port;
        }
    }


}
