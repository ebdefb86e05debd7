/*
 * Handles a deploy request in two phases: a synchronous phase that validates and normalizes the
 * request against the cluster hosts and reads the cluster layout, then an asynchronous task,
 * queued on the context, that waits for the Nomad server, builds the service data and submits the
 * job. Both phases report progress to the context's status manager under one request id, so
 * callers poll that id to follow the deployment. The request object is changed along the way:
 * validate fills defaults and rewrites the URL, and the task adds a port property for web
 * services. A failure in either phase that reaches its catch ends in an ERROR status.
 */
package com.mileren.gsctl.server.service;

import com.mileren.cli.model.ClusterYaml;
import com.mileren.cli.model.GSInstance;
import com.mileren.cli.model.Hosts;
import com.mileren.cli.model.JobDescription;
import com.mileren.cli.model.ServiceData;
import com.mileren.cli.model.ServiceType;
import com.mileren.cli.model.StatefulServiceData;
import com.mileren.cli.model.StatelessServiceData;
import com.mileren.cli.model.service.ServicesYaml;
import com.mileren.cli.utils.gsctl.GSCtlUtils;
import com.mileren.cli.utils.gsctl.GsctlDataHelper;
import com.mileren.cli.utils.gsctl.HTTPUtils;
import com.mileren.cli.utils.gsctl.NomadUtils;
import com.mileren.gsctl.server.Context;
import com.mileren.gsctl.server.Status;
import com.mileren.internal.version.PlatformVersion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.stringtemplate.v4.ST;
import org.stringtemplate.v4.STGroup;
import org.stringtemplate.v4.STGroupFile;

public class DeployCommandRemote {

    private static final Logger logger = LoggerFactory.getLogger(DeployCommandRemote.class);

    /**
     * Returns the status recorded so far, not the final outcome: normally RUNNING with "Waiting
     * for Nomad", because deployment continues on another thread, or ERROR if validation or
     * reading state failed. Exceptions from these steps are caught here, so the caller sees them
     * only through the status.
     */
    public Status execute(DeployServiceRequest request, Context context) {
        // This id keys every status update for this deploy, in both the synchronous and the
        // asynchronous phase.
        String requestId = context.nextId("deploy");

        // print request
        if (logger.isDebugEnabled()) {
            logger.debug("Received request for deploy: " + request.toString() + ". request id: " + requestId);
        } else {
            logger.info("Received request to deploy service [{}]. request id: {}", request.getName(), requestId);
        }
        context.statusManager.updateStatus(requestId, Status.State.RUNNING, "Validating request");

        try {
            Hosts hosts = GsctlDataHelper.getHosts();

            // Validation runs before the .war check below, so a request whose URL ends in .war is
            // validated under the service type it was sent with and only afterwards switched to
            // WEB.
            validate(request, hosts);

            // Step 1 - read state from yaml files
            context.statusManager.updateStatus(requestId, Status.State.RUNNING, "Reading state");

            // The check is case-sensitive: only a non-null URL ending exactly in ".war" selects
            // WEB, while "app.WAR" keeps its declared type.
            if (request.getUrl() != null && request.getUrl().endsWith(".war")) {
                request.setServiceType(ServiceType.WEB);
            }

            ClusterYaml clusterYaml = GsctlDataHelper.getClusterYaml();

            // Step 2 - if/when Nomad is ready - continue with deployment as non-blocking

            context.statusManager.updateStatus(requestId, Status.State.RUNNING, "Waiting for Nomad");

            // continueDeploy only builds the task; the hosts and clusterYaml read here are
            // captured by it, so the task works from this snapshot instead of reading them again.
            context.executeAsync(continueDeploy(request, context, requestId, hosts, clusterYaml));

        } catch(Exception e) {
            logger.error(e.toString(), e);
            e.printStackTrace();
            context.statusManager.updateStatus(requestId, Status.State.ERROR, e.toString());
        }
        
        // return the current status of the request
        return context.statusManager.getStatus(requestId);
    }

    // wait for nomad to be up before issuing commands 
    private Runnable continueDeploy(DeployServiceRequest request, Context context, String requestId, Hosts hosts, ClusterYaml clusterYaml) {
        // The returned task owns the rest of the status lifecycle: it reaches SUCCESS only after
        // Nomad reports running allocations for every expected job, and any exception inside it
        // becomes ERROR with the exception message.
        return () -> {
                try {
                    logger.debug("Verifying Nomad is up");
                    ServiceType serviceType = request.getServiceType();
                    
                    // Blocks the worker until the local Nomad server answers or the 5 * 60 * 1000
                    // = 300000 limit passes; jobs are submitted to localhost as well.
                    NomadUtils.awaitNomadServer("localhost", 5 * 60 * 1000);
                    context.statusManager.updateStatus(requestId, Status.State.RUNNING, "Deploying");

                    ServicesYaml servicesYaml = GsctlDataHelper.getServicesYaml();

                    boolean isGrafana = servicesYaml.getBuiltInServices().getGrafana().isEnabled();
                    boolean isInflux  = servicesYaml.getBuiltInServices().getInfluxDB().isEnabled();
                    // Stateful requests get StatefulServiceData and every other type
                    // StatelessServiceData; the casts in the switch below rely on this pairing,
                    // with WEB using the stateless type.
                    boolean isStateful = serviceType.equals(ServiceType.STATEFUL);

                    ServiceData data = isStateful? new StatefulServiceData() : new StatelessServiceData();
                    data.setName(request.getName());
                    data.setManagerReplicas(GSCtlUtils.genList(clusterYaml.getGsManagers()));
                    // Download URL and folder name depend on the product type and version that
                    // validate has already defaulted or checked.
                    data.setProductURL(PlatformVersion.getProductDownloadUrl(request.getProductType(),request.getProductVersion()));
                    data.setFolderName(PlatformVersion.getProductFolderName(request.getProductType(),request.getProductVersion()));
                    data.setPuURL(request.getUrl());
                    data.setMemory(request.getMemory());
                    data.setCpu(request.getCpu());
                    data.setLicense(request.getLicense());
                    data.setVersionTag(GSCtlUtils.getVersion());
                    data.setGsctlBucket(GSCtlUtils.getS3Bucket());
                    data.setInfluxEnabled(isInflux);
                    data.setGrafanaEnabled(isGrafana);

                    // web services listen on the port assigned by Nomad
                    if (serviceType.equals(ServiceType.WEB)) {
                        if (request.getProperties() == null) {
                            request.setProperties(new Properties());
                        }
                        // The value is stored literally; the ${...} placeholder is left for Nomad
                        // to resolve when the job runs. Any web.port the caller sent is
                        // overwritten.
                        request.getProperties().put("web.port", "${NOMAD_PORT__SERVICE_PORT}");
                    }

                    // Only a non-empty property set is passed on, which also keeps
                    // generatePropsString from being called with no entries.
                    if ((request.getProperties() != null) && (!request.getProperties().isEmpty())) {
                        data.setProperties(generatePropsString(request.getProperties()));
                    }

                    // Stateful deploys go through StatefulServiceUtils together with the request
                    // itself, while stateless and web deploys render a template into a job
                    // definition and submit it to the local Nomad API.
                    switch (serviceType) {
                        case STATEFUL:
                            logger.info("Deploying stateful service; partitions={}, ha={}", request.getPartitions(), request.isHa());
                            StatefulServiceUtils.deploy((StatefulServiceData) data, request);
                            break;
                        
                        case STATELESS:
                            logger.info("Deploying stateless service; instances={}", request.getInstances());
                            StatelessServiceData stateless = (StatelessServiceData) data;
                            stateless.setInstances(request.getInstances());
                            NomadUtils.runJob("localhost", getStatelessJsonAsString(stateless));
                            break;

                        case WEB:
                            logger.info("Deploying web service; instances={}", request.getInstances());
                            StatelessServiceData web = (StatelessServiceData) data;
                            web.setInstances(request.getInstances());
                            NomadUtils.runJob("localhost", getWebJsonAsString(web));
                            break;
                    }

                    logger.debug("Waiting for Nomad Job to complete");
                    context.statusManager.updateStatus(requestId, Status.State.RUNNING, "Waiting Nomad job");
                    List<JobDescription> allocations = new ArrayList<>(1);
                    // Stateful services expect one job per partition, with ids built by
                    // StatefulServiceUtils from the name and partition numbers 1 through
                    // partitions; for example partitions=2 waits on two jobs. Any other type waits
                    // on a single job named after the service.
                    if (isStateful)
                        for (int partitionId = 1; partitionId <= request.getPartitions(); partitionId++)
                            allocations.add(new JobDescription(StatefulServiceUtils.getJobIdFromPartitionId(request.getName(), partitionId), "script", JobDescription.Type.SERVICE, true));
                    else
                        allocations.add(new JobDescription(request.getName(), "script", JobDescription.Type.SERVICE, false));
                    // Throws, and so leads to ERROR in the catch below, if the listed jobs are not
                    // running within the 300000 limit.
                    NomadUtils.assertRunningAllocations(null, "localhost", allocations, 5 * 60 * 1000);
                    logger.info("Deployment of service [{}] has succeeded for request {}", request.getName(), requestId);
                    context.statusManager.updateStatus(requestId, Status.State.SUCCESS, "Deployment succeeded");
                } catch (Exception e) {
                    logger.error("Failed to deploy service [" + request.getName() + "]. request: " + requestId, e);
                    // Unlike execute, which records e.toString(), this records only the exception
                    // message.
                    context.statusManager.updateStatus(requestId, Status.State.ERROR, e.getMessage());
                }
        };
    }


    
    /**
     * Joins entries as key=value separated by semicolons with no trailing one, e.g. {a=1, b=2}
     * gives "a=1;b=2", in Properties iteration order. With no entries lastIndexOf returns -1 and
     * substring throws, which is why the caller passes only a non-empty set.
     */
    private String generatePropsString(Properties properties) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Object, Object> entry: properties.entrySet()) {
            // each key-value pair is written as key=value;
            sb.append(entry.getKey()).append("=").append(entry.getValue()).append(";");
        }
        int index = sb.lastIndexOf(";");
        return sb.substring(0, index);
    }

    /**
     * Renders the "stateless" template from the classpath group file with the service data bound
     * as "data"; the group file is loaded again on every call.
     */
    private String getStatelessJsonAsString(StatelessServiceData data) {
        STGroup group = new STGroupFile("com/mileren/cli/templates.stg");
        ST stateful = group.getInstanceOf("stateless");
        stateful.add("data", data);
        return stateful.render();
    }

    /**
     * Same as getStatelessJsonAsString, but renders the "web" template.
     */
    private String getWebJsonAsString(StatelessServiceData data) {
        STGroup group = new STGroupFile("com/mileren/cli/templates.stg");
        ST stateful = group.getInstanceOf("web");
        stateful.add("data", data);
        return stateful.render();
    }

    /**
     * Normalizes the request in place before anything is deployed: enforces which sizing flags fit
     * the service type, fills an unset product type and version with defaults, and makes the URL
     * absolute. Throws IllegalArgumentException for a flag that does not fit the type or for an
     * unknown product or version.
     */
    private void validate(DeployServiceRequest req, Hosts hosts) throws Exception {
        logger.debug("Validating..");
        if (req.getServiceType().equals(ServiceType.STATEFUL)) {
            // Stateful services are sized by partitions, so more than one instance is rejected; a
            // negative partition count is taken as unset and becomes 1.
            if (req.getInstances() > 1 ) {
                throw new IllegalArgumentException("cannot set parameter --instances for stateful service");
            }
            if (req.getPartitions() < 0 ) {
                logger.debug("Got deploy stateful request without partitions, setting partitions to 1");
                req.setPartitions(1);
            }
        } else {
            // Any non-stateful type rejects a positive partition count or ha, and an instance
            // count below 1 becomes 1.
            if (req.getPartitions() > 0  || req.isHa()) {
                throw new IllegalArgumentException("cannot set parameters --partitions and --ha for stateless service");
            }
            if (req.getInstances() < 1 ) {
                logger.debug("Got deploy stateless without instances, setting instances to 1");
                req.setInstances(1);
            }
        }
        if (GSCtlUtils.paramIsNotSet(req.getProductType())) {
            String productType = GSCtlUtils.getProductType();
            logger.debug("Using default value for product type: " + productType);
            req.setProductType(productType);
        } else if (!Arrays.asList(GSCtlUtils.listProducts()).contains(req.getProductType())) {
            throw new IllegalArgumentException("specified productType [ " + req.getProductType() + "] does not exist, use product ls to see available products");
        }
        // A given version is accepted if it appears in either version list, the one queried with
        // false or the one queried with true.
        if (GSCtlUtils.paramIsNotSet(req.getProductVersion())) {
            String version = GSCtlUtils.getVersion();
            logger.debug("Using default value for version: " + version);
            req.setProductVersion(version);
        } else if (!GSCtlUtils.listVersions(false).contains(req.getProductVersion())
                && !GSCtlUtils.listVersions(true).contains(req.getProductVersion())
        ) {
                throw new IllegalArgumentException("specified productVersion [ " + req.getProductVersion() + "] does not exist, use version ls to see available versions");
        }
        // A relative name is prefixed with the current repository and a slash, e.g. "app.jar"
        // becomes "<repository>/app.jar", and is then checked to exist.
        if (!req.getUrl().startsWith("http")) {
            // this is a resource name, need to update the URL
            req.setUrl(GSCtlUtils.getGsctlYaml().getCurrentRepository() + "/" + req.getUrl());
            logger.debug("Detected resource name, final URL is: " + req.getUrl());
            // validate resource exists
            HTTPUtils.validateUrl(req.getUrl());
        } else {
            // For an absolute URL whose host is a numeric IPv4 address followed by a port, a host
            // equal to a master's public IP is swapped for that master's private IP, first
            // matching master wins; a hostname, a missing port or no matching master leaves the
            // URL unchanged.
            String addr = getAddress(req.getUrl());
            if (null != addr) {

                // test for public address, use private instead
                String privateAddr = null;
                for (GSInstance master : hosts.getMasters()) {
                    if (master.getPublicIp().equals(addr)) {
                        privateAddr = master.getPrivateIp();
                        logger.debug("Detected public IP in URL, will use private IP [{}] instead", privateAddr);
                        break;
                    }
                }
                if (privateAddr != null) {
                    String urlWithPrivateIp = req.getUrl().replaceFirst(addr, privateAddr);
                    req.setUrl(urlWithPrivateIp);
                }
            }
        }
    }

    /**
     * Returns the dotted IPv4 host only when a colon follows it directly; a non-http URL, a
     * hostname or an IPv4 host without an explicit port gives null.
     */
    private static String getAddress(String url) {
        if (url.startsWith("http")) {
            Pattern ptn = Pattern.compile("(.*)(://)(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})(:)(.*)");
            Matcher matcher = ptn.matcher(url);
            if (matcher.matches()) {
                return matcher.group(3);
            }
        }
        return null;
    }
}
