/*
 * Models one cluster component hosted on AWS and runs its whole lifecycle: it validates the
 * configured machine groups and any referenced AWS resources, creates the network, security,
 * image, key and instance-profile resources left for auto-creation, provisions master and worker
 * machines, grows or shrinks the worker set, and tears everything down. State is shared through
 * three files, reached through GSCtlUtils and GsctlDataHelper. The cluster file holds this
 * component's settings. The dynamic-resources file records which resources this code created. The
 * hosts file lists provisioned instances. After recording a created or deleted resource, the code
 * writes the affected file at once, so an interrupted run leaves records that match what exists in
 * AWS. setupMasterInstances reads the component's entry in the dynamic-resources file, and
 * setupResources adds that entry, so resource setup must run first. The useSpot flag picks between
 * direct EC2 provisioning and elastigroups.
 */
package com.mileren.cli.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mileren.cli.output.Console;
import com.mileren.cli.utils.aws.AwsUtils;
import com.mileren.cli.utils.gsctl.GSCtlUtils;
import com.mileren.cli.utils.gsctl.GsctlDataHelper;
import com.mileren.cli.utils.gsctl.NomadUtils;
import com.mileren.cli.utils.gsctl.ResourceUtil;
import com.mileren.cli.utils.spotinst.SpotinstUtils;
import com.mileren.gsctl.server.service.TokenHolder;

import io.vavr.Tuple;
import io.vavr.Tuple2;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.stringtemplate.v4.ST;
import org.stringtemplate.v4.STGroup;
import org.stringtemplate.v4.STGroupFile;

import software.amazon.awssdk.services.ec2.model.Ec2Exception;
import software.amazon.awssdk.services.ec2.model.InstanceType;

/**
 * Jackson uses the name AWS for this subtype wherever ClusterComponent values carry type
 * information in the cluster file.
 */
@JsonTypeName("AWS")
public class AWS extends ClusterComponent {

    /**
     * The VPC, subnet, security group, AMI and instance-profile fields hold either concrete AWS
     * IDs or a value that GSCtlUtils.autoCreateResource treats as a request to create the
     * resource. setupResources overwrites each created one with the new ID, and prepareBackup
     * writes "<auto-generate>" back for recorded ones.
     */
    private String vpcId;
    private String vpcSubnetId;
    private String securityGroup;
    /**
     * When booleanParamIsSet accepts this flag, setupResources opens the security group to public
     * access. Otherwise it adds inbound rules only for the address returned by
     * AwsUtils.getExternalIP.
     */
    private Boolean allowPublicAccess;
    private String amiId;
    /**
     * This field and the two below are omitted from the serialized cluster file while null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Boolean useSpot;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String iamInstanceProfileArn;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private AWSVolumes volumes;
    /**
     * Both groups are required by basicValidate. The master and worker counts used to skip
     * provisioning are sums of the counts of each group's profiles.
     */
    private AWSMachineGroup masters;
    private AWSMachineGroup workers;
    /**
     * Scratch state for removeNode, never serialized. It maps a profile name to the number of its
     * instances being removed, and removeNode replaces it at the start of every call.
     */
    @JsonIgnore
    private Map<String, Integer> profilesToRemoveFrom;
    @JsonIgnore
    private List<String> awsInstancesIdsToRemove;
    @JsonIgnore
    private List<String> awsNotFound;

    /**
     * Jackson needs a no-argument constructor to create the component when reading the cluster
     * file.
     */
    public AWS() {
    }

    public AWSVolumes getVolumes() {
        return volumes;
    }

    public void setVolumes(AWSVolumes volumes) {
        this.volumes = volumes;
    }

    public AWSMachineGroup getMasters() {
        return masters;
    }

    public void setMasters(AWSMachineGroup masters) {
        this.masters = masters;
    }

    public AWSMachineGroup getWorkers() {
        return workers;
    }

    public void setWorkers(AWSMachineGroup workers) {
        this.workers = workers;
    }

    public String getVpcId() {
        return vpcId;
    }

    public void setVpcId(String vpcId) {
        this.vpcId = vpcId;
    }

    public String getVpcSubnetId() {
        return vpcSubnetId;
    }

    public void setVpcSubnetId(String vpcSubnetId) {
        this.vpcSubnetId = vpcSubnetId;
    }

    public String getSecurityGroup() {
        return securityGroup;
    }

    public void setSecurityGroup(String securityGroup) {
        this.securityGroup = securityGroup;
    }

    public Boolean getAllowPublicAccess() {
        return allowPublicAccess;
    }

    public void setAllowPublicAccess(Boolean allowPublicAccess) {
        this.allowPublicAccess = allowPublicAccess;
    }

    public String getAmiId() {
        return amiId;
    }

    public void setAmiId(String amiId) {
        this.amiId = amiId;
    }

    public String getIamInstanceProfileArn() {
        return iamInstanceProfileArn;
    }

    public void setIamInstanceProfileArn(String iamInstanceProfileArn) {
        this.iamInstanceProfileArn = iamInstanceProfileArn;
    }

    public Boolean getUseSpot() {
        return useSpot;
    }

    public void setUseSpot(Boolean useSpot) {
        this.useSpot = useSpot;
    }

    /**
     * Creates each AWS resource left for auto-creation, in dependency order, and records every new
     * ID both on this object and in the component's dynamic-resources entry. Both files are read
     * fresh at the start. A new entry for this component is added, and the files are rewritten
     * after each resource so that destroy can find whatever was made even if a later step fails.
     */
    @Override
    public void setupResources(Console console) throws IOException, GSCtlException {
            console.beginStep("Creating AWS Cluster", "");

            Path gsctlDir = GSCtlUtils.getGsctlDir();
            Path clusterFilePath = GSCtlUtils.getClusterFile();
            final Path dynamicResourcesFilePath = GSCtlUtils.getDynamicResourcesFilePath();
            final ObjectMapper objectMapper = GSCTLObjectMapper.getMapper();
            final ClusterYaml clusterYaml = objectMapper.readValue(clusterFilePath.toFile(), ClusterYaml.class);
            final ClusterDynamicResources clusterDynamicResources = objectMapper.readValue(dynamicResourcesFilePath.toFile(), ClusterDynamicResources.class);
            final String clusterName = clusterYaml.getClusterName();
            // Registers an entry named after this component. The lookup on the next line returns
            // the entry that the steps below fill in.
            clusterDynamicResources.addDynamicResources(new DynamicResources(name));
            DynamicResources componentDynamicResources = clusterDynamicResources.getDynamicResourcesOfComponent(getName());

            // Replaces any stored component of the same name with this object, so the cluster file
            // written below carries this component's current settings.
            clusterYaml.removeClusterComponent(getName());
            clusterYaml.addClusterComponent(this);

            // Any exception thrown by the steps is turned into a GSCtlException by the catch
            // below. The finally block writes both files whether or not a step failed.
            try {
                //create vpc
                if (GSCtlUtils.autoCreateResource(getVpcId())) {
                    console.setSubTask("Creating VPC");
                    String createdVpc = AwsUtils.createVpc(clusterName);
                    componentDynamicResources.setVpc(createdVpc);
                    this.setVpcId(createdVpc);
                    GSCtlUtils.persistChanges(clusterDynamicResources, dynamicResourcesFilePath, objectMapper);
                    GSCtlUtils.persistChanges(clusterYaml, clusterFilePath, objectMapper);
                }

                //create subnet
                if (GSCtlUtils.autoCreateResource(getVpcSubnetId())) {
                    console.setSubTask("Creating internet gateway");
                    String gateway = AwsUtils.createInternetGateway(clusterName);
                    componentDynamicResources.setGateway(gateway);
                    GSCtlUtils.persistChanges(clusterDynamicResources, dynamicResourcesFilePath, objectMapper);
                    console.setSubTask("Creating subnet");
                    // Passes the ID of the first EBS volume to createSubnet, or null when no
                    // volumes are configured or the EBS list is empty.
                    String volumeId = getVolumes() != null && !getVolumes().getEbs().isEmpty() ? getVolumes().getEbs().get(0).getId() : null;
                    String subnet = AwsUtils.createSubnet(this, clusterName, gateway, volumeId);
                    componentDynamicResources.setSubnet(subnet);
                    this.setVpcSubnetId(subnet);
                    GSCtlUtils.persistChanges(clusterDynamicResources, dynamicResourcesFilePath, objectMapper);
                    GSCtlUtils.persistChanges(clusterYaml, clusterFilePath, objectMapper);
                    console.setSubTask("Creating route table");
                    // The route table needs the VPC, the gateway and the subnet, so it is created
                    // last in this group.
                    String routeTable = AwsUtils.createRouteTable(clusterName, getVpcId(), gateway, subnet);
                    componentDynamicResources.setRouteTable(routeTable);
                    GSCtlUtils.persistChanges(clusterDynamicResources, dynamicResourcesFilePath, objectMapper);
                }

                //create securityGroup
                if (GSCtlUtils.autoCreateResource(getSecurityGroup())) {
                    console.setSubTask("Creating security group");
                    String securityGroup = AwsUtils.createSecurityGroup(clusterName, getVpcId());
                    componentDynamicResources.setSecurityGroup(securityGroup);
                    this.setSecurityGroup(securityGroup);
                    GSCtlUtils.persistChanges(clusterDynamicResources, dynamicResourcesFilePath, objectMapper);
                    GSCtlUtils.persistChanges(clusterYaml, clusterFilePath, objectMapper);

                }

                // Ingress rules are applied on every run, to a created group and to a provided
                // group alike. An Ec2Exception whose message contains "already exists" is ignored,
                // so a rerun that adds the same rule again does not fail. Any other EC2 error is
                // rethrown and then wrapped by the outer catch.
                try {
                    //configure ingress rules
                    if (GSCtlUtils.booleanParamIsSet(getAllowPublicAccess())) {
                        AwsUtils.addPublicAccessToSecurityGroup(getSecurityGroup());
                    }
                    else {
                        AwsUtils.addSecurityGroupInboundRules(getSecurityGroup(), AwsUtils.getExternalIP());
                    }
                } catch (Ec2Exception e) {
                    if (!e.getMessage().contains("already exists")) {
                        throw e;
                    }
                }
                //find & update the dynamic resources file with AMI id if required
                if (GSCtlUtils.autoCreateResource(getAmiId())) {
                    String ami = AwsUtils.defaultAmiId();
                    componentDynamicResources.setAmi(ami);
                    this.setAmiId(ami);
                    this.setUserName("ec2-user");
                    GSCtlUtils.persistChanges(clusterDynamicResources, dynamicResourcesFilePath, objectMapper);
                    GSCtlUtils.persistChanges(clusterYaml, clusterFilePath, objectMapper);
                }

                //generate key pair
                if (GSCtlUtils.autoCreateResource(getKeyName())) {

                    console.setSubTask("Creating key pair");

                    Pair<String, Path> keyPair = AwsUtils.createKeyPair(clusterName, gsctlDir);
                    if (keyPair != null) {
                        String keyName = keyPair.getKey();
                        Path pem = keyPair.getValue();
                        componentDynamicResources.setKeyPair(new ClusterKeyPair(keyName,
                                GSCtlUtils.getWorkDir().relativize(pem).toString()));
                        this.setKeyName(AwsUtils.getPemKeyName(pem));
                        console.setSubTask("Writing pem file");
                        GSCtlUtils.persistChanges(clusterDynamicResources, dynamicResourcesFilePath, objectMapper);
                        GSCtlUtils.persistChanges(clusterYaml, clusterFilePath, objectMapper);
                    }
                }

                // The policy documents are read as classpath resources next to this class. The
                // dynamic-resources objects and path are passed along with them, while this method
                // stores only the returned ARN on the component and rewrites the cluster file.
                if (GSCtlUtils.autoCreateResource(getIamInstanceProfileArn())) {
                    console.setSubTask("Creating iamInstanceProfile");
                    String createdIamInstanceProfileArn = AwsUtils.createIamInstanceProfile(
                            ResourceUtil.getResourceAsString(this.getClass(), "volumesPolicyDocument.json"),
                            ResourceUtil.getResourceAsString(this.getClass(), "volumesAssumePolicy.json")
                            , componentDynamicResources, clusterDynamicResources, dynamicResourcesFilePath, clusterName);
                    this.setIamInstanceProfileArn(createdIamInstanceProfileArn);
                    GSCtlUtils.persistChanges(clusterYaml, clusterFilePath, objectMapper);
                }

            }
            catch (Exception e) {
                throw  new GSCtlException(e);
            }
            finally {
                GSCtlUtils.persistChanges(clusterDynamicResources, dynamicResourcesFilePath, objectMapper);
                GSCtlUtils.persistChanges(clusterYaml, clusterFilePath, objectMapper);
            }
    }

    /**
     * Returns an empty list without reading or writing any file when the master profiles sum to
     * zero. Otherwise it provisions every master profile, merges the new machines with the masters
     * already in the hosts file, writes the hosts file and returns the merged list.
     */
    @Override
    public List<GSInstance> setupMasterInstances(Console console) throws GSCtlException, IOException {

        if (getMastersCount() == 0) {
            return Collections.emptyList();
        }

        console.beginStep("Provision AWS machines", "Manager nodes");

        final Path ClusterDynamicResourcesPath = GSCtlUtils.getDynamicResourcesFilePath();
        final ClusterDynamicResources clusterDynamicResources = GSCTLObjectMapper.getMapper().readValue(ClusterDynamicResourcesPath.toFile(), ClusterDynamicResources.class);
        final DynamicResources dynamicResources = clusterDynamicResources.getDynamicResourcesOfComponent(getName());

        List<GSInstance> instances;
        try {
            String iamInstanceProfileArn = GSCtlUtils.autoGeneratedParamIsSet(getIamInstanceProfileArn()) ? getIamInstanceProfileArn(): null;
            // Pauses 10 s (10000 ms) when the component's dynamic-resources entry records an
            // instance-profile ARN, which setupResources stores when it creates the profile,
            // before machines that use it are launched.
            if (GSCtlUtils.paramIsSet(dynamicResources.getIamInstanceProfileArn())) {
                sleep(10000);
            }
            // The result is copied into an ArrayList because the existing masters are appended to
            // it below.
            instances = new ArrayList<>(provisionMachines(this.masters, iamInstanceProfileArn));
        }
        catch (AwsProvisionException | SpotinstProvisionException e) {
            throw new GSCtlException(e);
        }
        final ObjectMapper objectMapper = GSCTLObjectMapper.getMapper();

        final Hosts hosts = objectMapper.readValue(GSCtlUtils.getHostsFile().toFile(), Hosts.class);
        final Path hostsFilePath = GSCtlUtils.getHostsFile();
        // The new instances come first and the masters already listed in the hosts file are
        // appended after them. The merged list then replaces the masters in the hosts file.
        if (hosts.getMasters() != null && !hosts.getMasters().isEmpty()) {
            instances.addAll(hosts.getMasters());
        }
        hosts.setMasters(instances);
        GSCtlUtils.persistChanges(hosts, hostsFilePath, objectMapper);
        return instances;
    }

    /**
     * Works like setupMasterInstances without the pause: an empty list when worker counts sum to
     * zero, otherwise new workers first and existing hosts-file workers after them. It reports
     * only a sub-task, under whichever step the console began last.
     */
    @Override
    public List<GSInstance> setupWorkerInstances(Console console) throws GSCtlException, IOException {
        if (getWorkersCount() == 0) {
            return Collections.emptyList();
        }
        console.setSubTask("Worker nodes");

        final ObjectMapper objectMapper = GSCTLObjectMapper.getMapper();
        final Hosts hosts = objectMapper.readValue(GSCtlUtils.getHostsFile().toFile(), Hosts.class);
        final Path hostsFilePath = GSCtlUtils.getHostsFile();
        List<GSInstance> instances;
        try {
            String iamInstanceProfileArn = GSCtlUtils.autoGeneratedParamIsSet(getIamInstanceProfileArn()) ? getIamInstanceProfileArn(): null;
            instances = new ArrayList<>(provisionMachines(this.workers, iamInstanceProfileArn));
        }
        catch (AwsProvisionException | SpotinstProvisionException e) {
            throw new GSCtlException(e);
        }

        if (hosts.getWorkers() != null && !hosts.getWorkers().isEmpty()) {
            instances.addAll(hosts.getWorkers());
        }
        hosts.setWorkers(instances);
        GSCtlUtils.persistChanges(hosts, hostsFilePath, objectMapper);
        return instances;
    }

    /**
     * Runs the shared basic checks against this component's own master and worker groups.
     */
    @Override
    public void basicValidate(Console console) {
        final AWSMachineGroup masters = getMasters();
        final AWSMachineGroup workers = getWorkers();
        basicValidate(console, masters, workers);
    }

    private void basicValidate(Console console, AWSMachineGroup masters, AWSMachineGroup workers) {
        if (masters  == null) {
            console.error("Masters must be set");
            throw new IllegalArgumentException("Masters must be set");
        }

        if (workers == null) {
            console.error("Workers must be set");
            throw new IllegalArgumentException("Workers must be set");
        }

        if (GSCtlUtils.paramIsNotSet(getName())) {
            console.error("Wrong name provided");
            throw new IllegalArgumentException("Wrong name provided");
        }

        if (GSCtlUtils.paramIsNotSet(getUserName())) {
            console.error("Wrong user name provided");
            throw new IllegalArgumentException("Wrong user name provided");
        }

        if (GSCtlUtils.autoGeneratedParamIsSet(getVpcId()) && AwsUtils.notExistsVPC(getVpcId())) {
            console.error("Provided vpcId does not exist");
            throw new IllegalArgumentException("Provided vpcId does not exist");
        }

        if (GSCtlUtils.autoGeneratedParamIsSet(getSecurityGroup()) && AwsUtils.notExistsSecurityGroup(getSecurityGroup())) {
            console.error("Provided securityGroup does not exist");
            throw new IllegalArgumentException("Provided securityGroup does not exist");
        }

        if (GSCtlUtils.autoGeneratedParamIsSet(getAmiId()) && AwsUtils.notExistsImage(getAmiId())) {
            console.error("Provided amiId does not exist");
            throw new IllegalArgumentException("Provided amiId does not exist");
        }

        if (GSCtlUtils.autoGeneratedParamIsSet(getVpcSubnetId()) && AwsUtils.notExistsVpcSubnet(getVpcSubnetId())) {
            console.error("Provided vpcSubnetId does not exist");
            throw new IllegalArgumentException("Provided vpcSubnetId does not exist");
        }

        // A set useSpot flag is rejected here without a console message, unlike the checks above.
        if (useSpotinst()) {
            throw new IllegalArgumentException("useSpot flag is not supported");
        }
    }
    
    /**
     * Runs the basic checks, then validates master count, instance types, key pair, instance
     * profile, volumes, profile-name uniqueness, volume availability zones and, for an
     * auto-created subnet, zone support for the requested types. Every failure throws
     * IllegalArgumentException.
     */
    @Override
    public void validateInput(Console console) throws IllegalArgumentException {

        final AWSMachineGroup masters = getMasters();
        final AWSMachineGroup workers = getWorkers();
        basicValidate(console, masters, workers);

        // Validate mastersCount, no more than 3
        int mastersCount = getMachinesCount(masters.getProfiles());
        if (mastersCount > 3) {
            console.error("Masters count cannot be more than 3");
            throw new IllegalArgumentException("Masters count cannot be more than 3");
        }

        final List<String> invalidTypesMaster;
        final List<String> invalidTypesWorker;
        if (useSpotinst()) {
            List<AWSMachineProfile> mastersWhichUsedForbiddenType = masters.getProfiles().stream().filter( profile -> profile.getType() != null).collect(Collectors.toList());
            List<AWSMachineProfile> workersWhichUsedForbiddenType = workers.getProfiles().stream().filter( profile -> profile.getType() != null).collect(Collectors.toList());
            if (mastersWhichUsedForbiddenType.size() + workersWhichUsedForbiddenType.size() > 0) {
                console.error("When using Spotinst, you must use only the parameter 'spotTypes', 'type' should be null, please change it and try again");
                throw new IllegalArgumentException("When using Spotinst, you must use only the parameter 'spotTypes', 'type' should be null, please change it and try again");
            }

            invalidTypesMaster = getInvalidSpotTypes(masters);
            invalidTypesWorker = getInvalidSpotTypes(workers);
        }
        else {
            // Without spot, 'spotTypes' must be null on every profile of both groups. The 'type'
            // names are then checked against the SDK's InstanceType enum.
            final List<AWSMachineProfile> mastersWhichUsedForbiddenType = masters.getProfiles().stream().filter( profile -> profile.getSpotTypes() != null).collect(Collectors.toList());
            final List<AWSMachineProfile> workersWhichUsedForbiddenType = workers.getProfiles().stream().filter( profile -> profile.getSpotTypes() != null).collect(Collectors.toList());
            if (mastersWhichUsedForbiddenType.size() + workersWhichUsedForbiddenType.size() > 0) {
                console.error("When not using Spotinst, you must use only the parameter 'type', 'spotTypes' should be null, please change it and try again");
                throw new IllegalArgumentException("When not using Spotinst, you must use only the parameter 'type', 'spotTypes' should be null, please change it and try again");
            }

            invalidTypesMaster = getInvalidTypes(masters);
            invalidTypesWorker = getInvalidTypes(workers);
        }

        // Invalid master types are reported before worker types. Each message lists every
        // unrecognized name of its group.
        if (!invalidTypesMaster.isEmpty()) {
            console.error("Unknown instance types for Masters: [" + String.join(", ", invalidTypesMaster) + "]");
            throw new IllegalArgumentException("Unknown instance types for Masters: [" + String.join(", ", invalidTypesMaster) + "]");
        }

        if (!invalidTypesWorker.isEmpty()) {
            console.error("Unknown instance types for Workers: [" + String.join(", ", invalidTypesWorker) + "]");
            throw new IllegalArgumentException("Unknown instance types for Workers: [" + String.join(", ", invalidTypesWorker) + "]");
        }

        // For a configured key name, both the AWS key pair and the local pem file at
        // GSCtlUtils.getKeyFile(keyName, componentName) must exist.
        if (GSCtlUtils.autoGeneratedParamIsSet(getKeyName())) {
            if (!AwsUtils.existsKeyPair(getKeyName())) {
                console.error("Provided keyName does not exist");
                throw new IllegalArgumentException("Provided keyName does not exist");
            }
            Path pemFilePath = GSCtlUtils.getKeyFile(getKeyName(), getName());
            if (!pemFilePath.toFile().exists()) {
                console.error("Could not find pem file at " + pemFilePath.toAbsolutePath());
                throw new IllegalArgumentException("Could not find pem file at " + pemFilePath.toAbsolutePath());
            }
        }

        if (GSCtlUtils.autoGeneratedParamIsSet(getIamInstanceProfileArn()) && AwsUtils.notExistsIamInstanceProfile(getIamInstanceProfileArn())) {
            console.error("Provided iamInstanceProfileArn does not exist");
            throw new IllegalArgumentException("Provided iamInstanceProfileArn does not exist");
        }

        // All configured volume IDs are checked in one call.
        if (AwsUtils.volumesAreSet(getVolumes()) && AwsUtils.notExistsVolumes(getVolumes().getEbs().stream().map(EBS::getId).collect(Collectors.toList()))) {
            console.error("Some of the provided volumeIds does not exist");
            throw new IllegalArgumentException("Some of the provided volumeIds does not exist");
        }
        // Names from workers and masters are pooled before counting. For example, workers "small"
        // and "big" with master "small" group "small" twice, so the count is 1 and validation
        // fails.
        List<String> profileNames = new ArrayList<>();
        profileNames.addAll(getWorkers().getProfiles().stream().map(AWSMachineProfile::getName).collect(Collectors.toList()));
        profileNames.addAll(getMasters().getProfiles().stream().map(AWSMachineProfile::getName).collect(Collectors.toList()));

        long profileNamesDuplications = profileNames.stream()
                .collect(Collectors.groupingBy(Function.identity()))
                .entrySet().stream()
                .filter(entry -> entry.getValue().size() > 1)
                .map(Map.Entry::getKey)
                .count();
        if (profileNamesDuplications > 0) {
            console.error("Duplicate profile names are not allowed on the same component");
            throw new IllegalArgumentException("Duplicate profile names are not allowed on the same component");
        }
        // The reference zone is the first volume's zone when the subnet is the "<auto-generate>"
        // placeholder, and the subnet's zone otherwise. For example, a subnet in zone A with
        // volumes in A and B fails on the second volume.
        if (AwsUtils.volumesAreSet(getVolumes())) {
            String availabilityZone = getVpcSubnetId().equals("<auto-generate>")
                ? AwsUtils.getVolumeAvailabilityZone(getVolumes().getEbs().get(0).getId())
                : AwsUtils.getSubnetAvailabilityZone(getVpcSubnetId());
            final List<EBS> volumes = getVolumes().getEbs();
            for (EBS volume : volumes) {
                String volumeAvailabilityZone = AwsUtils.getVolumeAvailabilityZone(volume.getId());
                if (!volumeAvailabilityZone.equals(availabilityZone)) {
                    console.error("All volumes and provided subnet (your ec2), of the same component, should be on the same availability zone");
                    throw new IllegalArgumentException("All volumes and subnet (your ec2), of the same component, should be on the same availability zone");
                }
            }
        }
        // The types of both groups are collected into a set, so repeated types are asked about
        // once. A zone must exist that supports the whole combination.
        if(GSCtlUtils.autoCreateResource(getVpcSubnetId())) {
            Set<String> instanceTypes = new HashSet<>();
            instanceTypes.addAll(getWorkers().getProfiles().stream()
                    .map(AWSMachineProfile::getType).collect(Collectors.toList()));
            instanceTypes.addAll(getMasters().getProfiles().stream()
                    .map(AWSMachineProfile::getType).collect(Collectors.toList()));
            try {
                AwsUtils.getSuitableAvailabilityZone(instanceTypes);
            }
            catch (AwsProvisionException e) {
                // A failed zone search is turned into IllegalArgumentException with the
                // recommended replacements in the message. No console.error is written for this
                // check.
                String instanceTypeAdvisingToReplace = AwsUtils.getRecommendedInstanceTypesToChange(instanceTypes);
                throw new IllegalArgumentException("Couldn't find availability zone in your region that supports the combination of the " +
                        "requested instance types. We recommend replacing the following instances and try again: '" +
                        instanceTypeAdvisingToReplace + "'. If you wish to keep them, try other combinations or check AWS " +
                        "for the availability of instance types in your region.");
            }

        }
    }

    /**
     * Maps each profile's type name through InstanceType.fromValue and returns the names the SDK
     * does not recognize. For example, "m5.large" maps to an enum constant and passes, while
     * "not-a-type" maps to UNKNOWN_TO_SDK_VERSION and is returned.
     */
    private static List<String> getInvalidTypes(AWSMachineGroup awsMachineGroup) {
        final Stream<Tuple2<InstanceType, String>> tuple2Stream =
                awsMachineGroup.getProfiles().stream().map(profile -> Tuple.of(InstanceType.fromValue(profile.getType()), profile.getType()));
        return getNullTuples(tuple2Stream);
    }

    /**
     * Flattens the spotTypes lists of all profiles into one stream and returns every name the SDK
     * does not recognize, duplicates included.
     */
    private static List<String> getInvalidSpotTypes(AWSMachineGroup awsMachineGroup) {
        final Stream<Tuple2<InstanceType, String>> tuple2Stream =
                awsMachineGroup.getProfiles().stream().map(AWSMachineProfile::getSpotTypes).flatMap(Collection::stream).map(type -> Tuple.of(InstanceType.fromValue(type), type));
        return getNullTuples(tuple2Stream);
    }

    /**
     * Keeps the original string of each tuple whose SDK enum is UNKNOWN_TO_SDK_VERSION. A null
     * enum (from a null type) is kept as well, as an invalid type.
     */
    private static List<String> getNullTuples(Stream<Tuple2<InstanceType, String>> tuple2Stream) {
        return tuple2Stream.filter(tuple -> tuple._1 == null || tuple._1.equals(InstanceType.UNKNOWN_TO_SDK_VERSION))
                .map(tuple -> tuple._2).collect(Collectors.toList());
    }

    /**
     * The single switch between the elastigroup paths and the direct EC2 paths in provisioning,
     * node addition and destroy.
     */
    private boolean useSpotinst() {
        return GSCtlUtils.booleanParamIsSet(getUseSpot());
    }

    /**
     * Returns an empty list when no volumes are configured, so callers can stream the result
     * without a null check.
     */
    @Override
    public List<? extends Volume> getVolumesList() {
        return getVolumes() != null ? getVolumes().getVolumesImpl() : Collections.emptyList();
    }

    /**
     * Tears down the component in reverse dependency order: instances, elastigroup records, route
     * table, gateway, subnet, security group, VPC, AMI record, key pair, instance profile, role
     * and policy. Each step runs only when the dynamic-resources entry still records that
     * resource, clears the record, and writes the files at once, so a rerun after a failure skips
     * what is already gone.
     */
    @Override
    public void destroy(Console console) throws GSCtlException, IOException {
        final Path dynamicResourcesFilePath = GSCtlUtils.getDynamicResourcesFilePath();
        final ObjectMapper objectMapper = GSCTLObjectMapper.getMapper();
        Path clusterFilePath = GSCtlUtils.getClusterFile();
        final ClusterYaml clusterYaml = objectMapper.readValue(clusterFilePath.toFile(), ClusterYaml.class);
        // Replaces any stored entry of this name with this object, so cleared fields such as vpcId
        // are written to the cluster file.
        clusterYaml.removeClusterComponent(getName());
        clusterYaml.addClusterComponent(this);

        console.beginStep("Destroying component " + getName(), "");
        // A missing dynamic-resources file is an error. A file without an entry for this component
        // returns early below, deleting nothing and writing nothing.
        if (dynamicResourcesFilePath.toFile().exists()) {
            ClusterDynamicResources clusterDynamicResources = objectMapper.readValue(dynamicResourcesFilePath.toFile(), ClusterDynamicResources.class);
            DynamicResources componentDynamicResources = clusterDynamicResources.getDynamicResourcesOfComponent(getName());

            try {
                if (componentDynamicResources == null) {
                    return;
                }
                // Instances are terminated first, since they sit in the subnet and security group
                // deleted below.
                destroyInstances(console, componentDynamicResources);

                // Clears the elastigroup map once instances are handled, so a rerun does not look
                // for groups that were already deleted.
                if (GSCtlUtils.paramIsSet(componentDynamicResources.getProfileAndElastigroupIdMap())) {
                    componentDynamicResources.setProfileAndElastigroupIdMap(null);
                    GSCtlUtils.persistChanges(clusterDynamicResources, dynamicResourcesFilePath, objectMapper);
                }

                // The route table is deleted before the gateway and subnet it links.
                if (GSCtlUtils.paramIsSet(componentDynamicResources.getRouteTable())) {
                    console.beginStep("Deleting route table: " + componentDynamicResources.getRouteTable(), "");
                    AwsUtils.deleteRouteTable(componentDynamicResources.getRouteTable());
                    componentDynamicResources.setRouteTable(null);
                    GSCtlUtils.persistChanges(clusterDynamicResources, dynamicResourcesFilePath, objectMapper);
                }

                if (GSCtlUtils.paramIsSet(componentDynamicResources.getGateway())) {
                    console.beginStep("Deleting gateway: " + componentDynamicResources.getGateway(), "");
                    AwsUtils.deleteGateway(componentDynamicResources.getGateway());
                    componentDynamicResources.setGateway(null);
                    GSCtlUtils.persistChanges(clusterDynamicResources, dynamicResourcesFilePath, objectMapper);
                }

                // Deleting the subnet also clears vpcSubnetId on this object and in the cluster
                // file.
                if (GSCtlUtils.paramIsSet(componentDynamicResources.getSubnet())) {
                    console.beginStep("Deleting subnet: " + componentDynamicResources.getSubnet(), "");
                    AwsUtils.deleteSubnet(componentDynamicResources.getSubnet());
                    componentDynamicResources.setSubnet(null);
                    setVpcSubnetId(null);
                    GSCtlUtils.persistChanges(clusterDynamicResources, dynamicResourcesFilePath, objectMapper);
                    GSCtlUtils.persistChanges(clusterYaml, clusterFilePath, objectMapper);
                }

                if (GSCtlUtils.paramIsSet(componentDynamicResources.getSecurityGroup())) {
                    console.beginStep("Deleting security group: " + componentDynamicResources.getSecurityGroup(), "");
                    AwsUtils.deleteSecurityGroup(componentDynamicResources.getSecurityGroup());
                    componentDynamicResources.setSecurityGroup(null);
                    setSecurityGroup(null);
                    GSCtlUtils.persistChanges(clusterDynamicResources, dynamicResourcesFilePath, objectMapper);
                    GSCtlUtils.persistChanges(clusterYaml, clusterFilePath, objectMapper);
                }
                else if (getSecurityGroup() != null && !GSCtlUtils.autoCreateResource(getSecurityGroup())) {
                    AwsUtils.deleteCustomAddedInboundRules(getSecurityGroup());

                }

                // The VPC goes after everything created inside it.
                if (GSCtlUtils.paramIsSet(componentDynamicResources.getVpc())) {
                    console.beginStep("Deleting VPC: " + componentDynamicResources.getVpc(), "");
                    deleteVPC(componentDynamicResources);
                    componentDynamicResources.setVpc(null);
                    setVpcId(null);
                    GSCtlUtils.persistChanges(clusterDynamicResources, dynamicResourcesFilePath, objectMapper);
                    GSCtlUtils.persistChanges(clusterYaml, clusterFilePath, objectMapper);
                }

                // The AMI is not deleted from AWS. Only the record and the component's amiId are
                // cleared.
                if (GSCtlUtils.paramIsSet(componentDynamicResources.getAmi())) {
                    componentDynamicResources.setAmi(null);
                    setAmiId(null);
                    GSCtlUtils.persistChanges(clusterDynamicResources, dynamicResourcesFilePath, objectMapper);
                    GSCtlUtils.persistChanges(clusterYaml, clusterFilePath, objectMapper);
                }

                // Deletes the AWS key pair and the local pem file at the stored path. A failed
                // file delete is only reported, and the record and keyName are still cleared.
                if (componentDynamicResources.getKeyPair() != null) {
                    console.beginStep("Deleting key pair: " + componentDynamicResources.getKeyPair().getKeyName(), "");
                    ClusterKeyPair keyPair = componentDynamicResources.getKeyPair();
                    AwsUtils.deleteKeyPair(keyPair.getKeyName());
                    if (!new File(keyPair.getKeyPath()).delete()) {
                        console.error("Couldn't delete key from path: " + keyPair.getKeyPath());
                    }
                    this.setKeyName(null);
                    componentDynamicResources.setKeyPair(null);
                    GSCtlUtils.persistChanges(clusterDynamicResources, dynamicResourcesFilePath, objectMapper);
                    GSCtlUtils.persistChanges(clusterYaml, clusterFilePath, objectMapper);
                }

                // The ARN passed is the component's field, not the recorded one. The call also
                // receives the dynamic-resources objects and path, while this method clears only
                // the field here and writes the cluster file.
                if (GSCtlUtils.paramIsSet(componentDynamicResources.getIamInstanceProfileArn())) {
                    console.beginStep("Deleting InstanceProfile: " + componentDynamicResources.getIamInstanceProfileArn(), "");
                    AwsUtils.destroyIamInstanceProfileAndRelatedResources(console,this.getIamInstanceProfileArn(),
                            componentDynamicResources, clusterDynamicResources, dynamicResourcesFilePath);
                    this.setIamInstanceProfileArn(null);
                    GSCtlUtils.persistChanges(clusterYaml, clusterFilePath, objectMapper);
                }
                // Any role and policy still recorded after the instance-profile step are removed
                // separately, the role first with the policy ARN passed along, then the policy
                // itself.
                if (GSCtlUtils.paramIsSet(componentDynamicResources.getRoleName())) {
                    console.beginStep("Deleting role: " + componentDynamicResources.getRoleName(), "");
                    AwsUtils.destroyRole(console, componentDynamicResources.getRoleName(), componentDynamicResources.getPolicyArn());
                    componentDynamicResources.setRoleName(null);
                    GSCtlUtils.persistChanges(clusterDynamicResources, dynamicResourcesFilePath, objectMapper);
                }
                if (GSCtlUtils.paramIsSet(componentDynamicResources.getPolicyArn())) {
                    console.beginStep("Deleting policy: " + componentDynamicResources.getPolicyArn(), "");
                    AwsUtils.destroyPolicy(console, componentDynamicResources.getPolicyArn());
                    componentDynamicResources.setPolicyArn(null);
                    GSCtlUtils.persistChanges(clusterDynamicResources, dynamicResourcesFilePath, objectMapper);
                }


            }
            catch (GSCtlException e) {
                GSCtlUtils.persistChanges(clusterYaml, clusterFilePath, objectMapper);
                GSCtlUtils.persistChanges(clusterDynamicResources, dynamicResourcesFilePath, objectMapper);
                throw  e;
            }
            catch (Exception e) {
                GSCtlUtils.persistChanges(clusterYaml, clusterFilePath, objectMapper);
                GSCtlUtils.persistChanges(clusterDynamicResources, dynamicResourcesFilePath, objectMapper);

                throw new GSCtlException("Failed while taking cluster down", e);
            }

        }
        else {
            throw new GSCtlException("Couldn't find cluster dynamic resources file");
        }
    }

    /**
     * Chooses the termination path by the useSpot flag.
     */
    private void destroyInstances(Console console, DynamicResources componentDynamicResources) throws GSCtlException {
        if (useSpotinst()) {
            terminateSpotInstances(console, componentDynamicResources);
        }
        else {
            terminateAwsInstances(console);
        }

    }

    /**
     * The running instance IDs are gathered before any elastigroup is deleted. This method
     * terminates none of them itself: it deletes each recorded group and then waits on those IDs.
     * When no groups are recorded, nothing happens, and the first failing group deletion stops the
     * remaining ones.
     */
    private void terminateSpotInstances(Console console, DynamicResources componentDynamicResources) throws GSCtlException {
        List<String> awsInstanceIdsToTerminate = AwsUtils.getRunningInstancesByComponentName(getVpcId(), getName());
        final Map<String, String> elastigroupIds = componentDynamicResources.getProfileAndElastigroupIdMap();
        if (GSCtlUtils.paramIsSet(elastigroupIds)) {
            for (String elastigroupId : elastigroupIds.values()) {
                try {
                    console.setSubTask("Destroying elastigroup: " + elastigroupId);
                    SpotinstUtils.deleteElastigroup(elastigroupId);
                }
                catch (SpotinstProvisionException e) {
                    console.error("Failed to Destroy elastigroup: " + elastigroupId);
                    throw new GSCtlException(e);
                }
            }

            console.setSubTask("terminating " + awsInstanceIdsToTerminate.size() + " instances");

            AwsUtils.waitUntilInstancesTermination(awsInstanceIdsToTerminate);
        }
    }

    /**
     * Finds running instances by VPC and component name, terminates them and waits until they are
     * gone. No AWS terminate or wait call is made when none are found.
     */
    private void terminateAwsInstances(Console console) {
        List<String> awsInstanceIdsToTerminate = AwsUtils.getRunningInstancesByComponentName(getVpcId(), getName());

        if (!awsInstanceIdsToTerminate.isEmpty()) {

            console.setSubTask("terminating " + awsInstanceIdsToTerminate.size() + " instances");

            AwsUtils.terminateInstances(awsInstanceIdsToTerminate);
            AwsUtils.waitUntilInstancesTermination(awsInstanceIdsToTerminate);

        }
    }

    /**
     * Adds count machines to one worker profile. Profile names match case-insensitively against
     * worker profiles only, an unset name picks the first worker profile, and an unknown name
     * throws before anything is created. The new instances are appended to the hosts file's
     * workers, and both files are written.
     */
    @Override
    public List<GSInstance> addNode(Console console, List<String> ips, String machineProfileName, int count) throws IOException, GSCtlException {

        AWSMachineProfile awsMachineProfile = null;
        ClusterYaml clusterYaml = GsctlDataHelper.getClusterYaml();
        Hosts hosts = GsctlDataHelper.getHosts();
        clusterYaml.removeClusterComponent(getName());
        clusterYaml.addClusterComponent(this);
        if (!GSCtlUtils.paramIsNotSet(machineProfileName)) {
            for (AWSMachineProfile profile : getWorkers().getProfiles()) {
                if (profile.getName().equalsIgnoreCase(machineProfileName)) {
                    awsMachineProfile = profile;
                    break;
                }
            }
        }
        else {
            awsMachineProfile = getWorkers().getProfiles().get(0);
        }
        if (awsMachineProfile == null) {
            throw new GSCtlException("Could not find " + machineProfileName + " machine profile");
        }
        // The profile count is raised before provisioning. For example, 2 plus 3 gives 5. If
        // provisioning throws, neither file is written, so the stored count stays at 2.
        awsMachineProfile.setCount(awsMachineProfile.getCount() + count);
        console.beginStep("Creating AWS machines", "");
        List<GSInstance> instances;
        try {
            String iamInstanceProfileArn = GSCtlUtils.autoGeneratedParamIsSet(getIamInstanceProfileArn()) ? getIamInstanceProfileArn(): null;
            instances = provisionNewInstances(count, awsMachineProfile, iamInstanceProfileArn);
        }
        catch (AwsProvisionException | SpotinstProvisionException e) {
            throw new GSCtlException(e);
        }

        hosts.getWorkers().addAll(instances);
        GsctlDataHelper.updateClusterYaml(clusterYaml);
        GsctlDataHelper.updateHosts(hosts);
        return instances;
    }

    /**
     * With spot, instances are added to the elastigroup recorded under the profile's name. The
     * third argument is the count before the increase, for example 5 - 3 = 2. Without spot,
     * instances are created directly and then tagged with the worker group, profile and component
     * name.
     */
    private List<GSInstance> provisionNewInstances(int count, AWSMachineProfile awsMachineProfile, String iamInstanceProfileArn) throws AwsProvisionException, IOException, SpotinstProvisionException, GSCtlException {
        if (useSpotinst()) {
            ClusterDynamicResources clusterDynamicResources = GsctlDataHelper.getClusterDynamicResources();
            DynamicResources dynamicResources = clusterDynamicResources.getDynamicResourcesOfComponent(getName());
            List<String> addedInstanceIds = SpotinstUtils.addInstances(dynamicResources.getElastigroupId(awsMachineProfile.getName()), count, awsMachineProfile.getCount() - count);
            return getCreatedSpotInstances(awsMachineProfile, addedInstanceIds);

        }
        List<GSInstance> createdInstances = AwsUtils.createInstances(this, count, awsMachineProfile, iamInstanceProfileArn);
        AwsUtils.tagInstances(createdInstances, getWorkers(), awsMachineProfile, getName());

        return createdInstances;
    }

    /**
     * Terminates the given instances by ID without waiting and without touching any file. A null
     * or empty list does nothing.
     */
    @Override
    public void undoAddNode(Console console, List<GSInstance> createdInstances) {
        if (createdInstances != null && !createdInstances.isEmpty()) {
            AwsUtils.terminateInstances(createdInstances.stream().map(GSInstance::getId).collect(Collectors.toList()));
        }
    }

    /**
     * Picks worker instances to remove by public IP, by private IP and by profile tag. It refuses
     * masters, drains each picked worker, terminates them all, drops them from the hosts file and
     * lowers the profile counts. It returns the hosts-file entries removed, or an empty list when
     * nothing was picked.
     */
    @Override
    public List<GSInstance> removeNode(Console console, List<String> privateIps, List<String> publicIps,
                                       String machineProfileName, int count) throws GSCtlException, IOException {

        // The scratch fields are reset here because resolveInstancesToRemove and the code below
        // share them across one call.
        profilesToRemoveFrom = new HashMap<>();
        awsInstancesIdsToRemove = new ArrayList<>();
        awsNotFound = new ArrayList<>();
        ClusterYaml clusterYaml = GsctlDataHelper.getClusterYaml();
        Hosts hosts = GsctlDataHelper.getHosts();
        clusterYaml.removeClusterComponent(getName());
        clusterYaml.addClusterComponent(this);

        // Public IPs are resolved before private ones. Each IP that matches an instance adds its
        // ID and adds 1 to the tally of its profile.
        if (GSCtlUtils.paramIsSet(publicIps)) {
            resolveInstancesToRemove(publicIps, true);
        }

        if (GSCtlUtils.paramIsSet(privateIps)) {
            resolveInstancesToRemove(privateIps, false);
        }

        // resolve the machine profile aspect of the request
        String profileName = null;
        // An explicit profile name takes precedence. The first worker profile is used only when no
        // IPs were given at all, so IPs that all failed to resolve lead to no profile-based
        // removal.
        if (GSCtlUtils.paramIsSet(machineProfileName)) {
            //mp given by user
            profileName = machineProfileName;
        }
        else if (awsInstancesIdsToRemove.size() == 0 && !GSCtlUtils.paramIsSet(privateIps) && !GSCtlUtils.paramIsSet(publicIps)) {
            //mp not given by user while ips are also not given
            //in this case fall back to the first worker profile
            profileName = getWorkers().getProfiles().get(0).getName();
        }

        if (profileName != null) {
            //now get a list of aws machines tagged with the given mp name
            String workerGroupName = getWorkers().getLabel();
            // Looks up running instances in the worker group whose "machine.profile.name" tag
            // equals the profile. For example, asking for 3 with 2 found warns, takes both and
            // adds 2 to the tally. With 5 found, the first 3 in returned order are taken.
            List<String> instancesByTag = AwsUtils.getRunningWorkerInstancesByTag(workerGroupName, "machine.profile.name", profileName);
            if (instancesByTag != null) {
                if (instancesByTag.size() < count) {
                    System.out.println(" [WARNING] could not find " + count + " instances with profile [" + profileName + "], found " + instancesByTag.size() + " instances");
                    //sum it down
                    awsInstancesIdsToRemove.addAll(instancesByTag);
                    //update map
                    updateProfileMap(profilesToRemoveFrom, profileName, instancesByTag.size());
                }
                else {
                    awsInstancesIdsToRemove.addAll(instancesByTag.subList(0, count));
                    updateProfileMap(profilesToRemoveFrom, profileName, count);
                }
            }
            else {
                System.out.println(" [WARNING] could not find any instances with profile [" + profileName + "]");
            }

        }

        List<GSInstance> toRemoveFromHostsFile = new ArrayList<>();
        // When no IDs were picked, no instance is touched and no file is written.
        if (awsInstancesIdsToRemove.size() > 0) {
            //make sure that the ids picked up don't belong to master instances
            List<String> awsMastersInstances = hosts.getMasters().stream().map(GSInstance::getId)
                    .filter(awsInstancesIdsToRemove::contains).collect(Collectors.toList());
            if (awsMastersInstances.size() > 0) {
                throw new GSCtlException("Can not remove master instances [" + awsMastersInstances + "]");
            }

            //drain all
            String nomadServerIP = hosts.getMasters().get(0).getPublicIp();
            List<String> volumesIdsList = getVolumesList().stream().map(Volume::getId).collect(Collectors.toList());
            Stream<GSInstance> workersStream = hosts.getWorkers().stream().filter(instance -> awsInstancesIdsToRemove.contains(instance.getId()));
            // The token is captured on the calling thread because the parallel workers below run
            // on other threads and each must set it before calling out.
            String token = TokenHolder.getToken();
            // For each picked worker, the code finds its node, starts the drain, detaches volumes
            // and polls the running-task count until it is zero. The tracker is told whether the
            // count changed, for example counts 4, 4, 2, 0 give changed, unchanged, changed,
            // changed. A failure only prints a warning, so termination still proceeds.
            workersStream.parallel().forEach(gsInstance -> {
                TokenHolder.setToken(token);
                try {
                    String nodeId = NomadUtils.getNodeId(nomadServerIP, gsInstance.getPrivateIp());
                    NomadUtils.drainNode(nomadServerIP, nodeId);
                    AwsUtils.detachVolumeFromNode(gsInstance.getId(), volumesIdsList);
                    ProgressTracker tracker = new ProgressTracker(60_000L, 1_000L,
                            "timed out while trying to drain instance " + gsInstance.getId());
                    boolean finished = false;
                    int runningTasks = 0;
                    while (!finished) {
                        int tasksCount = NomadUtils.getRunningTasksCount(nomadServerIP, nodeId);
                        boolean progressed = runningTasks != tasksCount;
                        runningTasks = tasksCount;
                        finished = tasksCount == 0;
                        tracker.onIteration(progressed);
                    }
                }
                catch (Exception e) {
                    System.out.println(" [WARNING] failed while trying to drain instance " + gsInstance.getId() + ", cause: " + e.getMessage());
                }
                finally {
                    TokenHolder.release();
                }
            });
            // The calling thread can run part of a parallel forEach itself, and the release in
            // finally would then leave it without the token, so the token is set again here.
            TokenHolder.setToken(token);
            //terminate instances
            AwsUtils.terminateInstances(awsInstancesIdsToRemove);
            // Only hosts-file workers with picked IDs are returned and removed. A picked instance
            // missing from the hosts file is terminated but not returned.
            for (GSInstance worker : hosts.getWorkers()) {
                if (awsInstancesIdsToRemove.contains(worker.getId())) {
                    toRemoveFromHostsFile.add(worker);
                }
            }
            //update cluster object
            List<AWSMachineProfile> awsProfileList = getWorkers().getProfiles();
            // Lowers each worker profile's count by its tally. A tallied name that is not a worker
            // profile changes nothing.
            for (AWSMachineProfile profile : awsProfileList) {
                if (profilesToRemoveFrom.get(profile.getName()) != null) {
                    profile.setCount(profile.getCount() - profilesToRemoveFrom.get(profile.getName()));
                }
            }
            hosts.getWorkers().removeAll(toRemoveFromHostsFile);
            GsctlDataHelper.updateHosts(hosts);
            GsctlDataHelper.updateClusterYaml(clusterYaml);
        }

        return toRemoveFromHostsFile;
    }

    /**
     * Sums the counts of all master profiles. For example, profiles with counts 1 and 2 give 3,
     * and an empty list gives 0.
     */
    @Override
    public int getMastersCount() {
        return this.getMasters().getProfiles().stream().mapToInt(AWSMachineProfile::getCount).sum();
    }

    @Override
    public int getWorkersCount() {
        return this.getWorkers().getProfiles().stream().mapToInt(AWSMachineProfile::getCount).sum();
    }

    /**
     * Lists worker profile names first and then master names, keeping duplicates.
     */
    @Override
    public List<String> getProfileNames() {

        List<String> result = new ArrayList<>();
        List<String> workersName = getWorkers().getProfiles().stream().map(MachineProfile::getName).collect(Collectors.toList());
        List<String> mastersName = getMasters().getProfiles().stream().map(MachineProfile::getName).collect(Collectors.toList());
        result.addAll(workersName);
        result.addAll(mastersName);

        return result;
    }

    @Override
    public void addInboundRules(List<String> publicIps) {
        // Adds inbound rules for the given IPs to the component's configured security group.
        AwsUtils.addSecurityGroupInboundRules(getSecurityGroup(), publicIps);
    }

    @Override
    public void removeInboundRules(List<String> privateIps) {
        // Removes the inbound rules for the given IPs from the component's configured security
        // group.
        AwsUtils.removeSecurityGroupInboundRules(getSecurityGroup(), privateIps);
    }

    /**
     * For each resource recorded in the component's dynamic-resources entry, the matching field is
     * replaced by "<auto-generate>" before the component is added to the backup. backupComponent
     * is this same object, so this component's fields change too. The user name is reset only
     * together with the AMI, matching setupResources, which sets ec2-user only for an auto-created
     * AMI.
     */
    @Override
    public void prepareBackup(ClusterYaml clusterYaml, ClusterYaml clusterYamlBackup, ClusterDynamicResources clusterDynamicResources) {
        AWS backupComponent = this;
        DynamicResources dynamicResources = clusterDynamicResources.getDynamicResourcesOfComponent(getName());
        if (dynamicResources.getVpc() != null) {
            backupComponent.setVpcId("<auto-generate>");
        }
        if (dynamicResources.getSubnet() != null) {
            backupComponent.setVpcSubnetId("<auto-generate>");
        }
        if (dynamicResources.getSecurityGroup() != null) {
            backupComponent.setSecurityGroup("<auto-generate>");
        }
        if (dynamicResources.getAmi() != null) {
            backupComponent.setAmiId("<auto-generate>");
            backupComponent.setUserName("<auto-generate>");
        }
        if (dynamicResources.getKeyPair() != null && dynamicResources.getKeyPair().getKeyName() != null) {
            backupComponent.setKeyName("<auto-generate>");
        }
        if (dynamicResources.getIamInstanceProfileArn() != null) {
            backupComponent.setIamInstanceProfileArn("<auto-generate>");
        }
        clusterYamlBackup.addClusterComponent(backupComponent);
    }

    /**
     * Builds two plugin jobs per EBS volume, keyed by their job descriptions. Without volumes it
     * returns an immutable empty map.
     */
    @Override
    public Map<JobDescription, String> constructVolumesJobsConfigMap() {
        Map<JobDescription, String> pluginJobs = new HashMap<>();
        if (this.getVolumes() != null) {
            for (EBS ebs : this.getVolumes().getEbs()) {
                pluginJobs.putAll(getEbsPluginsJsonsAsString(ebs));
            }
            return pluginJobs;
        }
        return Collections.emptyMap();
    }

    /**
     * Maps each EBS volume name to its rendered HCL. A repeated name keeps only the last volume's
     * HCL, and without volumes an immutable empty map is returned.
     */
    @Override
    public Map<String, String> constructVolumeHCLs() {
        Map<String, String> volumeHCLs = new HashMap<>();
        if (this.getVolumes() != null) {
            for (EBS ebs : this.getVolumes().getEbs()) {
                volumeHCLs.put(ebs.getName(), getEbsHCLAsString(ebs));
            }
            return volumeHCLs;
        }
        return Collections.emptyMap();
    }

    /**
     * Loads the template group from the classpath on each call and renders ebsVolumeHCL with the
     * volume's ID and name.
     */
    private String getEbsHCLAsString(EBS ebs) {
        STGroup group = new STGroupFile("com/mileren/cli/model/plugin-volumes.stg");
        ST volumeHCL = group.getInstanceOf("ebsVolumeHCL");
        volumeHCL.add("ebsId", ebs.getId());
        volumeHCL.add("volumeName", ebs.getName());
        return volumeHCL.render();
    }

    /**
     * Renders a SYSTEM job from ebsNodes, targeted at this component's name, and a SERVICE job
     * from ebsController, both with count 1. For a volume named "data", the job IDs are
     * "data-ebs-nodes" and "data-ebs-controller".
     */
    private Map<JobDescription, String> getEbsPluginsJsonsAsString(EBS ebs) {

        STGroup group = new STGroupFile("com/mileren/cli/model/plugin-volumes.stg");
        Map<JobDescription, String> pluginJobs = new HashMap<>(2);

        ST nodesJob = group.getInstanceOf("ebsNodes");
        nodesJob.add("targetComponentsRegex", this.getName());
        nodesJob.add("volumeName", ebs.getName());
        String nodesJobId = ebs.getName() + "-ebs-nodes";
        nodesJob.add("jobId", nodesJobId);
        pluginJobs.put(new JobDescription(nodesJobId, "plugin", JobDescription.Type.SYSTEM,
                false, 1), nodesJob.render());


        ST controllerJob = group.getInstanceOf("ebsController");
        controllerJob.add("volumeName", ebs.getName());
        String controllerJobId = ebs.getName() + "-ebs-controller";
        controllerJob.add("jobId", controllerJobId);
        pluginJobs.put(new JobDescription(controllerJobId, "plugin", JobDescription.Type.SERVICE,
                false, 1), controllerJob.render());

        return pluginJobs;
    }


    /**
     * Each IP is looked up as public or private according to the flag. A found instance must have
     * tags, otherwise the method throws, with IDs from earlier IPs already added. Its
     * "machine.profile.name" tag receives 1 in the tally, and unmatched IPs are reported together
     * after the loop.
     */
    private void resolveInstancesToRemove(List<String> Ips, boolean publicIp) throws GSCtlException {

        for (String ip : Ips) {
            String instanceId = AwsUtils.getInstanceId(ip, publicIp);
            if (instanceId != null) {
                awsInstancesIdsToRemove.add(instanceId);
                Map<String, String> tags = AwsUtils.getInstanceTags(instanceId);
                if (tags == null) {
                    throw new GSCtlException("No tags for instance " + instanceId);
                }
                String profileName = tags.get("machine.profile.name");
                updateProfileMap(profilesToRemoveFrom, profileName, 1);

            }
            else {
                awsNotFound.add(ip);
            }
        }
        if (!awsNotFound.isEmpty()) {
            System.out.println(" [WARNING] could not find instances based on these ips [" + String.join(",", awsNotFound) + "]");
            awsNotFound.clear();
        }
    }

    /**
     * Adds count to the profile's running total, starting it when absent. For example, two IPs of
     * profile "a" and then 3 by tag give {a: 5}.
     */
    private void updateProfileMap(Map<String, Integer> profilesToRemoveFrom, String profileName, int count) {
        if (profilesToRemoveFrom.containsKey(profileName)) {
            profilesToRemoveFrom.put(profileName, profilesToRemoveFrom.get(profileName) + count);
        }
        else {
            profilesToRemoveFrom.put(profileName, count);
        }

    }

    /**
     * On a failed delete, the code collects the VPC's instance IDs. It rethrows when there are
     * none and the error is not InvalidVpcID.NotFound. Otherwise it terminates them and deletes
     * again, and on that retry a NotFound error counts as already deleted.
     */
    private void deleteVPC(DynamicResources dynamicResources) {
        try {
            AwsUtils.deleteVpc(dynamicResources.getVpc());
        }
        catch (Ec2Exception e) {
            List<String> ids = AwsUtils.getVpcInstanceIds(dynamicResources.getVpc());
            if (ids.isEmpty() && !"InvalidVpcID.NotFound".equals(e.awsErrorDetails().errorCode())) {
                throw e;
            }
            AwsUtils.terminateInstances(ids);
            //termination is not awaited before retrying the vpc deletion
            try {
                AwsUtils.deleteVpc(dynamicResources.getVpc());
            } catch (Ec2Exception err) {
                if (!"InvalidVpcID.NotFound".equals(err.awsErrorDetails().errorCode())) {
                    throw err;
                }
                // else we ignore
            }
        }
    }

    /**
     * Routes provisioning of one machine group to elastigroups or to direct EC2 creation by the
     * useSpot flag.
     */
    private List<GSInstance> provisionMachines(AWSMachineGroup awsMachineGroup, String iamInstanceProfileArn) throws AwsProvisionException, SpotinstProvisionException, GSCtlException {
        if (useSpotinst()) {
            return provisionElastigroup(awsMachineGroup, iamInstanceProfileArn);
        }

        return provisionAwsMachines(awsMachineGroup,  iamInstanceProfileArn);
    }

    /**
     * For each profile, the code creates an elastigroup sized to the profile count with the
     * group's tags and records its ID under the profile name. It persists the record before
     * waiting for instances, so destroy can find the group even if waiting fails. An IOException
     * from reading the files is rethrown as SpotinstProvisionException.
     */
    private List<GSInstance> provisionElastigroup(AWSMachineGroup awsMachineGroup, String iamInstanceProfileArn) throws SpotinstProvisionException, GSCtlException {
        try {
            Path clusterFilePath = GSCtlUtils.getClusterFile();
            final ObjectMapper objectMapper = GSCTLObjectMapper.getMapper();
            final ClusterYaml clusterYaml = objectMapper.readValue(clusterFilePath.toFile(), ClusterYaml.class);

            final Path ClusterDynamicResourcesPath = GSCtlUtils.getDynamicResourcesFilePath();
            final ClusterDynamicResources clusterDynamicResources = objectMapper.readValue(ClusterDynamicResourcesPath.toFile(), ClusterDynamicResources.class);
            final DynamicResources dynamicResources = clusterDynamicResources.getDynamicResourcesOfComponent(this.getName());

            final List<GSInstance> instances = new ArrayList<>();
            for (AWSMachineProfile profile : awsMachineGroup.getProfiles()) {
                final List<Tag> tags = AwsUtils.getTagsForMachineGroup(awsMachineGroup, profile, this.getName());
                final String elastigroupId = SpotinstUtils.createAWSElastigroup(this, profile.getCount(), profile, clusterYaml.getClusterName(), iamInstanceProfileArn, tags);
                dynamicResources.addElastigroupId(profile.getName(), elastigroupId);
                GSCtlUtils.persistChanges(clusterDynamicResources, ClusterDynamicResourcesPath, objectMapper);

                final List<GSInstance> createdInstances = getCreatedSpotInstances(elastigroupId, profile, profile.getCount());
                instances.addAll(createdInstances);
            }

            return instances;
        }
        catch (SpotinstProvisionException e) {
            throw e;
        }
        catch (IOException e) {
            throw  new SpotinstProvisionException(e);
        }

    }

    /**
     * Restores the interrupt flag instead of propagating the exception, so later blocking calls on
     * this thread still see the interruption, and the caller continues.
     */
    private void sleep(int millis) {
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Polls the group's active instances, with no pause between calls, until their number equals
     * expectedCount exactly, then resolves those IDs to instances.
     */
    private List<GSInstance> getCreatedSpotInstances(String elastigroupId, AWSMachineProfile profile, int expectedCount) {
        List<String> activeInstancesIds;
        do {
            activeInstancesIds = SpotinstUtils.getActiveInstances(elastigroupId);
        } while (activeInstancesIds.size() != expectedCount);

        return getCreatedSpotInstances(profile, activeInstancesIds);
    }

    /**
     * Retries once per second until every ID yields an instance and each of them has a public IP,
     * then returns them.
     */
    private List<GSInstance> getCreatedSpotInstances(AWSMachineProfile profile, List<String> instanceIds) {
        while (true) {
            List<GSInstance> instantiatedInstances = SpotinstUtils.getGsInstancesUsingIds(this, profile, instanceIds);
            if (instantiatedInstances.size() == instanceIds.size() && instantiatedInstances.stream().allMatch(gsInstance -> gsInstance.getPublicIp() != null)) {
                return instantiatedInstances;
            }
            sleep(1000);
        }
    }

    /**
     * Profiles are handled in list order. Each batch is tagged right after it is created, with the
     * group, profile and component name.
     */
    private List<GSInstance> provisionAwsMachines(AWSMachineGroup awsMachineGroup, String iamInstanceProfileArn) throws AwsProvisionException {
        List<GSInstance> instances = new ArrayList<>();
        for (AWSMachineProfile profile : awsMachineGroup.getProfiles()) {
            List<GSInstance> createdInstances = AwsUtils.createInstances(this, profile.getCount(), profile, iamInstanceProfileArn);
            instances.addAll(createdInstances);
            AwsUtils.tagInstances(createdInstances, awsMachineGroup, profile, this.getName());
        }
        return instances;
    }

    /**
     * Adds up profile counts starting from 0, so an empty list gives 0. For example, counts 2 and
     * 1 give 3.
     */
    private int getMachinesCount(List<AWSMachineProfile> profiles) {
        return profiles.stream().map(AWSMachineProfile::getCount).reduce(0, Integer::sum);
    }
}
