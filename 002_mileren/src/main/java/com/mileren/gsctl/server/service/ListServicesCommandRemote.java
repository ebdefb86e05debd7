/*
 * Builds the service listing from Consul's catalog: it reads all service names, drops the
 * control-plane ones, fetches each remaining service's first catalog entry in parallel, maps its
 * private address to a host's public IP where one is known, then filters by name and sorts. The
 * result holds built-in UI links, only when no filter is given, followed by one name-to-address
 * entry per service. A service whose details cannot be read is logged and left out rather than
 * failing the whole listing.
 */
package com.mileren.gsctl.server.service;

import com.mileren.cli.model.GSCtlException;
import com.mileren.cli.model.GSInstance;
import com.mileren.cli.model.Hosts;
import com.mileren.cli.utils.gsctl.GSCtlUtils;
import com.mileren.cli.utils.gsctl.GsctlDataHelper;
import com.mileren.cli.utils.gsctl.HTTPUtils;
import com.mileren.cli.utils.gsctl.NomadUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListServicesCommandRemote {

    private static final Logger logger = LoggerFactory.getLogger(ListServicesCommandRemote.class);

    private Path hostsFile;

    public ListServicesResponse execute(String filter) throws Exception {
        
        Hosts hosts = GsctlDataHelper.getHosts();
        // add "/" to call other consul APIs
        String consulCatalog = NomadUtils.getConsulUrl(hosts, false) + "/v1/catalog/";
        JsonElement jsonElement = HTTPUtils.get(consulCatalog + "services", null);
        List<String> services = new ArrayList<>(); 
        // A null reply leaves the list empty, so the response may hold only the built-in links.
        if (jsonElement != null){
            JsonObject list = jsonElement.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : list.entrySet()) {
                services.add(entry.getKey());
            }
        }
        // drop control-plane services, then fetch details of the rest
        // and transform them into output objects
        services.removeAll(Arrays.asList("consul", "nomad", "nomad-client", "vault"));
        // Runs the per-service catalog calls on the common fork-join pool; returning an empty
        // stream from flatMap is how a failed service is dropped, and the sort further down fixes
        // the order by name.
        Stream<ServiceOutput> urls = services.parallelStream()
                .flatMap(service -> {
                    try {
                        JsonElement serviceJson = HTTPUtils.get(consulCatalog + "service/" + service, null);
                        JsonArray serviceDetails = null;
                        if (serviceJson != null) {
                            serviceDetails = serviceJson.getAsJsonArray();
                        }
                        if (serviceDetails == null || serviceDetails.size() == 0 ) {
                            throw new GSCtlException("Failed to get service " + service + " details from Consul");
                        }
                        // Only the first catalog entry is used, so a service with several
                        // instances is listed with one address and port. A missing PROTOCOL meta
                        // key defaults to TCP.
                        String serviceIP = serviceDetails.get(0).getAsJsonObject().get("ServiceAddress").getAsString();
                        String servicePort = serviceDetails.get(0).getAsJsonObject().get("ServicePort").getAsString();
                        JsonObject serviceMeta = serviceDetails.get(0).getAsJsonObject().get("ServiceMeta").getAsJsonObject();
                        String serviceProtocol = serviceMeta.has("PROTOCOL") ?
                                serviceMeta.get("PROTOCOL").getAsString() : "TCP";

                        ServiceOutput res = new ServiceOutput(service, serviceIP, servicePort, serviceProtocol);
                        // An address that matches no master or worker private IP yields "", and
                        // the catalog address is kept.
                        String publicIp = getPublicIp(hosts, res.getIp());
                        if (!publicIp.isEmpty()) {
                            res.setIp(publicIp);
                        }
                        return Stream.of(res);
                    } catch (Exception e) {
                        logger.error("failed to fetch service details for service "+service, e);
                    }
                    return Stream.empty();
                });
        // filter by service name (if provided)
        List<ServiceOutput> serviceUrls =
                urls
                .filter(service -> isMatch(filter, service.name))
                .sorted(Comparator.comparing(ServiceOutput::getName))
                .collect(Collectors.toList());
            
        ListServicesResponse response = new ListServicesResponse();
        // compose a response object - first should be built-in services
        if (filter == null) {
            response.addBuiltinService("Nomad  UI", NomadUtils.getNomadServerUrl(hosts, true));
            response.addBuiltinService("Consul UI", NomadUtils.getConsulUrl(hosts, true));
            response.addBuiltinService("Vault  UI", GSCtlUtils.getVaultUrl(hosts));
        } 

        for (ServiceOutput serviceOutput: serviceUrls) {
            // Only http and https, in any letter case, get a scheme prefix; TCP or any other
            // protocol produces a bare address such as "host:8090".
            String protocol =
                    serviceOutput.getProtocol().equalsIgnoreCase("http") ? "http://":
                        (serviceOutput.getProtocol().equalsIgnoreCase("https") ? "https://" : "");
            response.addService(serviceOutput.getName(), protocol + serviceOutput.getIp() + ":" + serviceOutput.getPort());
        }
        return response;
    }

    /**
     * A null filter matches everything. Otherwise a name matches if it fully matches the filter as
     * a regex or contains it ignoring case; e.g. filter "Web" matches "my-web-app" by containment
     * although the regex needs a full match. An invalid regex such as "a(" makes matches throw,
     * leaving containment alone.
     */
    private boolean isMatch(String filter, String name) {
        if (filter == null) {
            return true;
        }
        boolean contains = name.toLowerCase().contains(filter.toLowerCase());
        try {
            return name.matches(filter) || contains;
        } catch (Exception ignored) {
            // filter may not be regex
            return contains;
        }
    }

    /**
     * Searches masters first, then workers, and returns the public IP of the first host whose
     * private IP equals the given one, or "" when none does.
     */
    public String getPublicIp(Hosts hosts, String privateIp) {
       
        for (GSInstance master: hosts.getMasters()) {
            if (master.getPrivateIp().equals(privateIp)) {
                return master.getPublicIp();
            }
        }
        for (GSInstance worker: hosts.getWorkers()) {
            if (worker.getPrivateIp().equals(privateIp)) {
                return worker.getPublicIp();
            }
        }
        return "";
    }

    /**
     * One service's catalog data; only ip changes after construction, when it is replaced by the
     * public address.
     */
    private static class ServiceOutput {
        String name;
        String ip;
        String port;
        String protocol;

        public ServiceOutput(String name, String ip, String port, String protocol) {
            this.name = name;
            this.ip = ip;
            this.port = port;
            this.protocol = protocol;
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

        public String getProtocol() {
            return protocol;
        }
    }



}
