/*
 * Provisions AWS capacity through Spotinst Elastigroups. Credentials are read from
 * ~/.spotinst/credentials when the class loads, and they back one shared elastigroup client.
 * createAWSElastigroup turns the AWS settings and tags into SDK placement, IAM role and tag
 * objects. createElastigroup then creates a zero-capacity group with retries and pins its size to
 * the requested count through a raw REST PUT; if that PUT fails, the group is deleted.
 * addInstances grows a group through scaleUp and polls until every new spot request has an active
 * instance. The update and delete request bodies are rendered from a StringTemplate group file on
 * the classpath.
 */
package com.mileren.cli.utils.spotinst;

import com.mileren.cli.model.AWS;
import com.mileren.cli.model.AWSMachineProfile;
import com.mileren.cli.model.GSInstance;
import com.mileren.cli.model.SpotinstCredentials;
import com.mileren.cli.model.SpotinstProvisionException;
import com.mileren.cli.model.Tag;
import com.mileren.cli.utils.aws.AwsUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.spotinst.sdkjava.SpotinstClient;
import com.spotinst.sdkjava.client.response.BaseSpotinstService;
import com.spotinst.sdkjava.client.rest.RestClient;
import com.spotinst.sdkjava.client.rest.RestResponse;
import com.spotinst.sdkjava.client.rest.SpotinstHttpConfig;
import com.spotinst.sdkjava.client.rest.SpotinstHttpContext;
import com.spotinst.sdkjava.enums.ElastigroupOrientationEnum;
import com.spotinst.sdkjava.exception.SpotinstHttpException;
import com.spotinst.sdkjava.model.Elastigroup;
import com.spotinst.sdkjava.model.ElastigroupActiveInstance;
import com.spotinst.sdkjava.model.ElastigroupCapacityConfiguration;
import com.spotinst.sdkjava.model.ElastigroupComputeConfiguration;
import com.spotinst.sdkjava.model.ElastigroupCreationRequest;
import com.spotinst.sdkjava.model.ElastigroupGetActiveInstancesRequest;
import com.spotinst.sdkjava.model.ElastigroupInstanceTypes;
import com.spotinst.sdkjava.model.ElastigroupLaunchSpecification;
import com.spotinst.sdkjava.model.ElastigroupNewSpotRequest;
import com.spotinst.sdkjava.model.ElastigroupScalingRequest;
import com.spotinst.sdkjava.model.ElastigroupScalingResponse;
import com.spotinst.sdkjava.model.ElastigroupStrategyConfiguration;
import com.spotinst.sdkjava.model.IamRole;
import com.spotinst.sdkjava.model.NetworkInterface;
import com.spotinst.sdkjava.model.Placement;
import com.spotinst.sdkjava.model.SpotinstElastigroupClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.stringtemplate.v4.ST;
import org.stringtemplate.v4.STGroup;
import org.stringtemplate.v4.STGroupFile;

import software.amazon.awssdk.services.ec2.model.Instance;

public class SpotinstUtils {
    private static final Logger logger = LoggerFactory.getLogger(SpotinstUtils.class);
    /**
     * Initialized when the class loads. If the credentials file is missing or incomplete, the
     * IllegalArgumentException surfaces as a class initialization error, and no method of this
     * class can be used.
     */
    private static final SpotinstCredentials credentials = getCredentials();
    private static final SpotinstElastigroupClient elastigroupClient = SpotinstClient.getElastigroupClient(credentials.getAuthToken(), credentials.getAccountId());


    /**
     * Expects the file to hold a JSON object with string fields "token" and "account". A missing
     * field raises IllegalArgumentException that names the field and the file.
     */
    public static SpotinstCredentials getCredentials() {
        File credentialsFile = getCredentialsFile(Paths.get(System.getProperty("user.home"), ".spotinst"));
        if (!credentialsFile.exists()) {
            logger.error("Couldn't find the 'credentials' file which should be located at " + credentialsFile.getAbsolutePath());
            throw new IllegalArgumentException("Couldn't find the 'credentials' file which should be located at " + credentialsFile.getAbsolutePath());
        }

        // The reader is closed by try-with-resources. The FileNotFoundException branch covers the
        // file disappearing between the exists check and the open.
        try (FileReader fileReader = new FileReader(credentialsFile)) {
            JsonObject jsonObject = new JsonParser().parse(new JsonReader(fileReader)).getAsJsonObject();
            String token = jsonObject.has("token") ? jsonObject.get("token").getAsString() : null;
            String account = jsonObject.has("account") ? jsonObject.get("account").getAsString() : null;
            if(token == null) {
                logger.error("Couldn't find argument 'token' in file " + credentialsFile.getAbsolutePath());
                throw new IllegalArgumentException("Couldn't find argument 'token' in file " + credentialsFile.getAbsolutePath());
            }

            if(account == null) {
                logger.error("Couldn't find argument 'account' in file " + credentialsFile.getAbsolutePath());
                throw new IllegalArgumentException("Couldn't find argument 'account' in file " + credentialsFile.getAbsolutePath());
            }
            return new SpotinstCredentials(token, account);
        } catch (FileNotFoundException e) {
            throw new IllegalArgumentException("Couldn't find the 'credentials' file which should be located at " + credentialsFile.getAbsolutePath(), e);
        } catch (IOException e) {
            throw new IllegalArgumentException("Couldn't read the 'credentials' file located at " + credentialsFile.getAbsolutePath(), e);
        }
    }

    public static File getCredentialsFile(Path directory) {
        return directory.resolve("credentials").toFile();
    }

    public static String createAWSElastigroup(AWS aws, int count, AWSMachineProfile profile, String clusterName,
                                     String iamInstanceProfileArn, List<Tag> tags) throws SpotinstProvisionException {
        List<String>  securityGroupIds = Collections.singletonList(aws.getSecurityGroup());
        IamRole iamRole =  IamRole.Builder.get()
                .setName(iamInstanceProfileArn.replaceFirst(".*/","")).build();
        List<String> subnetIds = Collections.singletonList(aws.getVpcSubnetId());
        // There is exactly one subnet, and its availability zone is looked up through AwsUtils so
        // the placement matches the subnet.
        Placement placement = Placement.Builder.get()
                .setAvailabilityZoneName(AwsUtils.getSubnetAvailabilityZone(subnetIds.get(0)))
                .setSubnetIds(subnetIds).build();
        List<Placement> placements = Collections.singletonList(placement);
        List<com.spotinst.sdkjava.model.Tag> spotTags = new ArrayList<>();
        // Each tag's key and value are copied into an SDK tag, keeping list order.
        tags.forEach(gsctlTag -> {
            spotTags.add(com.spotinst.sdkjava.model.Tag.Builder.get().setTagKey(gsctlTag.getKey()).setTagValue(gsctlTag.getValue()).build());
        });
        return createElastigroup(
                profile.getSpotTypes(),
                placements,
                securityGroupIds,
                aws,
                profile.getName(),
                clusterName,
                count,
                iamRole,
                spotTags);
    }

    private static String createElastigroup(List<String> spotTypes,
                                     List<Placement> placements,
                                            List<String> securityGroupIds,
                                            AWS aws,
                                     String profileName,
                                     String clusterName,
                                     int count,
                                     IamRole iamRole,
                                     List<com.spotinst.sdkjava.model.Tag> tags) throws SpotinstProvisionException {
        String amiId = aws.getAmiId();
        // The first spot type also serves as the on-demand type, so spotTypes must not be empty.
        ElastigroupInstanceTypes instanceTypes = ElastigroupInstanceTypes.Builder
                .get().setOnDemandType(spotTypes.get(0)).setSpotTypes(spotTypes).build();
        // For example, cluster "demo", AWS name "east" and profile "workers" give
        // "GS_CLUSTER_demo_east_workers". The same text describes both the network interface and
        // the group.
        String description = "GS_CLUSTER_" + clusterName + "_" + aws.getName() + "_" + profileName;
        List<NetworkInterface> networkInterfaces = Collections.singletonList(
                NetworkInterface
                        .Builder.get()
                        .setAssociatePublicIpAddress(true)
                        .setDeleteOnTermination(true)
                        .setDeviceIndex(0)
                        .setDescription(description).build());
        ElastigroupLaunchSpecification.Builder launchSpecBuilder = ElastigroupLaunchSpecification.Builder.get();
        // The role is set only when given; createAWSElastigroup always passes one.
        if(iamRole != null)
            launchSpecBuilder.setIamRole(iamRole);

        ElastigroupLaunchSpecification launchSpec = launchSpecBuilder
                .setSecurityGroupIds(securityGroupIds)
                .setImageId(amiId)
                .setNetworkInterfaces(networkInterfaces)
                .setDetailedMonitoring(false)
                .setTags(tags)
                .setKeyPair(aws.getKeyName()).build();

        ElastigroupComputeConfiguration.Builder computeBuilder = ElastigroupComputeConfiguration.Builder.get();
        ElastigroupComputeConfiguration compute = computeBuilder
                .setInstanceTypes(instanceTypes)
                .setProduct("Linux/UNIX")
                .setLaunchSpecification(launchSpec)
                .setAvailabilityZones(placements)
                .build();
        ElastigroupStrategyConfiguration.Builder strategyBuilder = ElastigroupStrategyConfiguration.Builder.get();
        // Asks for 100% spot capacity with balanced orientation, no on-demand fallback and no
        // reserved instances.
        ElastigroupStrategyConfiguration strategy = strategyBuilder
                .setElastigroupOrientation(ElastigroupOrientationEnum.BALANCED)
                .setFallbackToOnDemand(false)
                .setUtilizeReservedInstances(false)
                .setSpotPercentage(100).build();
        // The group is created empty. The requested count is applied after creation by the PUT at
        // the end of this method.
        ElastigroupCapacityConfiguration capacity = ElastigroupCapacityConfiguration.Builder.get()
                .setMinimum(0)
                .setMaximum(0)
                .setTarget(0).build();
        Elastigroup elastigroup = Elastigroup.Builder.get()
                .setName(profileName)
                .setDescription(description)
                .setStrategy(strategy)
                .setCapacity(capacity)
                .setCompute(compute).build();

        ElastigroupCreationRequest creationRequest = ElastigroupCreationRequest.Builder
                .get()
                .setElastigroup(elastigroup).build();
        logger.info("creationRequest Json: \n" + creationRequest.toJson());
        Exception exception = null;
        Elastigroup createdElastigroup = null;
        // Retry only while Spotinst reports it can't create instances yet
        for (int retries = 60; retries > 0; retries--) {
            try {
                createdElastigroup = elastigroupClient.createElastigroup(creationRequest);
                break;
            }catch (SpotinstHttpException e) {
                exception = e;
                if(e.getMessage().contains("Can't create instances") ) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException interruptedException) {
                        Thread.currentThread().interrupt();
                    }
                } else {
                    throw e;
                }
            }
        }
        // Reached with a null group only after all 60 attempts hit the "Can't create instances"
        // case; the last such exception is wrapped.
        if(createdElastigroup == null) {
            throw new SpotinstProvisionException(exception);
        }
        logger.info("Elastigroup successfully created: " + createdElastigroup.getId());
        try {
            // Sets target, minimum and maximum all to count and persists private IPs. If this
            // fails, the new group is deleted before the update error is rethrown; a failed delete
            // throws its own exception instead.
            updateGroupWithMissingApiFeatures(createdElastigroup.getId(), true, count, count, count);
        } catch (SpotinstProvisionException e) {
            deleteElastigroup(createdElastigroup.getId());
            throw e;
        }
        return createdElastigroup.getId();
    }

    /**
     * Returns the AWS instance ids of the group's currently active instances.
     */
    public static List<String> getActiveInstances(String elastigroupId) {
        return elastigroupClient.getActiveInstances(ElastigroupGetActiveInstancesRequest.Builder.get()
                .setElastigroupId(elastigroupId).build())
                .stream()
                .map(ElastigroupActiveInstance::getInstanceId).collect(Collectors.toList());
    }

    /**
     * Returns an empty list without calling AWS when the id list is null or empty. Otherwise it
     * builds one GSInstance per instance that AWS returns, with its id, private IP and public IP.
     */
    public static List<GSInstance> getGsInstancesUsingIds(AWS aws, AWSMachineProfile profile, List<String> instancesIds) {
        List<GSInstance> createdInstances = new ArrayList<>();
        if (instancesIds != null && !instancesIds.isEmpty()) {
            List<Instance> instances = AwsUtils.getInstancesById(instancesIds);
            instances.forEach(instance -> {
                createdInstances.add(new GSInstance(aws.getName(), aws.getUserName(), profile.getTags(), profile.getName(), instance.instanceId(), instance.privateIpAddress(), instance.publicIpAddress()));
            });
        }
        return createdInstances;
    }

    /**
     * Logs the outcome of destroyGroup and rethrows its exception unchanged.
     */
    public static void deleteElastigroup(String elastigroupId) throws SpotinstProvisionException {
        try {
            destroyGroup(elastigroupId);
        } catch (SpotinstProvisionException e) {
            logger.info("Couldn't destroy elastigroup: " + elastigroupId);
            throw e;
        }
        logger.info("Successfully destroyed elastigroup: " + elastigroupId);
    }

    /**
     * Tracks the new instances by their spot request ids. The returned ids follow the order of the
     * active-instance listing.
     */
    public static List<String> addInstances(String elastigroupId, Integer nodesToAdd, int initialCount) throws SpotinstProvisionException {
        List<String> newSpotRequests = scaleUp(elastigroupId, nodesToAdd, initialCount)
                .stream()
                .map(ElastigroupNewSpotRequest::getSpotInstanceRequestId)
                .collect(Collectors.toList());
        // Polls once a second until every new spot request has an active instance, and returns
        // only then.
        while(true) {
            List<ElastigroupActiveInstance> addedInstances =
                    elastigroupClient.getActiveInstances(ElastigroupGetActiveInstancesRequest.Builder.get()
                            .setElastigroupId(elastigroupId).build()).stream()
                            .filter(elastigroupActiveInstance -> newSpotRequests.contains(elastigroupActiveInstance.getSpotInstanceRequestId()))
                            .collect(Collectors.toList());
            if(addedInstances.size() == newSpotRequests.size()) {
                return addedInstances.stream().map(ElastigroupActiveInstance::getInstanceId).collect(Collectors.toList());
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException interruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static List<ElastigroupNewSpotRequest> scaleUp(String elastigroupId, Integer nodesToAdd, int initialCount) throws SpotinstProvisionException {
        // Raises only the maximum first, so the adjustment fits inside the group's limits. Then it
        // pins all three values to the new total. For example, initialCount 3 and nodesToAdd 2
        // give a PUT of 3/3/5, a scale-up by 2, and then a PUT of 5/5/5.
        updateGroupWithMissingApiFeatures(elastigroupId, true, initialCount, initialCount, nodesToAdd + initialCount);
        ElastigroupScalingRequest request = ElastigroupScalingRequest.Builder.get().setAdjustment(nodesToAdd).setElastigroupId(elastigroupId).build();
        ElastigroupScalingResponse response = elastigroupClient.scaleGroupUp(request);
        updateGroupWithMissingApiFeatures(elastigroupId, true, nodesToAdd + initialCount, nodesToAdd + initialCount, nodesToAdd + initialCount);
        return response.getNewSpotRequests();
    }

    /**
     * Sends a raw PUT to "<endpoint>/aws/ec2/group/<id>" with query parameters accountId and
     * shouldResumeStateful=true. The account id and token are read from the credentials file again
     * on each call. Any status other than 200 becomes a SpotinstProvisionException that carries
     * the status and the response body.
     */
    public static void updateGroupWithMissingApiFeatures(String elastigroupId, boolean shouldPersistPrivateIp, int target, int minimum, int maximum) throws SpotinstProvisionException {
        SpotinstHttpConfig config = SpotinstHttpContext.getInstance().getConfiguration();
        String apiEndpoint = config.getEndpoint();
        Map<String, String> queryParams = new HashMap<>(2);
        queryParams.put("accountId", getCredentials().getAccountId());
        queryParams.put("shouldResumeStateful", "true");
        Map<String, String> headers = BaseSpotinstService.buildHeaders(getCredentials().getAuthToken());
        String uri = String.format("%s/aws/ec2/group/%s", apiEndpoint, elastigroupId);
        String body = getUpdateBody(target, minimum, maximum, shouldPersistPrivateIp);
        RestResponse response = RestClient.sendPut(uri, body, headers, queryParams);
        if(response.getStatusCode() != 200) {
            throw new SpotinstProvisionException("Couldn't update elastigroup with status code: " + response.getStatusCode() + " response: " +response.getBody());
        }
    }

    /**
     * Sends a DELETE to the same group URI with only accountId as a query parameter. The body
     * comes from the destroyBody template, and any status other than 200 is an error.
     */
    private static void destroyGroup(String elastigroupId) throws SpotinstProvisionException {
        SpotinstHttpConfig config = SpotinstHttpContext.getInstance().getConfiguration();
        String apiEndpoint = config.getEndpoint();
        Map<String, String> queryParams = Collections.singletonMap("accountId", getCredentials().getAccountId());
        Map<String, String> headers = BaseSpotinstService.buildHeaders(getCredentials().getAuthToken());
        String uri = String.format("%s/aws/ec2/group/%s", apiEndpoint, elastigroupId);
        String body = getDestroyBody();
        RestResponse response = RestClient.sendDelete(uri, body, headers, queryParams);
        if(response.getStatusCode() != 200) {
            throw new SpotinstProvisionException("Couldn't destroy elastigroup with status code: " + response.getStatusCode() + " response: " + response.getBody());
        }
    }


    /**
     * Fills the "groupBody" template with the four values. The template group file is loaded again
     * on every call.
     */
    private static String getUpdateBody(int target, int minimum, int maximum, boolean shouldPersistPrivateIp) {
        STGroup group = new STGroupFile("com/mileren/cli/utils/spotinst/SpotinstHttpRequest.stg");
        ST body = group.getInstanceOf("groupBody");
        body.add("target", target);
        body.add("minimum", minimum);
        body.add("maximum", maximum);
        body.add("shouldPersistPrivateIp", shouldPersistPrivateIp);
        return body.render();
    }

    /**
     * Renders the "destroyBody" template with no arguments.
     */
    private static String getDestroyBody() {
        STGroup group = new STGroupFile("com/mileren/cli/utils/spotinst/SpotinstHttpRequest.stg");
        ST body = group.getInstanceOf("destroyBody");
        return body.render();
    }
}
