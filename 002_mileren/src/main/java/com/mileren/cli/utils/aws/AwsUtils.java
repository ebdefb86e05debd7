/*
 * Provisions and tears down a cluster's cloud resources through static calls on an EC2 client and
 * an IAM client. It handles key pairs, a VPC with one subnet, an internet gateway and route table,
 * a security group, an IAM policy, role and instance profile, and the instances themselves.
 * Network setup runs in a fixed order: createVpc, then createInternetGateway, then createSubnet
 * (which attaches the gateway to the VPC), then createRouteTable, which routes outbound traffic
 * through that gateway and turns on public IPs so createInstances can wait for each instance's
 * public address. Most created EC2 resources get a Name tag and a user tag. The IAM steps save
 * their progress to a dynamic-resources file after each create, and one static field caches the
 * chosen availability zone for the life of the process.
 */
package com.mileren.cli.utils.aws;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mileren.cli.model.AWS;
import com.mileren.cli.model.AWSMachineGroup;
import com.mileren.cli.model.AWSMachineProfile;
import com.mileren.cli.model.AWSVolumes;
import com.mileren.cli.model.AwsProvisionException;
import com.mileren.cli.model.ClusterDynamicResources;
import com.mileren.cli.model.DynamicResources;
import com.mileren.cli.model.GSCTLObjectMapper;
import com.mileren.cli.model.GSCtlException;
import com.mileren.cli.model.GSInstance;
import com.mileren.cli.model.Pair;
import com.mileren.cli.model.Tag;
import com.mileren.cli.output.Console;
import com.mileren.cli.utils.gsctl.GSCtlUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.AssociateRouteTableRequest;
import software.amazon.awssdk.services.ec2.model.AttachInternetGatewayRequest;
import software.amazon.awssdk.services.ec2.model.AttributeBooleanValue;
import software.amazon.awssdk.services.ec2.model.AuthorizeSecurityGroupIngressRequest;
import software.amazon.awssdk.services.ec2.model.BlockDeviceMapping;
import software.amazon.awssdk.services.ec2.model.CreateInternetGatewayRequest;
import software.amazon.awssdk.services.ec2.model.CreateInternetGatewayResponse;
import software.amazon.awssdk.services.ec2.model.CreateKeyPairRequest;
import software.amazon.awssdk.services.ec2.model.CreateKeyPairResponse;
import software.amazon.awssdk.services.ec2.model.CreateRouteRequest;
import software.amazon.awssdk.services.ec2.model.CreateRouteTableRequest;
import software.amazon.awssdk.services.ec2.model.CreateRouteTableResponse;
import software.amazon.awssdk.services.ec2.model.CreateSecurityGroupRequest;
import software.amazon.awssdk.services.ec2.model.CreateSecurityGroupResponse;
import software.amazon.awssdk.services.ec2.model.CreateSubnetRequest;
import software.amazon.awssdk.services.ec2.model.CreateSubnetResponse;
import software.amazon.awssdk.services.ec2.model.CreateTagsRequest;
import software.amazon.awssdk.services.ec2.model.CreateVpcRequest;
import software.amazon.awssdk.services.ec2.model.CreateVpcResponse;
import software.amazon.awssdk.services.ec2.model.DeleteInternetGatewayRequest;
import software.amazon.awssdk.services.ec2.model.DeleteKeyPairRequest;
import software.amazon.awssdk.services.ec2.model.DeleteRouteTableRequest;
import software.amazon.awssdk.services.ec2.model.DeleteSecurityGroupRequest;
import software.amazon.awssdk.services.ec2.model.DeleteSubnetRequest;
import software.amazon.awssdk.services.ec2.model.DeleteVpcRequest;
import software.amazon.awssdk.services.ec2.model.DescribeImagesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeImagesResponse;
import software.amazon.awssdk.services.ec2.model.DescribeInstanceStatusRequest;
import software.amazon.awssdk.services.ec2.model.DescribeInstanceStatusResponse;
import software.amazon.awssdk.services.ec2.model.DescribeInstanceTypeOfferingsRequest;
import software.amazon.awssdk.services.ec2.model.DescribeInstanceTypeOfferingsResponse;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesResponse;
import software.amazon.awssdk.services.ec2.model.DescribeInternetGatewaysRequest;
import software.amazon.awssdk.services.ec2.model.DescribeInternetGatewaysResponse;
import software.amazon.awssdk.services.ec2.model.DescribeKeyPairsRequest;
import software.amazon.awssdk.services.ec2.model.DescribeKeyPairsResponse;
import software.amazon.awssdk.services.ec2.model.DescribeRouteTablesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeRouteTablesResponse;
import software.amazon.awssdk.services.ec2.model.DescribeSecurityGroupsRequest;
import software.amazon.awssdk.services.ec2.model.DescribeSecurityGroupsResponse;
import software.amazon.awssdk.services.ec2.model.DescribeSubnetsRequest;
import software.amazon.awssdk.services.ec2.model.DescribeSubnetsResponse;
import software.amazon.awssdk.services.ec2.model.DescribeVolumesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeVolumesResponse;
import software.amazon.awssdk.services.ec2.model.DescribeVpcsRequest;
import software.amazon.awssdk.services.ec2.model.DescribeVpcsResponse;
import software.amazon.awssdk.services.ec2.model.DetachInternetGatewayRequest;
import software.amazon.awssdk.services.ec2.model.DetachVolumeRequest;
import software.amazon.awssdk.services.ec2.model.DisassociateRouteTableRequest;
import software.amazon.awssdk.services.ec2.model.EbsBlockDevice;
import software.amazon.awssdk.services.ec2.model.Ec2Exception;
import software.amazon.awssdk.services.ec2.model.Filter;
import software.amazon.awssdk.services.ec2.model.IamInstanceProfileSpecification;
import software.amazon.awssdk.services.ec2.model.Instance;
import software.amazon.awssdk.services.ec2.model.InstanceStateName;
import software.amazon.awssdk.services.ec2.model.InstanceType;
import software.amazon.awssdk.services.ec2.model.InstanceTypeOffering;
import software.amazon.awssdk.services.ec2.model.InternetGateway;
import software.amazon.awssdk.services.ec2.model.IpPermission;
import software.amazon.awssdk.services.ec2.model.IpRange;
import software.amazon.awssdk.services.ec2.model.LocationType;
import software.amazon.awssdk.services.ec2.model.ModifySubnetAttributeRequest;
import software.amazon.awssdk.services.ec2.model.ModifyVpcAttributeRequest;
import software.amazon.awssdk.services.ec2.model.Reservation;
import software.amazon.awssdk.services.ec2.model.RevokeSecurityGroupIngressRequest;
import software.amazon.awssdk.services.ec2.model.RouteTable;
import software.amazon.awssdk.services.ec2.model.RouteTableAssociation;
import software.amazon.awssdk.services.ec2.model.RunInstancesRequest;
import software.amazon.awssdk.services.ec2.model.RunInstancesResponse;
import software.amazon.awssdk.services.ec2.model.TerminateInstancesRequest;
import software.amazon.awssdk.services.ec2.model.UserIdGroupPair;
import software.amazon.awssdk.services.ec2.model.Volume;
import software.amazon.awssdk.services.iam.IamClient;
import software.amazon.awssdk.services.iam.model.AddRoleToInstanceProfileRequest;
import software.amazon.awssdk.services.iam.model.AttachRolePolicyRequest;
import software.amazon.awssdk.services.iam.model.CreateInstanceProfileRequest;
import software.amazon.awssdk.services.iam.model.CreatePolicyRequest;
import software.amazon.awssdk.services.iam.model.CreateRoleRequest;
import software.amazon.awssdk.services.iam.model.DeleteConflictException;
import software.amazon.awssdk.services.iam.model.DeleteInstanceProfileRequest;
import software.amazon.awssdk.services.iam.model.DeletePolicyRequest;
import software.amazon.awssdk.services.iam.model.DeleteRoleRequest;
import software.amazon.awssdk.services.iam.model.DetachRolePolicyRequest;
import software.amazon.awssdk.services.iam.model.GetInstanceProfileRequest;
import software.amazon.awssdk.services.iam.model.GetPolicyRequest;
import software.amazon.awssdk.services.iam.model.GetRoleRequest;
import software.amazon.awssdk.services.iam.model.InstanceProfile;
import software.amazon.awssdk.services.iam.model.NoSuchEntityException;
import software.amazon.awssdk.services.iam.model.Policy;
import software.amazon.awssdk.services.iam.model.RemoveRoleFromInstanceProfileRequest;
import software.amazon.awssdk.services.iam.model.Role;

public class AwsUtils {

    private final static Logger logger = LoggerFactory.getLogger(AwsUtils.class);
    /**
     * IAM is a global service, so this client is built for the AWS_GLOBAL region and shared by
     * every IAM helper below.
     */
    private static final IamClient iamClient = IamClient.builder().region(Region.AWS_GLOBAL).build();

    /**
     * Every EC2 call in this class goes through this accessor, which returns the client held by
     * Ec2ClientHolder rather than a field of this class.
     */
    private static Ec2Client getEc2() {
        return Ec2ClientHolder.get();
    }

    /**
     * Exact image name that defaultAmiId searches for among images owned by Amazon; the name
     * filter matches only that one image build.
     */
    private static final String DEFAULT_IMAGE_NAME = "amzn2-ami-hvm-2.0.20190313-x86_64-gp2";
    /**
     * Passed to EBS volumeSize, which EC2 reads in GiB, so each launched instance gets a 100 GiB
     * root disk that createInstances marks for deletion on termination.
     */
    private static final Integer DEFAULT_DISK_SIZE = 100;
    /**
     * Filled by the first successful getSuitableAvailabilityZone call and returned by every later
     * call, whatever instance types those later calls pass.
     */
    private static String recommendedAvailabilityZone;

    /**
     * Creates an EC2 key pair and saves its private key as "<name>.pem" in outputDir, returning
     * the key name actually used and the file path. If that pem file already exists, the method
     * returns null without calling EC2, so callers must treat null as "already present". IO
     * failures while writing are wrapped in AwsProvisionException; by then the key pair already
     * exists in EC2.
     */
    public static Pair<String, Path> createKeyPair(String keyName, Path outputDir) throws AwsProvisionException {

        // Spaces become underscores before anything else, so "my key" yields key "my_key" and file
        // "my_key.pem"; getPemKeyName later recovers the key name from this file name.
        if(keyName.contains(" ")) {
            keyName = keyName.replace(" ", "_");
        }

        final File pemFile = outputDir.resolve(keyName + ".pem").toFile();
        if (pemFile.exists()) {
            logger.info(pemFile.getAbsolutePath() + " already exist, nothing to do");
            return null;
        }
        // The key pair is created before the file because the private key material is only
        // returned in this response and cannot be fetched again.
        final CreateKeyPairResponse response = createKeyPair(keyName);
        try {
            // createNewFile returns false if the file appeared after the exists check; the method
            // then fails rather than overwrite that file.
            if (!pemFile.createNewFile()) {
                throw new AwsProvisionException("Failed to create pem file at " + pemFile.getAbsolutePath());
            }
            // The writer is closed by try-with-resources before chmod runs, so the permissions
            // apply to the complete key file.
            try (final FileWriter writer = new FileWriter(pemFile)) {
                writer.write(response.keyMaterial());
            }
            // Narrows the file to owner-read only, as SSH clients refuse private keys that other
            // users can read; see chmod for how failures are handled.
            chmod(pemFile);
            logger.info("Successfully created pem file " + pemFile.getAbsolutePath());
            return new Pair<>(keyName, pemFile.toPath());
        } catch (IOException e) {
            throw new AwsProvisionException(e);
        }
    }

    /**
     * Creates the key pair and tags it with the user. On any exception it deletes a key pair of
     * the same name and creates it once more; this second key pair is not tagged, and a failure of
     * the delete or the second create reaches the caller.
     */
    private static CreateKeyPairResponse createKeyPair(final String keyName) {

        try {
            final CreateKeyPairRequest request = CreateKeyPairRequest.builder().keyName(keyName).build();
            final CreateKeyPairResponse keyPair = getEc2().createKeyPair(request);
            tagResourceWithUser(keyPair.keyPairId());
            return keyPair;
        } catch (final Exception e) {

            logger.info("Failed to create keypair with keyName: {}, will try to recover by deleting keypair {} and create it again", keyName,keyName, e);
            getEc2().deleteKeyPair(
                    DeleteKeyPairRequest.builder().keyName(keyName).build()
            );
            final CreateKeyPairRequest request = CreateKeyPairRequest.builder().keyName(keyName).build();
            return getEc2().createKeyPair(request);
        }
    }

    /**
     * Adds the user tag from getUserTag to a single resource; the create methods in this class
     * call it right after creating a VPC, subnet, gateway, route table, security group or key
     * pair.
     */
    public static void tagResourceWithUser(String id) {
        Tag userTag = getUserTag();
        tagResource(userTag.getKey(), userTag.getValue(), id);
    }

    /**
     * Tag key "user" with the JVM user.name property, that is, the local account running the
     * program; getTagsForMachineGroup puts the same tag on instances.
     */
    public static Tag getUserTag() {
        return new Tag("user", System.getProperty("user.name"));
    }

    /**
     * Replaces the file's POSIX permissions with owner-read only (mode 0400). Any failure,
     * including UnsupportedOperationException on file systems without POSIX attributes, is
     * swallowed, so the key file may keep its default permissions.
     */
    private static void chmod(final File file) {
        try {
            final Set<PosixFilePermission> perms = new HashSet<>();
            perms.add(PosixFilePermission.OWNER_READ);
            Files.setPosixFilePermissions(file.toPath(), perms);
        } catch (final Exception ignore) {
        }
    }

    /**
     * Creates an unattached internet gateway and tags it; createSubnet attaches it to the VPC, and
     * deleteGateway detaches it again before deleting it.
     */
    public static String createInternetGateway(String clusterName) {

        final CreateInternetGatewayRequest request = CreateInternetGatewayRequest.builder().build();
        final CreateInternetGatewayResponse response = getEc2().createInternetGateway(request);
        final String gatewayId = response.internetGateway().internetGatewayId();
        tagResource("Name", "MileRen Cluster [" + clusterName + "] Internet Gateway", gatewayId);
        tagResourceWithUser(gatewayId);
        logger.info("Successfully created internet gateway " + gatewayId);
        return gatewayId;
    }

    public static String createRouteTable(String clusterName, String vpcId, String
            gatewayId, String subnetId) {

        final CreateRouteTableRequest request = CreateRouteTableRequest.builder().vpcId(vpcId).build();
        final CreateRouteTableResponse response = getEc2().createRouteTable(request);
        final String routeTableId = response.routeTable().routeTableId();
        tagResource("Name", "MileRen Cluster [" + clusterName + "] Route Table", routeTableId);
        tagResourceWithUser(routeTableId);
        final CreateRouteRequest routeRequest =
                CreateRouteRequest.builder()
                        .routeTableId(routeTableId).destinationCidrBlock("0.0.0.0/0").gatewayId(gatewayId)
                        .build();
        getEc2().createRoute(routeRequest);
        getEc2().associateRouteTable(
                AssociateRouteTableRequest.builder().subnetId(subnetId).routeTableId(routeTableId).build()
        );
        // mapPublicIpOnLaunch gives instances launched into this subnet a public IPv4 address;
        // createInstances waits for that address and fails on a running instance that has none.
        getEc2().modifySubnetAttribute(ModifySubnetAttributeRequest.builder()
                .subnetId(subnetId)
                .mapPublicIpOnLaunch(AttributeBooleanValue.builder().value(true).build())
                .build());
        logger.info("Successfully created route table " + routeTableId);
        return routeTableId;
    }

    public static String createSubnet(AWS aws, String clusterName, String internetGateway, String volumeId) throws AwsProvisionException {
        final CreateSubnetRequest.Builder request = CreateSubnetRequest.builder().cidrBlock("172.31.0.0/20").vpcId(aws.getVpcId());
        if(volumeId != null) {
            request.availabilityZone(getVolumeAvailabilityZone(volumeId));
        } else {
            // A set, so a type used by both masters and workers counts once;
            // getRecommendedAvailabilityZone compares each zone's offerings with this set's size,
            // so {m5.large, c5.large} needs a zone offering both.
            Set<String> instanceTypes = new HashSet<>();
            instanceTypes.addAll(aws.getWorkers().getProfiles().stream().map(AWSMachineProfile::getType).collect(Collectors.toList()));
            instanceTypes.addAll(aws.getMasters().getProfiles().stream().map(AWSMachineProfile::getType).collect(Collectors.toList()));
            request.availabilityZone(getSuitableAvailabilityZone(instanceTypes));
        }
        final CreateSubnetResponse response = getEc2().createSubnet(request.build());
        final String subnetId = response.subnet().subnetId();
        tagResource("Name", "MileRen Cluster [" + clusterName + "] Subnet", subnetId);
        tagResourceWithUser(subnetId);
        // The gateway attachment happens here and not in createInternetGateway; createRouteTable's
        // default route depends on it.
        AttachInternetGatewayRequest attachRequest =
                AttachInternetGatewayRequest.builder().vpcId(aws.getVpcId()).internetGatewayId(internetGateway).build();
        getEc2().attachInternetGateway(attachRequest);
        logger.info("Successfully created subnet " + subnetId);
        return subnetId;
    }

    /**
     * Zone of the given volume, or null when the describe response lists no volume.
     */
    public static String getVolumeAvailabilityZone(String volumeId) {
        DescribeVolumesResponse response = getEc2().describeVolumes(DescribeVolumesRequest.builder().volumeIds(volumeId).build());
        return !response.volumes().isEmpty() ? response.volumes().get(0).availabilityZone() : null;
    }

    /**
     * Zone of the given subnet, or null when the describe response lists no subnet.
     */
    public static String getSubnetAvailabilityZone(String subnetId) {
        DescribeSubnetsResponse response = getEc2().describeSubnets(DescribeSubnetsRequest.builder().subnetIds(subnetId).build());
        return !response.subnets().isEmpty() ? response.subnets().get(0).availabilityZone() : null;
    }

    /**
     * Asks a public IP echo service for this machine's outward-facing IPv4 address and returns the
     * first line of the reply, or null if the reply is empty.
     */
    public static String getExternalIP() throws IOException {
        final URL whatismyip = new URL("https://checkip.amazonaws.com");
        try (final BufferedReader in = new BufferedReader(new InputStreamReader(
                whatismyip.openStream()))) {
            // Only the first line is read; the service answers with the bare address on one line.
            return in.readLine(); //you get the IP as a String
        }
    }

    /**
     * The EC2 group name is "<cluster> Security Group", while the Name tag uses the longer
     * "MileRen Cluster [...]" form.
     */
    public static String createSecurityGroup(String clusterName, String vpcId) {
        final CreateSecurityGroupRequest request = CreateSecurityGroupRequest.builder().vpcId(vpcId)
                .groupName(clusterName + " Security Group")
                .description("security group for GS cluster " + clusterName).build();
        final CreateSecurityGroupResponse response = getEc2().createSecurityGroup(request);
        final String groupId = response.groupId();
        final String groupName = "MileRen Cluster [" + clusterName + "] Security Group";
        tagResource("Name", groupName, groupId);
        tagResourceWithUser(groupId);
        // This rule names the group itself as source, letting every member reach every other
        // member on all protocols; with protocol "-1" EC2 applies the rule to all traffic and
        // ignores the port range. It carries no CIDR ranges, so deleteCustomAddedInboundRules
        // leaves it in place.
        getEc2().authorizeSecurityGroupIngress(AuthorizeSecurityGroupIngressRequest.builder()
                .groupId(groupId)
                .ipPermissions(
                        IpPermission.builder()
                                .userIdGroupPairs(
                                        UserIdGroupPair.builder()
                                                .groupId(groupId)
                                                .build()
                                )
                                .ipProtocol("-1")
                                .fromPort(0)
                                .toPort(65535)
                                .build()
                )
                .build()
        );
        logger.info("Successfully created security group " + groupId);
        return groupId;
    }


    public static void addSecurityGroupInboundRules(String id, List<String> ips) {

        if (ips == null || ips.isEmpty()) {
            return;
        }

        final List<IpRange> ipRanges = new ArrayList<>(ips.size());
        ips.forEach(ip -> ipRanges.add(IpRange.builder().cidrIp(ip + "/32").description("GSCTL instance").build()));

        getEc2().authorizeSecurityGroupIngress(AuthorizeSecurityGroupIngressRequest.builder().groupId(id)
                .ipPermissions(
                        IpPermission.builder().ipProtocol("-1").ipRanges(ipRanges).fromPort(0).toPort(65535).build()
                )
                .build()
        );
    }

    public static void addPublicAccessToSecurityGroup(String id) {

        final IpRange ipRange = IpRange.builder().cidrIp("0.0.0.0/0").description("GSCTL instance").build();

        getEc2().authorizeSecurityGroupIngress(AuthorizeSecurityGroupIngressRequest.builder().groupId(id)
                .ipPermissions(
                        IpPermission.builder().ipProtocol("-1").ipRanges(ipRange).fromPort(0).toPort(65535).build()
                )
                .build()
        );
    }

    /**
     * Wraps one address in a singleton list; the /32 suffix and description come from the list
     * overload.
     */
    public static void addSecurityGroupInboundRules(String id, String ip) {

        addSecurityGroupInboundRules(id, Collections.singletonList(ip));
    }

    /**
     * Revokes rules added by addSecurityGroupInboundRules. EC2 matches a revoked rule by protocol,
     * ports and CIDR, not by description, so each IP is rebuilt into the same /32 range with
     * protocol "-1" and ports 0 to 65535 used when it was authorized. A null or empty list makes
     * no call.
     */
    public static void removeSecurityGroupInboundRules(String id, List<String> ips) {

        if (ips == null || ips.isEmpty()) {
            return;
        }

        final List<IpRange> ipRanges = new ArrayList<>(ips.size());
        ips.forEach(ip -> ipRanges.add(IpRange.builder().cidrIp(ip + "/32").build()));

        getEc2().revokeSecurityGroupIngress(
                RevokeSecurityGroupIngressRequest.builder().groupId(id)
                        .ipPermissions(IpPermission.builder().ipProtocol("-1").ipRanges(ipRanges).fromPort(0).toPort(65535).build())
                        .build()
        );
    }

    public static String createVpc(String clusterName) {
        final CreateVpcRequest request = CreateVpcRequest.builder().cidrBlock("172.31.0.0/16").build();
        final CreateVpcResponse response = getEc2().createVpc(request);

        final String vpcId = response.vpc().vpcId();
        getEc2().modifyVpcAttribute(ModifyVpcAttributeRequest.builder().vpcId(vpcId).enableDnsHostnames(AttributeBooleanValue.builder().value(true).build()).build());

        tagResource("Name", "MileRen Cluster [" + clusterName + "] Vpc", vpcId);
        tagResourceWithUser(vpcId);

        logger.info("Successfully created vpc: " + vpcId);
        return vpcId;
    }

    /**
     * EC2 rejects deleting a VPC that still contains instances, subnets, attached gateways or
     * non-default security groups, so those must be deleted first with the methods below.
     */
    public static void deleteVpc(String vpcId) {

        final DeleteVpcRequest request = DeleteVpcRequest.builder().vpcId(vpcId).build();
        getEc2().deleteVpc(request);
        logger.info("Successfully deleted vpc: " + vpcId);
    }

    /**
     * Ids of every instance EC2 lists in the VPC, flattened across reservations; no state filter
     * is applied, so instances that are shutting down or terminated but still listed are included.
     */
    public static List<String> getVpcInstanceIds(String vpcId) {
        List<String> ids = new ArrayList<>();
        final DescribeInstancesRequest req = DescribeInstancesRequest.builder()
                .filters(Filter.builder().name("vpc-id").values(vpcId).build())
                .build();
        // A single describe call is made and only its first page of reservations is read.
        final List<Reservation> reservations = getEc2().describeInstances(req).reservations();
        for (Reservation reservation : reservations) {
            for (Instance instance : reservation.instances()) {
                ids.add(instance.instanceId());
            }
        }
        return ids;
    }

    /**
     * Launches exactly count instances of the profile's type into the cluster subnet and security
     * group, then blocks until each has a public IP. Because min and max count are equal, EC2
     * starts all or none. Each instance gets a root EBS volume of DEFAULT_DISK_SIZE that is
     * deleted on termination. Returns one GSInstance per instance with its private and public
     * addresses; tagging is done separately by tagInstances.
     */
    public static List<GSInstance> createInstances(AWS aws,
                                                   int count,
                                                   AWSMachineProfile profile,
                                                   String iamInstanceProfileArn) throws AwsProvisionException {

        RunInstancesRequest.Builder requestBuilder =
                RunInstancesRequest.builder()
                        .imageId(aws.getAmiId())
                        .minCount(count)
                        .maxCount(count)
                        .instanceType(profile.getType())
                        .keyName(aws.getKeyName())
                        .securityGroupIds(aws.getSecurityGroup())
                        .subnetId(aws.getVpcSubnetId())
                        .blockDeviceMappings(
                                BlockDeviceMapping.builder()
                                        .deviceName(getRootDeviceName(aws))
                                        .ebs(
                                                EbsBlockDevice.builder()
                                                        .deleteOnTermination(true)
                                                        .volumeSize(DEFAULT_DISK_SIZE)
                                                        .build()
                                        )
                                        .build()
                        )
                        ;

        // The instance profile is added only when shouldAttachRoleToEc2 accepts the ARN; otherwise
        // the instances launch without any IAM role.
        if (shouldAttachRoleToEc2(iamInstanceProfileArn)) {
            requestBuilder.iamInstanceProfile(IamInstanceProfileSpecification.builder().arn(iamInstanceProfileArn).build());
        }

        // retry while the instance profile is reported as an invalid ARN
        Exception exception = null;
        RunInstancesResponse response = null;
        // A newly created instance profile can take time to become visible to EC2, so profile ARN
        // errors get up to 60 attempts one second apart, about a minute in all; any other EC2
        // error is rethrown at once.
        int retries = 60;
        while (retries > 0) {
            try {
                response = getEc2().runInstances(requestBuilder.build());
                break;
            } catch (Ec2Exception e) {
                exception = e;
                // The decision rests on the exception message text, so a change in EC2's wording
                // would turn these retries into immediate failures.
                if (exception.getMessage().contains("Invalid IAM Instance Profile ARN")) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        throw new AwsProvisionException("thread interrupted while waiting to retry instance launch");
                    }
                    retries--;
                } else {
                    throw e;
                }
            }
        }

        // A null response means all 60 attempts hit the profile error; the last EC2 exception
        // becomes the cause.
        if (response == null) {
            throw new AwsProvisionException(exception);
        }
        final List<Instance> instances = response.instances();
        final List<String> ids = new ArrayList<>(instances.size());
        for (Instance instance : instances) {
            ids.add(instance.instanceId());
        }

        // The header counts the instances returned by RunInstances; the lines for each instance
        // are appended during polling.
        final StringBuilder builder = new StringBuilder("Successfully created " + instances.size() + " instances: \n");
        // Lets each poll truncate the report back to its header before appending that poll's
        // lines, so the log shows only the last poll.
        final int headerLength = builder.length();
        final List<GSInstance> result = new ArrayList<>(instances.size());

        // Polls once per second until a describe call shows every instance with a public IP. The
        // inner break stops scanning at the first instance that has no address yet, and the loop
        // then tries again; an instance already running without one will get none.
        boolean publicIp = false;
        logger.info("waiting for instances to become available ...");
        // Each pass sleeps first, giving EC2 a second after launch before the first describe call.
        while (!publicIp) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new AwsProvisionException("thread interrupted while waiting for instances to become available");
            }
            // Describing by the exact ids means only the instances just launched are examined.
            final DescribeInstancesResponse instancesResponse = getEc2().describeInstances(DescribeInstancesRequest.builder().instanceIds(ids).build());
            // each poll rebuilds the report and result from scratch
            builder.setLength(headerLength);
            result.clear();
            for (Reservation reservation : instancesResponse.reservations()) {
                for (Instance instance : reservation.instances()) {
                    if (instance.publicIpAddress() == null) {
                        if (instance.state().name() == InstanceStateName.RUNNING)
                            throw new AwsProvisionException("instance " + instance.instanceId() + " is running without a public IP, which its subnet does not assign");
                        publicIp = false;
                        break;
                    } else {
                        publicIp = true;
                    }
                    builder
                            .append("id: ").append(instance.instanceId())
                            .append("\t").append("private ip: ").append(instance.privateIpAddress())
                            .append("\t").append("public ip: ").append(instance.publicIpAddress())
                            .append("\n");
                    // Profile name and tags come from the profile that was launched; ids and
                    // addresses come from the latest poll.
                    result.add(new GSInstance(aws.getName(), aws.getUserName(), profile.getTags(), profile.getName(),
                            instance.instanceId(), instance.privateIpAddress(), instance.publicIpAddress()));
                }
            }
        }
        logger.info(builder.toString());
        return result;
    }

    /**
     * Looks up the AMI's root device name so that the block device mapping resizes the root volume
     * instead of adding a second disk; get(0) throws IndexOutOfBoundsException if the image id
     * matches nothing.
     */
    private static String getRootDeviceName(AWS aws) {
        return getEc2().describeImages(
                DescribeImagesRequest.builder().imageIds(aws.getAmiId()).build()
        ).images().get(0).rootDeviceName();
    }

    private static boolean shouldAttachRoleToEc2(String iamRoleArn) {
        return GSCtlUtils.autoGeneratedParamIsSet(iamRoleArn);
    }

    /**
     * Builds the tag list once and applies it with one CreateTags call per instance.
     */
    public static void tagInstances(List<GSInstance> instances, AWSMachineGroup group, AWSMachineProfile profile, String componentName) {

        final List<Tag> tags = getTagsForMachineGroup(group, profile, componentName);
        instances.forEach(createdInstance -> tagResources(tags, createdInstance.getId()));
    }

    /**
     * Builds the Name tag (group label), component.name, machine.profile.name and the user tag,
     * then appends the profile's own tags when present. getRunningInstancesByComponentName and
     * getRunningWorkerInstancesByTag filter on the Name and component.name tags set here, so
     * renaming these keys breaks those lookups. The copy into an ArrayList is needed because the
     * fixed-size list from Arrays.asList would reject addAll.
     */
    public static List<Tag> getTagsForMachineGroup(AWSMachineGroup group, AWSMachineProfile profile, String componentName) {
        final Tag userHostTag = getUserTag();
        final List<Tag> tags = new ArrayList<>(Arrays.asList(new Tag("Name", group.getLabel()),
                new Tag("component.name", componentName),
                new Tag("machine.profile.name", profile.getName()),
                userHostTag));
        if(profile.getTags() != null) {
            tags.addAll(profile.getTags());
        }
        return tags;
    }

    public static void terminateInstances(List<String> instanceIds) {
        // An empty list makes no call; termination proceeds in the background, and
        // waitUntilInstancesTermination blocks until it finishes.
        if (instanceIds.size() > 0) {
            getEc2().terminateInstances(TerminateInstancesRequest.builder().instanceIds(instanceIds).build());
        }
    }

    /**
     * Polls instance status every 500 ms until every listed instance reports TERMINATED.
     * includeAllInstances makes EC2 report instances that are not running as well. An empty status
     * list also satisfies allMatch and ends the wait. An interrupt during sleep re-sets the flag,
     * which the loop condition then reads and clears, so the wait ends early without an exception.
     */
    public static void waitUntilInstancesTermination(List<String> instanceIds) {
        if (instanceIds.size() > 0) {
            while (!Thread.interrupted()) {
                final DescribeInstanceStatusResponse res = getEc2().describeInstanceStatus(
                        DescribeInstanceStatusRequest.builder().includeAllInstances(true).instanceIds(instanceIds).build());

                boolean isTermianted = res.instanceStatuses().stream()
                        .allMatch(status -> status.instanceState().name() == InstanceStateName.TERMINATED);

                if (isTermianted) {
                    break;
                }

                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Returns the id of the first image owned by Amazon whose name equals DEFAULT_IMAGE_NAME.
     */
    public static String defaultAmiId() {
        final DescribeImagesResponse response = getEc2().describeImages(DescribeImagesRequest.builder()
                .owners("amazon")
                .filters(Filter.builder().name("name").values(DEFAULT_IMAGE_NAME).build())
                .build());

        // With no matching image, get(0) throws IndexOutOfBoundsException.
        return response.images().get(0).imageId();
    }

    /**
     * Wraps one key and value in a singleton list for tagResources.
     */
    public static void tagResource(String key, String value, String id) {
        tagResources(Collections.singletonList(new Tag(key, value)), id);
    }


    /**
     * Converts this program's Tag entries into SDK tags and applies them to the resource in one
     * CreateTags call. A null or empty list makes no call. Keys that already exist on the resource
     * are overwritten with the new values.
     */
    public static void tagResources(List<Tag> tagsEntryList, String id) {

        if (tagsEntryList == null || tagsEntryList.isEmpty()) {
            return;
        }
        final List<software.amazon.awssdk.services.ec2.model.Tag> tags = new ArrayList<>(tagsEntryList.size());
        tagsEntryList.forEach(entry -> tags.add(software.amazon.awssdk.services.ec2.model.Tag.builder().key(entry.getKey()).value(entry.getValue()).build()));
        final CreateTagsRequest tagsRequest = CreateTagsRequest.builder().resources(id).tags(tags).build();
        getEc2().createTags(tagsRequest);
    }

    /**
     * Returns the pem file name up to its first dot, so ".../my_key.pem" gives "my_key" and
     * "a.b.pem" gives "a". The separator is quoted with \Q...\E because on Windows it is a
     * backslash, which a regex would otherwise read as an escape. A file name without a dot makes
     * indexOf return -1, and substring then throws.
     */
    public static String getPemKeyName(Path pem) {
        String[] strings = pem.toString().split("\\Q" + File.separator + "\\E");
        String pemFileName = strings[strings.length - 1];
        int indexOf = pemFileName.indexOf(".");
        return pemFileName.substring(0, indexOf);
    }

    /**
     * Removes every subnet association of the table and then deletes it, because EC2 refuses to
     * delete a route table that is still associated.
     */
    public static void deleteRouteTable(String routeTableId) {

        final DescribeRouteTablesResponse routeTables = getEc2().describeRouteTables(
                DescribeRouteTablesRequest.builder().routeTableIds(routeTableId).build()
        );
        // Assumes the id exists; an unknown id makes the describe call fail.
        final RouteTable routeTable = routeTables.routeTables().get(0);

        for (RouteTableAssociation association : routeTable.associations()) {
            getEc2().disassociateRouteTable(
                    DisassociateRouteTableRequest.builder().associationId(association.routeTableAssociationId()).build()
            );
        }
        getEc2().deleteRouteTable(DeleteRouteTableRequest.builder().routeTableId(routeTableId).build());
    }

    /**
     * Detaches the gateway from its VPC when it is attached, then deletes it, because EC2 refuses
     * to delete an attached gateway.
     */
    public static void deleteGateway(String gatewayId) {

        final DescribeInternetGatewaysResponse internetGateways = getEc2().describeInternetGateways(
                DescribeInternetGatewaysRequest.builder().internetGatewayIds(gatewayId).build()
        );
        final InternetGateway internetGateway = internetGateways.internetGateways().get(0);
        // Only the first attachment is detached; an internet gateway can be attached to at most
        // one VPC.
        if (!internetGateway.attachments().isEmpty()) {
            getEc2().detachInternetGateway(
                    DetachInternetGatewayRequest.builder()
                            .internetGatewayId(gatewayId)
                            .vpcId(internetGateway.attachments().get(0).vpcId())
                            .build()
            );
        }
        getEc2().deleteInternetGateway(DeleteInternetGatewayRequest.builder().internetGatewayId(gatewayId).build());
    }

    /**
     * EC2 rejects deleting a subnet that still has instances or network interfaces in it.
     */
    public static void deleteSubnet(String subnetId) {

        getEc2().deleteSubnet(DeleteSubnetRequest.builder().subnetId(subnetId).build());
    }

    /**
     * EC2 rejects deleting a group that instances still use or that another group's rules
     * reference.
     */
    public static void deleteSecurityGroup(String securityGroupId) {

        getEc2().deleteSecurityGroup(DeleteSecurityGroupRequest.builder().groupId(securityGroupId).build());
    }

    /**
     * Removes only the key pair in EC2; the local pem file written by createKeyPair is left in
     * place.
     */
    public static void deleteKeyPair(String keyName) {

        getEc2().deleteKeyPair(DeleteKeyPairRequest.builder().keyName(keyName).build());
    }


    /**
     * True when EC2 lists a key pair with this name. A lookup of an unknown name fails with a
     * service error, which handleAwsError turns into false, so any service error reads as "does
     * not exist".
     */
    public static boolean existsKeyPair(String keyName) {
        return handleAwsError(() -> {
            DescribeKeyPairsResponse describeKeyPairsResponse = getEc2().describeKeyPairs(DescribeKeyPairsRequest.builder()
                    .keyNames(keyName)
                    .build());
            // hasKeyPairs guards against a response that carries no list at all, as opposed to an
            // empty one.
            return describeKeyPairsResponse.hasKeyPairs() && !describeKeyPairsResponse.keyPairs().isEmpty();
        });
    }

    /**
     * The notExists checks negate handleAwsError, so any service error, such as an unknown or
     * malformed id, yields true here.
     */
    public static boolean notExistsVPC(String vpcId) {

        return !handleAwsError(() -> {
            DescribeVpcsResponse describeVpcsResponse = getEc2().describeVpcs(DescribeVpcsRequest.builder().vpcIds(vpcId).build());
            return describeVpcsResponse.hasVpcs() && !describeVpcsResponse.vpcs().isEmpty();
        });
    }

    /**
     * An unknown group id makes EC2 fail the lookup, which counts as not existing.
     */
    public static boolean notExistsSecurityGroup(String securityGroupId) {

        return !handleAwsError(() -> {
            DescribeSecurityGroupsResponse describeSecurityGroupsResponse =
                    getEc2().describeSecurityGroups(DescribeSecurityGroupsRequest.builder().groupIds(securityGroupId).build());
            return describeSecurityGroupsResponse.hasSecurityGroups() && !describeSecurityGroupsResponse.securityGroups().isEmpty();
        });
    }

    /**
     * An unknown image id makes the lookup fail, which counts as not existing.
     */
    public static boolean notExistsImage(String imageId) {

        return !handleAwsError(() -> {
            DescribeImagesResponse describeImagesResponse = getEc2().describeImages(DescribeImagesRequest.builder().imageIds(imageId).build());
            return describeImagesResponse.hasImages() && !describeImagesResponse.images().isEmpty();
        });
    }

    /**
     * An unknown subnet id makes the lookup fail, which counts as not existing.
     */
    public static boolean notExistsVpcSubnet(String subnetId) {

        return !handleAwsError(() -> {
            DescribeSubnetsResponse describeSubnetsResponse = getEc2().describeSubnets(DescribeSubnetsRequest.builder().subnetIds(subnetId).build());
            return describeSubnetsResponse.hasSubnets() && !describeSubnetsResponse.subnets().isEmpty();
        });
    }

    /**
     * With several ids, EC2 fails the whole lookup if any one is unknown, so this returns true as
     * soon as one volume is missing, not only when all are.
     */
    public static boolean notExistsVolumes(Collection<String> volumeIds) {

        return !handleAwsError(() -> {
            DescribeVolumesResponse response =  getEc2().describeVolumes(DescribeVolumesRequest.builder().volumeIds(volumeIds).build());
            return response.hasVolumes() && !response.volumes().isEmpty();
        });
    }

    /**
     * Compares ARNs case-insensitively against the instance profiles returned by one
     * ListInstanceProfiles call; unlike the EC2 checks, IAM errors here are not caught and reach
     * the caller.
     */
    public static boolean notExistsIamInstanceProfile(String iamInstanceProfileArn) {

        final List<InstanceProfile> instanceProfiles = iamClient.listInstanceProfiles().instanceProfiles();
        for (InstanceProfile instanceProfile : instanceProfiles) {
            if (instanceProfile.arn().equalsIgnoreCase(iamInstanceProfileArn)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs a describe-based check and maps any AwsServiceException to false after printing its
     * stack trace. Client-side failures, such as network errors, are not service exceptions and
     * still propagate.
     */
    private static boolean handleAwsError(Supplier<Boolean> check) {
        try {
            return check.get();
        } catch (AwsServiceException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Ids of instances whose network interface is in the VPC and whose component.name tag equals
     * componentName, in any state except shutting-down and terminated. The values inside one
     * filter are ORed, and the three filters are ANDed.
     */
    public static List<String> getRunningInstancesByComponentName(String vpcId, String componentName) {
        List<String> instancesIds = new ArrayList<>();
        DescribeInstancesResponse instances = getEc2().describeInstances(DescribeInstancesRequest.builder().
                filters(Arrays.asList(
                        Filter.builder().name("network-interface.vpc-id").values(vpcId).build(),
                        Filter.builder().name("tag:component.name").values(componentName).build(),
                        Filter.builder().name("instance-state-name").values("pending", "running", "stopping", "stopped").build()
                )).build());
        for (Reservation reservation : instances.reservations()) {
            instancesIds.addAll(reservation.instances().stream().map(Instance::instanceId).collect(Collectors.toList()));
        }
        return instancesIds;
    }

    /**
     * Finds the instance that owns an IP: a public address is matched with the ip-address filter,
     * a private one with the private-address filter of its network interfaces. Returns the first
     * instance of the first reservation, or null when nothing matches.
     */
    public static String getInstanceId(String ip, boolean publicIp) {
        String filterName = publicIp ? "ip-address" : "network-interface.addresses.private-ip-address";
        DescribeInstancesResponse response = getEc2().describeInstances(DescribeInstancesRequest.builder().
                filters(Filter.builder().name(filterName).values(ip).build())
                .build());
        if (response.reservations().size() > 0 && response.reservations().get(0).instances().size() > 0) {
            return response.reservations().get(0).instances().get(0).instanceId();
        }
        return null;
    }

    /**
     * Ids of running instances whose Name tag equals label and whose tagKey tag equals tagValue;
     * tagKey "role" becomes the filter "tag:role". Returns null rather than an empty list when
     * nothing matches, so callers must check for null.
     */
    public static List<String> getRunningWorkerInstancesByTag(String label, String tagKey, String tagValue) {
        List<String> instancesIds = new ArrayList<>();
        String filterName = "tag:" + tagKey;
        DescribeInstancesResponse response = getEc2().describeInstances(DescribeInstancesRequest.builder().
                filters(Filter.builder().name("tag:Name").values(label).build(),
                        Filter.builder().name("instance-state-name").values("running").build(),
                        Filter.builder().name(filterName).values(tagValue).build())
                .build());
        if (response.reservations().size() > 0 && response.reservations().get(0).instances().size() > 0) {
            for (Reservation reservation : response.reservations()) {
                instancesIds.addAll(reservation.instances().stream().map(Instance::instanceId).collect(Collectors.toList()));
            }
            return instancesIds;
        }
        return null;
    }

    /**
     * All tags of the instance as a map, or null when EC2 lists no instance. Using the instance-id
     * filter instead of instanceIds means an unknown id gives an empty result rather than an
     * error.
     */
    public static Map<String, String> getInstanceTags(String instanceId) {
        Map<String, String> tags = new HashMap<>();
        DescribeInstancesResponse response = getEc2().describeInstances(DescribeInstancesRequest.builder().
                filters(Filter.builder().name("instance-id").values(instanceId).build()).build());
        if (response.reservations().size() > 0 && response.reservations().get(0).instances().size() > 0) {
            for (Reservation reservation : response.reservations()) {
                reservation.instances().forEach(instance -> {
                    for (software.amazon.awssdk.services.ec2.model.Tag tag : instance.tags()) {
                        tags.put(tag.key(), tag.value());
                    }
                });
            }
            return tags;
        }
        return null;
    }


    /**
     * Tears down the IAM setup made by createIamInstanceProfile in reverse order: the instance
     * profile, then the role, then the policy. The dynamic-resources file is saved after each
     * step, so an interrupted run leaves a record of what remains. findRole runs before any delete
     * and getPolicy runs after the profile step; if either entity is gone, IAM's
     * NoSuchEntityException propagates from that lookup.
     */
    public static void destroyIamInstanceProfileAndRelatedResources(Console console,
                                                                    String iamInstanceProfileArn,
                                                                    DynamicResources myResources,
                                                                    ClusterDynamicResources dynamicResources,
                                                                    Path dynamicResourcesFilePath) throws IOException, GSCtlException {
        ObjectMapper objectMapper = GSCTLObjectMapper.getMapper();

        // The profile name is the text after the last '/' of the ARN, so
        // ".../instance-profile/GS_CLUSTER_INSTANCE_PROFILE_a_b" gives
        // "GS_CLUSTER_INSTANCE_PROFILE_a_b".
        String iamInstanceProfileName = iamInstanceProfileArn.substring(iamInstanceProfileArn.lastIndexOf('/') + 1);

        Role role = findRole(myResources.getRoleName());


        destroyInstanceProfile(console, iamInstanceProfileName, role.roleName());
        myResources.setIamInstanceProfileArn(null);
        GSCtlUtils.persistChanges(dynamicResources, dynamicResourcesFilePath, objectMapper);

        console.beginStep("Deleting role: " + role.roleName(), "");
        // The policy ARN is resolved before deleting the role, because destroyRole needs it to
        // detach the policy first.
        Policy policy = getPolicy(myResources.getPolicyArn());
        destroyRole(console, role.roleName(), policy.arn());
        myResources.setRoleName(null);
        GSCtlUtils.persistChanges(dynamicResources, dynamicResourcesFilePath, objectMapper);

        console.beginStep("Deleting policy: " + policy.arn(), "");
        destroyPolicy(console, policy.arn());
        myResources.setPolicyArn(null);
        GSCtlUtils.persistChanges(dynamicResources, dynamicResourcesFilePath, objectMapper);
    }

    /**
     * The role is removed from the profile first, because IAM rejects deleting a profile that
     * still contains roles. An entity that is already gone is ignored, so teardown can run again
     * after a partial run. A conflict on delete is reported on the console instead of thrown.
     */
    private static void destroyInstanceProfile(Console console, String iamInstanceProfileName, String roleName) {
        try {
            removeRoleFromInstanceProfile(iamInstanceProfileName, roleName);
        } catch (NoSuchEntityException ignored) {
        }
        try {
            deleteInstanceProfile(iamInstanceProfileName);
        } catch (NoSuchEntityException ignored) {
        } catch (DeleteConflictException e) {
            console.error("Couldn't delete instanceProfile: " + iamInstanceProfileName + " try detaching all roles and delete it manually");
        }
    }

    /**
     * Deletes the policy and ignores one that is already gone; a conflict, such as the policy
     * still being attached, is printed on the console rather than thrown.
     */
    public static void destroyPolicy(Console console, String policyArn) {
        try {
            deletePolicy(policyArn);
        } catch (NoSuchEntityException ignored) {
        } catch (DeleteConflictException e) {
            console.error("Couldn't delete policy: " + policyArn + " try detaching it from all roles and delete it manually");
        }
    }

    /**
     * Detaches the policy before deleting the role, because IAM rejects deleting a role that still
     * has policies attached. A missing attachment or role is ignored, and a conflict on delete is
     * printed rather than thrown.
     */
    public static void destroyRole(Console console, String roleName, String policyArn) {
        try {
            detachPolicyFromRole(policyArn, roleName);
        } catch (NoSuchEntityException ignored) {
        }
        try {
            deleteRole(roleName);
        } catch (NoSuchEntityException ignored) {
        } catch (DeleteConflictException e) {
            console.error("Couldn't delete role: " + roleName + " try detaching all policies and delete it manually");
        }
    }

    /**
     * Builds the IAM setup that instances need: a managed policy from policyDocument, a role whose
     * trust policy is assumeRolePolicy, the policy attached to that role, an instance profile, and
     * the role added to the profile. Names follow "GS_CLUSTER_<KIND>_<name>_<cluster>", so name
     * "a" and cluster "b" give role "GS_CLUSTER_ROLE_a_b". Each new id is saved to the file right
     * away, so a failure partway still leaves a record for teardown.
     */
    public static String createIamInstanceProfile(String policyDocument, String assumeRolePolicy,
                                                  DynamicResources myDynamicResources,
                                                  ClusterDynamicResources dynamicResources,
                                                  Path dynamicResourcesFilePath,
                                                  String clusterName) throws GSCtlException, IOException {

        String description = "Auto created by gsctl in order to allow ec2 instances to communicate with aws and attach volumes to themselves";
        ObjectMapper objectMapper = GSCTLObjectMapper.getMapper();

        Policy policy = createPolicy("GS_CLUSTER_POLICY_" + myDynamicResources.getName() + "_" + clusterName,
                description,
                policyDocument
        );

        myDynamicResources.setPolicyArn(policy.arn());
        GSCtlUtils.persistChanges(dynamicResources, dynamicResourcesFilePath, objectMapper);

        Role role = createRole("GS_CLUSTER_ROLE_" + myDynamicResources.getName() + "_" + clusterName, description, assumeRolePolicy);
        myDynamicResources.setRoleName(role.roleName());
        GSCtlUtils.persistChanges(dynamicResources, dynamicResourcesFilePath, objectMapper);

        // The attachment is not recorded in the file; teardown's destroyRole detaches the policy
        // by its stored ARN anyway.
        attachPolicyToRole(policy.arn(), role.roleName());

        InstanceProfile instanceProfile = createInstanceProfile("GS_CLUSTER_INSTANCE_PROFILE_" + myDynamicResources.getName() + "_" + clusterName);
        myDynamicResources.setIamInstanceProfileArn(instanceProfile.arn());
        GSCtlUtils.persistChanges(dynamicResources, dynamicResourcesFilePath, objectMapper);

        // The returned ARN can still be reported as invalid by EC2 for a short time, which the
        // retry loop in createInstances absorbs.
        addRoleToInstanceProfile(instanceProfile.instanceProfileName(), role.roleName());

        return instanceProfile.arn();
    }

    private static InstanceProfile findInstanceProfile(String name) {
        GetInstanceProfileRequest request = GetInstanceProfileRequest.builder().instanceProfileName(name).build();
        return iamClient.getInstanceProfile(request).instanceProfile();
    }

    /**
     * IAM throws NoSuchEntityException when no policy has this ARN.
     */
    private static Policy getPolicy(String arn) {
        GetPolicyRequest request = GetPolicyRequest.builder().policyArn(arn).build();
        return iamClient.getPolicy(request).policy();
    }

    /**
     * IAM throws NoSuchEntityException when no role has this name.
     */
    private static Role findRole(String name) {
        GetRoleRequest request = GetRoleRequest.builder().roleName(name).build();
        return iamClient.getRole(request).role();
    }

    private static void addRoleToInstanceProfile(String instanceProfileName, String roleName) {
        AddRoleToInstanceProfileRequest request = AddRoleToInstanceProfileRequest.builder()
                .instanceProfileName(instanceProfileName).roleName(roleName).build();
        iamClient.addRoleToInstanceProfile(request);
    }

    private static void removeRoleFromInstanceProfile(String instanceProfileName, String roleName) {
        RemoveRoleFromInstanceProfileRequest request = RemoveRoleFromInstanceProfileRequest.builder()
                .instanceProfileName(instanceProfileName).roleName(roleName).build();
        iamClient.removeRoleFromInstanceProfile(request);
    }

    private static void attachPolicyToRole(String policyArn, String roleName) {
        AttachRolePolicyRequest request = AttachRolePolicyRequest.builder().policyArn(policyArn)
                .roleName(roleName).build();
        iamClient.attachRolePolicy(request);
    }

    private static void detachPolicyFromRole(String policyArn, String roleName) {
        DetachRolePolicyRequest request = DetachRolePolicyRequest.builder().policyArn(policyArn)
                .roleName(roleName).build();
        iamClient.detachRolePolicy(request);
    }

    private static InstanceProfile createInstanceProfile(String name) {
        CreateInstanceProfileRequest request = CreateInstanceProfileRequest.builder().instanceProfileName(name).build();
        return iamClient.createInstanceProfile(request).instanceProfile();
    }

    private static void deleteInstanceProfile(String iamInstanceProfileName) {
        DeleteInstanceProfileRequest request = DeleteInstanceProfileRequest.builder().instanceProfileName(iamInstanceProfileName).build();
        iamClient.deleteInstanceProfile(request);
    }

    private static Policy createPolicy(String policyName, String description, String policyDocument) {
        CreatePolicyRequest request = CreatePolicyRequest.builder()
                .policyName(policyName)
                .description(description)
                .policyDocument(policyDocument)
                .build();
        return iamClient.createPolicy(request).policy();
    }

    private static void deletePolicy(String policyArn) {
        DeletePolicyRequest request = DeletePolicyRequest.builder().policyArn(policyArn).build();
        iamClient.deletePolicy(request);
    }

    private static Role createRole(String roleName, String description, String assumeRolePolicyDocument) {
        CreateRoleRequest request = CreateRoleRequest.builder()
                .roleName(roleName)
                .description(description)
                .assumeRolePolicyDocument(assumeRolePolicyDocument)
                .build();
        return iamClient.createRole(request).role();
    }

    private static void deleteRole(String name) {
        DeleteRoleRequest request = DeleteRoleRequest.builder().roleName(name).build();
        iamClient.deleteRole(request);
    }

    /**
     * True only when an EBS list is present and has at least one entry; a null volumes object or a
     * null list both give false.
     */
    public static boolean volumesAreSet(AWSVolumes volumes) {
        return volumes != null && volumes.getEbs() != null && !volumes.getEbs().isEmpty();
    }

    /**
     * Detaches only those listed volumes that EC2 reports attached to the node; listed ids
     * attached elsewhere or not attached at all are skipped. Detaching proceeds in the background
     * and is not awaited here.
     */
    public static void detachVolumeFromNode(String nodeId, List<String> volumesIdsList) {
        DescribeVolumesResponse volumesResponse = getEc2().describeVolumes(
                DescribeVolumesRequest.builder().filters(Filter.builder().name("attachment.instance-id").values(nodeId).build()).build());
        for (Volume volume : volumesResponse.volumes()) {
            if (volumesIdsList.contains(volume.volumeId())) {
                getEc2().detachVolume(DetachVolumeRequest.builder().volumeId(volume.volumeId()).build());
            }
        }
    }

    /**
     * Instances for the given ids, flattened across reservations in the order EC2 returns them.
     */
    public static List<Instance> getInstancesById(List<String> ids) {
       DescribeInstancesResponse response = getEc2().describeInstances(
                DescribeInstancesRequest.builder().instanceIds(ids).build()
        );
        List<Instance> instances = new ArrayList<>();
        for (Reservation reservation : response.reservations()) {
            instances.addAll(reservation.instances());
        }
        return instances;
    }

    /**
     * The first call computes and caches the zone; later calls return the cached value even for a
     * different set of types, so every subnet created without a volume in this process uses the
     * same zone.
     */
    public static String getSuitableAvailabilityZone(Set<String> instanceTypes) throws AwsProvisionException {
        if (recommendedAvailabilityZone == null) {
            recommendedAvailabilityZone = getRecommendedAvailabilityZone(instanceTypes);
        }
        return recommendedAvailabilityZone;
    }

    /**
     * Returns the first zone that offers every requested type: each zone's list holds one offering
     * per type, so a list as long as the set means all types are offered. With types {m5.large,
     * c5.large} and map {zone-a:[m5.large], zone-b:[m5.large, c5.large]}, zone-b is chosen. Zones
     * are visited in HashMap order, so among several full matches the one chosen is not specified.
     */
    private static String getRecommendedAvailabilityZone(Set<String> instanceTypes) throws AwsProvisionException {
        Map<String, List<InstanceType>> availabilityZoneAndInstanceTypeMap = describeInstanceTypeOfferings(instanceTypes);
        for (Map.Entry<String, List<InstanceType>> entry : availabilityZoneAndInstanceTypeMap.entrySet()) {
            if (entry.getValue().size() == instanceTypes.size()) {
                return entry.getKey();
            }
        }
        throw new AwsProvisionException("Couldn't find availability zone in your region " +
                "that supports the combination of the requested instance types");
    }

    /**
     * Suggests which requested types to replace: it takes the zone that offers the most of them
     * and returns, comma-joined, the requested types that zone lacks. With {a, b, c} requested and
     * the best zone offering a and b, the result is "c". The result is "" when no zone offers any
     * requested type, and also when some zone offers all of them.
     */
    public static String getRecommendedInstanceTypesToChange(Set<String> instanceTypes) {
        Map<String, List<InstanceType>> availabilityZoneAndInstanceTypeMap = describeInstanceTypeOfferings(instanceTypes);
        if (availabilityZoneAndInstanceTypeMap.isEmpty()) {
            return "";
        }
        // The map is non-empty here, so max always finds an entry and get cannot fail.
        List<String> mostMatchingInstanceTypes = availabilityZoneAndInstanceTypeMap
                .entrySet()
                .stream()
                .max(Comparator.comparingInt(o -> o.getValue().size())).get()
                .getValue()
                .stream().map(InstanceType::toString).collect(Collectors.toList());

        // InstanceType.toString gives the API value such as "m5.large", so it can be compared
        // directly with the requested strings.
        String instanceTypeAdvisingToReplace = instanceTypes
                .stream()
                .filter(o -> !mostMatchingInstanceTypes.contains(o))
                .collect(Collectors.joining(", "));
        return instanceTypeAdvisingToReplace;
    }

    /**
     * Lists the offerings of the requested types per availability zone, following nextToken until
     * EC2 returns none, then groups types by zone. Offerings (zone-a, m5.large), (zone-a,
     * c5.large), (zone-b, m5.large) give {zone-a:[m5.large, c5.large], zone-b:[m5.large]}. Zones
     * that offer none of the types do not appear in the map.
     */
    private static Map<String, List<InstanceType>> describeInstanceTypeOfferings(Collection<String> instanceTypes) {
        DescribeInstanceTypeOfferingsResponse response = getEc2().describeInstanceTypeOfferings(
                DescribeInstanceTypeOfferingsRequest.builder()
                        .filters(Filter.builder().name("instance-type").values(instanceTypes).build())
                        .locationType(LocationType.AVAILABILITY_ZONE)
                        .build()
        );
        List<InstanceTypeOffering> instanceTypesOfferings = new ArrayList<>(response.instanceTypeOfferings());
        // Each follow-up request repeats the same filter and location type, so later pages
        // continue the same query.
        while (response.nextToken() != null) {
            response = getEc2().describeInstanceTypeOfferings(
                    DescribeInstanceTypeOfferingsRequest.builder()
                            .filters(Filter.builder().name("instance-type").values(instanceTypes).build())
                            .locationType(LocationType.AVAILABILITY_ZONE)
                            .nextToken(response.nextToken())
                            .build()
            );
            instanceTypesOfferings.addAll(response.instanceTypeOfferings());
        }
        return instanceTypesOfferings.stream().collect(
                Collectors.groupingBy(InstanceTypeOffering::location, Collectors.mapping(InstanceTypeOffering::instanceType, Collectors.toList()))
        );
    }

    /**
     * Removes every ingress range that carries the description marker set by
     * addSecurityGroupInboundRules and addPublicAccessToSecurityGroup, with one revoke call per
     * range. Protocol and ports are copied from the enclosing permission so that EC2 matches the
     * existing rule. A null id does nothing. The self-referencing rule from createSecurityGroup
     * has no IP ranges and stays.
     */
    public static void deleteCustomAddedInboundRules(String securityGroupId) {

        if (securityGroupId == null) {
            return;
        }

        //describe security group
        DescribeSecurityGroupsResponse response = getEc2().describeSecurityGroups(DescribeSecurityGroupsRequest.builder()
                .groupIds(securityGroupId).build());

        // Assumes the group exists; an unknown id makes the describe call fail before any rule is
        // revoked.
        List<IpPermission> ipPermissions = response.securityGroups().get(0).ipPermissions();

        //for each rule that was created by gsctl remove it
        for (IpPermission ipPermission : ipPermissions) {
            for (IpRange ipRange : ipPermission.ipRanges()) {
                // equalsIgnoreCase returns false for a null description, so ranges without one are
                // skipped.
                if ("GSCTL instance".equalsIgnoreCase(ipRange.description())) {
                    getEc2().revokeSecurityGroupIngress(RevokeSecurityGroupIngressRequest.builder()
                            .groupId(securityGroupId)
                            .ipPermissions(IpPermission.builder()
                                    .ipProtocol(ipPermission.ipProtocol())
                                    .ipRanges(ipRange)
                                    .fromPort(ipPermission.fromPort())
                                    .toPort(ipPermission.toPort())
                                    .build())
                            .build());
                }
            }
        }
    }
}
