/*
 * Provisions and tears down cluster infrastructure on EC2 and IAM: the network (VPC, subnet,
 * internet gateway, route table, security group), key pairs, instances, tags, and a policy, role
 * and instance profile for those instances. Every method goes through the two shared static
 * clients declared below, so there is no per-call setup. The network is built in dependency order:
 * createVpc, createInternetGateway, createSubnet (which attaches the gateway), createRouteTable
 * (which routes through it and turns on public IPs), then createSecurityGroup. createInstances
 * relies on that subnet setting, because it waits until every instance reports a public address.
 * IAM creation and destruction save progress to the dynamic-resources file after each step, so a
 * failure part-way leaves a record of what still exists.
 */
package com.mileren.cli.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mileren.aws.AwsProvisionException;
import com.mileren.aws.GSInstance;
import com.mileren.cli.model.AWS;
import com.mileren.cli.model.AWSMachineGroup;
import com.mileren.cli.model.AWSMachineProfile;
import com.mileren.cli.model.ClusterDynamicResources;
import com.mileren.cli.model.DynamicResources;
import com.mileren.cli.model.GSCTLObjectMapper;
import com.mileren.cli.model.GSCtlException;
import com.mileren.cli.model.Tag;
import com.mileren.cli.output.Console;
import com.mileren.model.Pair;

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
import java.util.Collections;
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
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.retry.RetryPolicy;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.AssociateRouteTableRequest;
import software.amazon.awssdk.services.ec2.model.AttachInternetGatewayRequest;
import software.amazon.awssdk.services.ec2.model.AttributeBooleanValue;
import software.amazon.awssdk.services.ec2.model.AuthorizeSecurityGroupIngressRequest;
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
import software.amazon.awssdk.services.ec2.model.DescribeVpcsRequest;
import software.amazon.awssdk.services.ec2.model.DescribeVpcsResponse;
import software.amazon.awssdk.services.ec2.model.DetachInternetGatewayRequest;
import software.amazon.awssdk.services.ec2.model.DisassociateRouteTableRequest;
import software.amazon.awssdk.services.ec2.model.Ec2Exception;
import software.amazon.awssdk.services.ec2.model.Filter;
import software.amazon.awssdk.services.ec2.model.IamInstanceProfileSpecification;
import software.amazon.awssdk.services.ec2.model.Instance;
import software.amazon.awssdk.services.ec2.model.InstanceStateName;
import software.amazon.awssdk.services.ec2.model.InternetGateway;
import software.amazon.awssdk.services.ec2.model.IpPermission;
import software.amazon.awssdk.services.ec2.model.IpRange;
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

    private static final Logger logger = LoggerFactory.getLogger(AwsUtils.class);
    /**
     * Shared EC2 client for all network, key and instance calls. No region is set here, so the
     * SDK's default region lookup decides where resources go. Each request is retried up to 10
     * times by the SDK before its exception reaches the caller.
     */
    private static final Ec2Client ec2 = Ec2Client.builder().overrideConfiguration(ClientOverrideConfiguration.builder()
            .retryPolicy(RetryPolicy.builder().numRetries(10).build())
            .build()).build();
    /**
     * IAM is a global service, so this client is bound to the global region rather than to the EC2
     * client's region.
     */
    private static final IamClient iamClient = IamClient
            .builder()
            .region(Region.AWS_GLOBAL)
            .build();
    /**
     * Exact image name that defaultAmiId matches against images owned by Amazon. Only this one
     * build is found, not the newest one.
     */
    private static final String DEFAULT_IMAGE_NAME = "amzn2-ami-hvm-2.0.20190313-x86_64-gp2";

    /**
     * Returns null, without contacting EC2, when a pem file for the key already exists, so callers
     * must handle null. Otherwise it creates the key pair, writes the private key material to
     * outputDir, restricts the file to owner-read and returns the final key name with the file
     * path. Example: "my key" becomes "my_key", written to outputDir/my_key.pem.
     */
    public static Pair<String, Path> createKeyPair(String keyName, Path outputDir) throws AwsProvisionException {
        // Spaces are replaced before building the file name, so the returned key name can differ
        // from the one passed in.
        if (keyName.contains(" ")) {
            keyName = keyName.replace(" ", "_");
        }
        File pemFile = outputDir.resolve(keyName + ".pem").toFile();
        // Only the local file is checked. Whether EC2 still holds a key pair with this name is not
        // looked at on this path.
        if (pemFile.exists()) {
            logger.info(pemFile.getAbsolutePath() + " already exist, nothing to do");
            return null;
        }
        // The key pair is created in EC2 before any file is written. EC2 hands out the private key
        // material only in this create response, so it must be saved below.
        CreateKeyPairResponse response = createKeyPair(keyName);
        try {
            // createNewFile returns false if the file appeared after the exists check, and that
            // case is turned into an AwsProvisionException.
            if (!pemFile.createNewFile()) {
                throw new AwsProvisionException("Failed to create pem file at " + pemFile.getAbsolutePath());
            }
            try (FileWriter writer = new FileWriter(pemFile)) {
                writer.write(response.keyMaterial());
            }
            // Best effort: a failure to change permissions is swallowed inside chmod and does not
            // stop the key from being returned.
            chmod(pemFile);
            logger.info("Successfully created pem file " + pemFile.getAbsolutePath());
            return new Pair(keyName, pemFile.toPath());
        } catch (IOException e) {
            throw new AwsProvisionException(e);
        }
    }

    /**
     * Creates the key pair and tags it with the local user. On any exception, including a tagging
     * failure after a successful create, it deletes the key pair with that name and creates it
     * once more. The second attempt is not tagged, and any failure in the delete or re-create
     * propagates to the caller.
     */
    private static CreateKeyPairResponse createKeyPair(String keyName) {
        try {
            CreateKeyPairRequest request = CreateKeyPairRequest.builder()
                    .keyName(keyName)
                    .build();

            CreateKeyPairResponse keyPair = ec2.createKeyPair(request);
            // Tagging sits inside the try, so if it fails the key that was just created is deleted
            // and replaced by the recovery path.
            tagResourceWithUser(keyPair.keyPairId());
            return keyPair;
        } catch (Exception e) {

            // recover by deleting the existing key pair with this name and creating it again
            logger.info("Failed to create keypair with keyName: {}, will try to recover by deleting keypair {} and create it again",
                    keyName, keyName, e);
            // Deleting by name clears a pre-existing key pair, such as one left over from an
            // earlier run, so the second create does not hit a name clash.
            ec2.deleteKeyPair(DeleteKeyPairRequest.builder()
                    .keyName(keyName)
                    .build());
            CreateKeyPairRequest request = CreateKeyPairRequest.builder()
                    .keyName(keyName)
                    .build();
            return ec2.createKeyPair(request);
        }

    }

    /**
     * Adds the "user" tag from getUserTag to one resource. The key pair, network and instance
     * creators call this.
     */
    public static void tagResourceWithUser(String id) {
        Tag userTag = getUserTag();
        tagResource(userTag.getKey(), userTag.getValue(), id);
    }

    /**
     * The value is the JVM's user.name property, meaning the OS account running the CLI.
     * tagInstances adds this same tag to instances.
     */
    public static Tag getUserTag() {
        return new Tag("user", System.getProperty("user.name"));
    }

    /**
     * Replaces the whole permission set with owner-read only, mode 0400, which also removes owner
     * write. On file systems without POSIX permissions the call throws, and that is ignored here.
     */
    private static void chmod(File file) {
        try {
            Set<PosixFilePermission> perms = new HashSet<>();
            perms.add(PosixFilePermission.OWNER_READ);
            Files.setPosixFilePermissions(file.toPath(), perms);
        } catch (Exception e) {
            // not a fatal error
        }
    }

    /**
     * Creates a gateway that is not yet attached to anything. createSubnet attaches it to the VPC,
     * and deleteGateway reads that attachment back to detach it.
     */
    public static String createInternetGateway(String clusterName) {
        CreateInternetGatewayRequest request = CreateInternetGatewayRequest.builder()
                .build();
        CreateInternetGatewayResponse response = ec2.createInternetGateway(request);
        String gatewayId = response.internetGateway().internetGatewayId();
        tagResource("Name", "MileRen Cluster [" + clusterName + "] Internet Gateway", gatewayId);
        tagResourceWithUser(gatewayId);
        logger.info("Successfully created internet gateway " + gatewayId);
        return gatewayId;
    }

    /**
     * Needs a gateway already attached to vpcId (createSubnet does this) and a subnet in that VPC.
     * Returns the id of the new table, which deleteRouteTable takes.
     */
    public static String createRouteTable(String clusterName, String vpcId, String gatewayId, String subnetId) {
        CreateRouteTableRequest request = CreateRouteTableRequest.builder()
                .vpcId(vpcId)
                .build();
        CreateRouteTableResponse response = ec2.createRouteTable(request);
        String routeTableId = response.routeTable().routeTableId();
        tagResource("Name", "MileRen Cluster [" + clusterName + "] Route Table", routeTableId);
        tagResourceWithUser(routeTableId);


        // Default route: all IPv4 traffic without a more specific route goes out through the
        // internet gateway.
        CreateRouteRequest routeRequest = CreateRouteRequest.builder()
                .routeTableId(routeTableId)
                .destinationCidrBlock("0.0.0.0/0")
                .gatewayId(gatewayId)
                .build();
        ec2.createRoute(routeRequest);

        // Explicitly associating the subnet makes it use this table instead of the VPC's main
        // route table.
        ec2.associateRouteTable(AssociateRouteTableRequest.builder().subnetId(subnetId).routeTableId(routeTableId).build());
        // Instances launched in this subnet get a public IPv4 address. createInstances waits for
        // that address and fails for a running instance that lacks one.
        ec2.modifySubnetAttribute(ModifySubnetAttributeRequest.builder().subnetId(subnetId)
                .mapPublicIpOnLaunch(AttributeBooleanValue.builder().value(true).build())
                .build());
        logger.info("Successfully created route table " + routeTableId);
        return routeTableId;
    }

    public static String createSubnet(String clusterName, String vpcId, String internetGateway) {
        CreateSubnetRequest request = CreateSubnetRequest.builder().cidrBlock("172.31.0.0/20").vpcId(vpcId).build();
        CreateSubnetResponse response = ec2.createSubnet(request);
        String subnetId = response.subnet().subnetId();
        tagResource("Name", "MileRen Cluster [" + clusterName + "] Subnet", subnetId);
        tagResourceWithUser(subnetId);

        // A gateway can be attached to only one VPC. Attaching one that is already attached makes
        // EC2 reject the call.
        AttachInternetGatewayRequest attachRequest = AttachInternetGatewayRequest.builder().vpcId(vpcId).internetGatewayId(internetGateway).build();
        ec2.attachInternetGateway(attachRequest);
        logger.info("Successfully created subnet " + subnetId);
        return subnetId;
    }

    /**
     * Asks a public address-echo service over plain HTTP and returns the first line of the reply,
     * which is the caller's public IPv4 address. The result is null if the reply is empty, and
     * network failures surface as IOException.
     */
    public static String getExternalIP() throws IOException {
        URL whatismyip = new URL("http://checkip.amazonaws.com");
        try (BufferedReader in = new BufferedReader(new InputStreamReader(whatismyip.openStream()))) {
            return in.readLine(); //you get the IP as a String
        }
    }

    /**
     * The external IP is fetched before the group exists, so a network failure here throws before
     * anything is created in EC2. The EC2 group name ("<cluster> Security Group") differs from the
     * Name tag value shown in the console.
     */
    public static String createSecurityGroup(String clusterName, String vpcId) throws IOException {

        String myExternalIP = getExternalIP();

        CreateSecurityGroupRequest request = CreateSecurityGroupRequest.builder()
                .vpcId(vpcId)
                .groupName(clusterName + " Security Group")
                .description("security group for GS cluster " + clusterName)
                .build();
        CreateSecurityGroupResponse response = ec2.createSecurityGroup(request);
        String groupId = response.groupId();
        String groupName = "MileRen Cluster [" + clusterName + "] Security Group";
        tagResource("Name", groupName, groupId);
        tagResourceWithUser(groupId);
        // Opens all protocols and ports to this machine's address as a single /32 range.
        addSecurityGroupInboundRules(groupId, myExternalIP);

        // Self-referencing rule: any instance that is a member of this group may reach any other
        // member on every protocol and port.
        ec2.authorizeSecurityGroupIngress(AuthorizeSecurityGroupIngressRequest.builder()
                .groupId(groupId)
                .ipPermissions(IpPermission.builder().userIdGroupPairs(UserIdGroupPair.builder().groupId(groupId).build())
                        .ipProtocol("-1")
                        .fromPort(0)
                        .toPort(65535)
                        .build())
                .build());

        logger.info("Successfully created security group " + groupId);
        return groupId;
    }

    public static void addSecurityGroupInboundRules(String id, List<String> ips) {
        if (ips == null || ips.isEmpty()) {
            return;
        }

        List<IpRange> ipRanges = new ArrayList<>(ips.size());
        ips.forEach(ip -> ipRanges.add(IpRange.builder().cidrIp(ip + "/32").description("GSCTL instance").build()));

        ec2.authorizeSecurityGroupIngress(AuthorizeSecurityGroupIngressRequest.builder()
                .groupId(id)
                .ipPermissions(IpPermission.builder()
                        .ipProtocol("-1")
                        .ipRanges(ipRanges)
                        .fromPort(0)
                        .toPort(65535)
                        .build())
                .build());
    }


    /**
     * Single-address form of the rule above.
     */
    public static void addSecurityGroupInboundRules(String id, String ip) {
        addSecurityGroupInboundRules(id, Collections.singletonList(ip));
    }


    /**
     * Reverses addSecurityGroupInboundRules. EC2 removes rules that match the same protocol, ports
     * and /32 ranges. The description is not part of the match, so it is left out. A null or empty
     * list makes no call.
     */
    public static void removeSecurityGroupInboundRules(String id, List<String> ips) {
        if (ips == null || ips.isEmpty()) {
            return;
        }

        List<IpRange> ipRanges = new ArrayList<>(ips.size());
        ips.forEach(ip -> ipRanges.add(IpRange.builder().cidrIp(ip + "/32").build()));

        ec2.revokeSecurityGroupIngress(RevokeSecurityGroupIngressRequest.builder()
                .groupId(id)
                .ipPermissions(IpPermission.builder()
                        .ipProtocol("-1")
                        .ipRanges(ipRanges)
                        .fromPort(0)
                        .toPort(65535)
                        .build())
                .build());
    }

    /**
     * Single-address form of the revoke above.
     */
    public static void removeSecurityGroupInboundRules(String id, String ip) {
        removeSecurityGroupInboundRules(id, Collections.singletonList(ip));
    }


    public static String createVpc(String clusterName) {
        CreateVpcRequest request = CreateVpcRequest.builder().cidrBlock("172.31.0.0/16").build();
        CreateVpcResponse response = ec2.createVpc(request);
        String vpcId = response.vpc().vpcId();

        ec2.modifyVpcAttribute(ModifyVpcAttributeRequest.builder().vpcId(vpcId).enableDnsHostnames(AttributeBooleanValue.builder().value(true).build()).build());

        tagResource("Name", "MileRen Cluster [" + clusterName + "] Vpc", vpcId);
        tagResourceWithUser(vpcId);

        logger.info("Successfully created vpc: " + vpcId);
        return vpcId;
    }

    /**
     * EC2 refuses to delete a VPC that still has subnets, gateways, security groups or instances,
     * so callers remove those first.
     */
    public static void deleteVpc(String vpcId) {
        DeleteVpcRequest request = DeleteVpcRequest.builder().vpcId(vpcId).build();
        ec2.deleteVpc(request);
        logger.info("Successfully deleted vpc: " + vpcId);
    }

    /**
     * Returns ids of every instance in the VPC in any state, including ones that are stopping or
     * recently terminated, across all reservations of one DescribeInstances response.
     */
    public static List<String> getVpcInstanceIds(String vpcId) {
        List<String> ids = new ArrayList<>();
        DescribeInstancesRequest req = DescribeInstancesRequest.builder()
                .filters(Filter.builder().name("vpc-id").values(vpcId).build())
                .build();
        List<Reservation> reservations = ec2.describeInstances(req).reservations();
        for (Reservation reservation : reservations) {
            for (Instance instance : reservation.instances()) {
                ids.add(instance.instanceId());
            }
        }
        return ids;
    }


    /**
     * Launches exactly count instances, because minCount equals maxCount, using the image, key,
     * security group and subnet from aws. It then polls once a second until one pass sees a public
     * IP on every instance. Returns one GSInstance per instance, carrying its private and public
     * addresses.
     */
    public static List<GSInstance> createInstances(AWS aws, int count, String machineType, String iamInstanceProfileArn) throws AwsProvisionException {
        RunInstancesRequest.Builder requestBuilder = RunInstancesRequest.builder()
                .imageId(aws.getAmiId())
                .minCount(count)
                .maxCount(count)
                .instanceType(machineType)
                .keyName(aws.getKeyName())
                .securityGroupIds(aws.getSecurityGroup())
                .subnetId(aws.getVpcSubnetId());

        // The instance profile is attached only when GSCtlUtils reports the ARN as set. Otherwise
        // instances launch without an IAM role.
        if (shouldAttachRoleToEc2(iamInstanceProfileArn)) {
            requestBuilder.iamInstanceProfile(IamInstanceProfileSpecification.builder()
                    .arn(iamInstanceProfileArn)
                    .build());
        }
        // Retry loop for a freshly created instance profile that EC2 does not yet recognise: up to
        // 60 tries one second apart, about a minute. Any other EC2 error is rethrown at once.
        Exception exception = null;
        RunInstancesResponse response = null;
        int retries = 60;
        while (retries > 0) {
            try {
                response = ec2.runInstances(requestBuilder.build());
                break;
            } catch (Ec2Exception e) {
                // handle invalid iam instance profile ARN
                exception = e;
                // Only this message text is treated as retryable. Any other Ec2Exception escapes
                // on its first occurrence.
                if (exception.getMessage().contains("Invalid IAM Instance Profile ARN")) {
                    try {
                        // An interrupt during this pause is ignored, and the retry count still
                        // goes down.
                        Thread.sleep(1000);
                    } catch (InterruptedException interruptedException) {
                        //ok
                    }
                    retries--;
                } else {
                    throw e;
                }
            }
        }
        // response stays null only when all 60 tries failed on the profile ARN, and the last of
        // those exceptions is wrapped.
        if (response == null) {
            throw new AwsProvisionException(exception);
        }

        List<Instance> instances = response.instances();
        List<String> ids = new ArrayList<>(instances.size());
        for (Instance instance : instances) {
            ids.add(instance.instanceId());
        }

        // headerLength marks the end of the header so each poll can truncate the report back to it
        // before appending instance lines.
        StringBuilder builder = new StringBuilder("Successfully created " + instances.size() + " instances: \n");
        int headerLength = builder.length();
        List<GSInstance> result = new ArrayList<>(instances.size());
        boolean publicIp = false;
        logger.info("waiting for instances to become available ...");
        // If DescribeInstances returns no reservations yet, the flag stays false and polling
        // simply goes on. There is no time limit other than the running-without-IP check below.
        while (!publicIp) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new AwsProvisionException("thread interrupted while waiting for instances to become available");
            }
            DescribeInstancesResponse instancesResponse = ec2.describeInstances(DescribeInstancesRequest.builder().instanceIds(ids).build());
            // each poll rebuilds the report and result from scratch
            builder.setLength(headerLength);
            result.clear();
            for (Reservation reservation : instancesResponse.reservations()) {
                for (Instance instance : reservation.instances()) {
                    // An instance counts as ready as soon as it has a public address, even while
                    // it is still pending.
                    if (instance.publicIpAddress() != null) {
                        publicIp = true;
                        builder.append("id: ").append(instance.instanceId()).append("\t")
                                .append("private ip: ").append(instance.privateIpAddress()).append("\t")
                                .append("public ip: ").append(instance.publicIpAddress()).append("\n");
                        // Each result pairs the instance's addresses with the name and user name
                        // from the AWS model.
                        result.add(new GSInstance(aws.getName(),
                                aws.getUserName(),
                                instance.instanceId(),
                                instance.privateIpAddress(),
                                instance.publicIpAddress()));
                    } else {
                        // Breaking here leaves the result partly filled, but the next poll clears
                        // it before rebuilding, so only a pass where every instance has a public
                        // address is returned. An instance already running without one will get none.
                        if (instance.state().name() == InstanceStateName.RUNNING)
                            throw new AwsProvisionException("instance " + instance.instanceId() + " is running without a public IP, which its subnet does not assign");
                        // The flag is reset in case an earlier instance in this pass had set it to
                        // true.
                        publicIp = false;
                        break;
                    }
                }
            }
        }

        // Logged only after a complete pass, so the report lists every instance with its
        // addresses.
        logger.info(builder.toString());
        return result;
    }

    private static boolean shouldAttachRoleToEc2(String iamRoleArn) {
        return GSCtlUtils.autoGeneratedParamIsSet(iamRoleArn);
    }

    /**
     * Gives every instance a Name tag with the group label, a component.name tag, a
     * machine.profile.name tag and the user tag, then any tags defined on the profile.
     * getRunningInstancesByComponentName later filters on component.name, and
     * getRunningWorkerInstancesByTag filters on Name. A null tag list on the profile is skipped.
     */
    public static void tagInstances(List<GSInstance> instances, AWSMachineGroup group, AWSMachineProfile profile, String componentName) {
        Tag userTag = AwsUtils.getUserTag();
        List<Tag> tags = new ArrayList<>(Arrays.asList(new Tag[]{
                new Tag("Name", group.getLabel()),
                new Tag("component.name", componentName),
                new Tag("machine.profile.name", profile.getName()),
                new Tag("machine.profile.name", profile.getName()),
                userTag
        }));
        if (profile.getTags() != null) {
            tags.addAll(profile.getTags());
        }
        // One CreateTags request per instance, each carrying the same tag list.
        instances.forEach(createdInstance -> tagResources(tags, createdInstance.getId()));
    }

    /**
     * Terminates the instances and then blocks, polling every 500 ms, until each one reports
     * terminated. An empty list returns without any call. includeAllInstances is needed because
     * DescribeInstanceStatus otherwise reports only running instances.
     */
    public static void terminateInstances(List<String> instanceIds) {
        if (instanceIds.size() <= 0) {
            return;
        }

        ec2.terminateInstances(TerminateInstancesRequest.builder().instanceIds(instanceIds).build());
        // Thread.interrupted both checks and clears the flag. An interrupt during the sleep is
        // restored in the catch below and then read here, which ends the wait without an
        // exception.
        while (!Thread.interrupted()) {
            DescribeInstanceStatusResponse res = ec2.describeInstanceStatus(DescribeInstanceStatusRequest.builder()
                    .includeAllInstances(true)
                    .instanceIds(instanceIds)
                    .build()
            );

            // allMatch is true on an empty status list, so the wait also ends if EC2 returns no
            // statuses for these ids.
            if (res.instanceStatuses().stream().allMatch(status -> status.instanceState().name() == InstanceStateName.TERMINATED)) {
                return;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Returns the id of the first Amazon-owned image whose name equals DEFAULT_IMAGE_NAME. If the
     * region has no such image, get(0) throws IndexOutOfBoundsException.
     */
    public static String defaultAmiId() {
        DescribeImagesResponse response = ec2.describeImages(DescribeImagesRequest.builder().owners("amazon")
                .filters(Filter.builder().name("name").values(DEFAULT_IMAGE_NAME).build())
                .build());
        return response.images().get(0).imageId();
    }


    /**
     * Single-tag form of tagResources.
     */
    public static void tagResource(String key, String value, String id) {
        tagResources(Collections.singletonList(new Tag(key, value)), id);
    }

    /**
     * Converts the CLI's Tag model into SDK tags and applies them all to one resource in a single
     * CreateTags call. A null or empty list makes no call.
     */
    public static void tagResources(List<Tag> tagsEntryList, String id) {
        if (tagsEntryList == null || tagsEntryList.isEmpty()) {
            return;
        }

        List<software.amazon.awssdk.services.ec2.model.Tag> tags = new ArrayList<>(tagsEntryList.size());
        tagsEntryList.forEach(entry -> tags.add(software.amazon.awssdk.services.ec2.model.Tag.builder()
                .key(entry.getKey())
                .value(entry.getValue())
                .build()));

        CreateTagsRequest tagsRequest = CreateTagsRequest.builder().resources(id).tags(tags).build();
        ec2.createTags(tagsRequest);
    }

    /**
     * Takes the last path segment and cuts it at the first dot. Example: "/keys/a.b.pem" gives
     * "a.b.pem", then "a". A file name without a dot makes indexOf return -1, and substring then
     * throws. \Q and \E quote the separator, because "\" on Windows would otherwise be read as a
     * regex escape.
     */
    public static String getPemKeyName(Path pem) {
        String[] strings = pem.toString().split("\\Q" + File.separator + "\\E");
        String pemFileName = strings[strings.length - 1];
        int indexOf = pemFileName.indexOf(".");
        return pemFileName.substring(0, indexOf);
    }

    /**
     * Every subnet association is removed first, because EC2 will not delete a route table that is
     * still associated. The table must exist, or get(0) throws.
     */
    public static void deleteRouteTable(String routeTableId) {
        DescribeRouteTablesResponse routeTables = ec2.describeRouteTables(DescribeRouteTablesRequest.builder().routeTableIds(routeTableId).build());
        RouteTable routeTable = routeTables.routeTables().get(0);
        for (RouteTableAssociation association : routeTable.associations()) {
            ec2.disassociateRouteTable(DisassociateRouteTableRequest.builder().associationId(association.routeTableAssociationId()).build());
        }
        ec2.deleteRouteTable(DeleteRouteTableRequest.builder().routeTableId(routeTableId).build());
    }

    /**
     * The gateway is detached from the VPC in its first attachment before deletion, because EC2
     * refuses to delete an attached gateway. get(0) throws if the gateway is missing or has no
     * attachment.
     */
    public static void deleteGateway(String gatewayId) {
        DescribeInternetGatewaysResponse internetGateways = ec2.describeInternetGateways(DescribeInternetGatewaysRequest.builder().internetGatewayIds(gatewayId).build());
        InternetGateway internetGateway = internetGateways.internetGateways().get(0);
        ec2.detachInternetGateway(DetachInternetGatewayRequest.builder().internetGatewayId(gatewayId).vpcId(internetGateway.attachments().get(0).vpcId()).build());
        ec2.deleteInternetGateway(DeleteInternetGatewayRequest.builder().internetGatewayId(gatewayId).build());
    }

    /**
     * Fails in EC2 while instances or other network interfaces still use the subnet.
     */
    public static void deleteSubnet(String subnetId) {
        ec2.deleteSubnet(DeleteSubnetRequest.builder().subnetId(subnetId).build());
    }

    /**
     * Fails in EC2 while any instance or other group still refers to this group.
     */
    public static void deleteSecurityGroup(String securityGroupId) {
        ec2.deleteSecurityGroup(DeleteSecurityGroupRequest.builder().groupId(securityGroupId).build());
    }

    /**
     * Deletes by name. The local pem file written by createKeyPair is not touched.
     */
    public static void deleteKeyPair(String keyName) {
        ec2.deleteKeyPair(DeleteKeyPairRequest.builder().keyName(keyName).build());
    }

    /**
     * EC2 reports an unknown key name as a service error rather than an empty list, and
     * handleAwsError turns that error into false.
     */
    public static boolean existsKeyPair(String keyName) {
        return handleAwsError(() -> {
            DescribeKeyPairsResponse describeKeyPairsResponse = ec2.describeKeyPairs(DescribeKeyPairsRequest.builder().keyNames(keyName).build());
            return describeKeyPairsResponse.hasKeyPairs() && !describeKeyPairsResponse.keyPairs().isEmpty();
        });
    }

    /**
     * Negates handleAwsError, so any service error, not only "not found", is reported as the VPC
     * not existing.
     */
    public static boolean notExistsVPC(String vpcId) {
        return !handleAwsError(() -> {
            DescribeVpcsResponse describeVpcsResponse = ec2.describeVpcs(DescribeVpcsRequest.builder().vpcIds(vpcId).build());
            return describeVpcsResponse.hasVpcs() && !describeVpcsResponse.vpcs().isEmpty();
        });
    }

    /**
     * Same pattern as notExistsVPC: a service error from DescribeSecurityGroups counts as absent.
     */
    public static boolean notExistsSecurityGroup(String securityGroupId) {
        return !handleAwsError(() -> {
            DescribeSecurityGroupsResponse describeSecurityGroupsResponse = ec2.describeSecurityGroups(DescribeSecurityGroupsRequest.builder().groupIds(securityGroupId).build());
            return describeSecurityGroupsResponse.hasSecurityGroups() && !describeSecurityGroupsResponse.securityGroups().isEmpty();
        });
    }

    /**
     * Same pattern: an unknown or malformed image id raises a service error, which counts as
     * absent.
     */
    public static boolean notExistsImage(String imageId) {
        return !handleAwsError(() -> {
            DescribeImagesResponse describeImagesResponse = ec2.describeImages(DescribeImagesRequest.builder().imageIds(imageId).build());
            return describeImagesResponse.hasImages() && !describeImagesResponse.images().isEmpty();
        });
    }

    /**
     * Same pattern for subnets: a service error counts as absent.
     */
    public static boolean notExistsVpcSubnet(String subnetId) {
        return !handleAwsError(() -> {
            DescribeSubnetsResponse describeSubnetsResponse = ec2.describeSubnets(DescribeSubnetsRequest.builder().subnetIds(subnetId).build());
            return describeSubnetsResponse.hasSubnets() && !describeSubnetsResponse.subnets().isEmpty();
        });
    }

    /**
     * Looks through the profiles returned by one ListInstanceProfiles call and compares ARNs
     * without regard to case. Returns true when none match.
     */
    public static boolean notExistsIamInstanceProfile(String iamInstanceProfileArn) {
        List<InstanceProfile> instanceProfiles = iamClient.listInstanceProfiles().instanceProfiles();
        for (InstanceProfile instanceProfile : instanceProfiles) {
            if (instanceProfile.arn().equalsIgnoreCase(iamInstanceProfileArn))
                return false;
        }
        return true;
    }

    /**
     * Only AwsServiceException, meaning an error reply from the service, is turned into false
     * after printing its stack trace. Client-side failures such as network errors still propagate.
     */
    private static boolean handleAwsError(Supplier<Boolean> f) {
        try {
            return f.get();
        } catch (AwsServiceException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Both filters must match: the instance's network interface is in vpcId and its component.name
     * tag equals componentName, which tagInstances sets. Instances in any state are returned, and
     * an empty list means none matched.
     */
    public static List<String> getRunningInstancesByComponentName(String vpcId, String componentName) {
        List<String> instancesIds = new ArrayList<>();
        DescribeInstancesResponse instances = AwsUtils.ec2.describeInstances(DescribeInstancesRequest.builder()
                .filters(Arrays.asList(
                        Filter.builder().name("network-interface.vpc-id").values(vpcId).build(),
                        Filter.builder().name("tag:component.name").values(componentName).build()))
                .build());
        for (Reservation reservation : instances.reservations()) {
            instancesIds.addAll(reservation.instances().stream()
                    .map(Instance::instanceId)
                    .collect(Collectors.toList()));
        }
        return instancesIds;
    }

    /**
     * publicIp picks the filter, either the public address or any private address on the
     * instance's interfaces. Returns the first instance of the first reservation, or null when
     * nothing matches.
     */
    public static String getInstanceId(String ip, boolean publicIp) {
        final String filterName = publicIp ? "ip-address" : "network-interface.addresses.private-ip-address";
        DescribeInstancesResponse response = AwsUtils.ec2
                .describeInstances(DescribeInstancesRequest.builder().filters(Filter.builder()
                        .name(filterName)
                        .values(ip).build())
                        .build());
        if (response.reservations().size() > 0 && response.reservations().get(0).instances().size() > 0) {
            return response.reservations().get(0).instances().get(0).instanceId();
        }
        return null;
    }

    /**
     * All three filters must hold: the Name tag equals label, the state is running, and tagKey has
     * tagValue. Returns null rather than an empty list when there are no matches, so callers must
     * check for null.
     */
    public static List<String> getRunningWorkerInstancesByTag(String label, String tagKey, String tagValue) {
        List<String> instancesIds = new ArrayList<>();
        final String filterName = "tag:" + tagKey;
        DescribeInstancesResponse response = AwsUtils.ec2
                .describeInstances(DescribeInstancesRequest.builder().filters(
                        Arrays.asList(Filter.builder().name("tag:Name").values(label).build(),
                                Filter.builder().name("instance-state-name").values("running").build(),
                                Filter.builder().name(filterName).values(tagValue).build()))
                        .build());

        // The emptiness check looks only at the first reservation. If it has instances, ids from
        // all reservations are collected.
        if (response.reservations().size() > 0 && response.reservations().get(0).instances().size() > 0) {
            for (Reservation reservation : response.reservations()) {
                instancesIds.addAll(reservation.instances().stream().map(Instance::instanceId).collect(Collectors.toList()));
            }
            return instancesIds;
        }
        return null;
    }

    /**
     * Uses an instance-id filter, so an unknown id gives empty reservations and a null result
     * instead of a service error. Tags are merged into one map, and a later duplicate key
     * overwrites an earlier one.
     */
    public static Map<String, String> getInstanceTags(String instanceId) {
        Map<String, String> tags = new HashMap<>();
        DescribeInstancesResponse response = AwsUtils.ec2
                .describeInstances(DescribeInstancesRequest.builder().filters(Filter.builder()
                        .name("instance-id")
                        .values(instanceId).build())
                        .build());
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
     * Tears down in dependency order: the instance profile after its role is removed, then the
     * role after its policy is detached, then the policy. After each step the matching field in
     * myResources is cleared and the whole dynamicResources is written to
     * dynamicResourcesFilePath, so a later failure leaves the file listing only what still exists.
     */
    public static void destroyIamInstanceProfileAndRelatedResources(Console console,
                                                                    String iamInstanceProfileArn,
                                                                    DynamicResources myResources,
                                                                    ClusterDynamicResources dynamicResources,
                                                                    Path dynamicResourcesFilePath) throws GSCtlException, IOException {
        ObjectMapper objectMapper = GSCTLObjectMapper.getMapper();
        // The profile name is the text after the last '/' of the ARN. Example:
        // ".../instance-profile/p1" gives "p1".
        String iamInstanceProfileName = iamInstanceProfileArn.substring(iamInstanceProfileArn.lastIndexOf('/') + 1);
        // getRole throws if the stored role is already gone, and that aborts every step after this
        // one.
        Role role = AwsUtils.findRole(myResources.getRoleName());
        AwsUtils.destroyInstanceProfile(console, iamInstanceProfileName, role.roleName());
        myResources.setIamInstanceProfileArn(null);
        GSCtlUtils.persistChanges(dynamicResources, dynamicResourcesFilePath, objectMapper);

        console.beginStep("Deleting role: " + role.roleName(), "");
        // The policy is fetched before the role is deleted, because destroyRole needs its ARN to
        // detach it from the role.
        Policy policy = AwsUtils.getPolicy(myResources.getPolicyArn());
        AwsUtils.destroyRole(console, role.roleName(), policy.arn());
        myResources.setRoleName(null);
        GSCtlUtils.persistChanges(dynamicResources, dynamicResourcesFilePath, objectMapper);

        console.beginStep("Deleting policy: " + policy.arn(), "");
        AwsUtils.destroyPolicy(console, policy.arn());
        myResources.setPolicyArn(null);
        GSCtlUtils.persistChanges(dynamicResources, dynamicResourcesFilePath, objectMapper);
    }

    /**
     * The role is removed first because IAM refuses to delete a profile that still contains roles.
     * Failures from that removal propagate. A missing profile counts as already deleted, and a
     * conflict is reported on the console instead of thrown.
     */
    public static void destroyInstanceProfile(Console console, String iamInstanceProfileName, String roleName) {
        AwsUtils.removeRoleFromInstanceProfile(iamInstanceProfileName, roleName);
        try {
            deleteInstanceProfile(iamInstanceProfileName);
        } catch (NoSuchEntityException e) {
            // ok
        } catch (DeleteConflictException e) {
            console.error("Couldn't delete instanceProfile: " + iamInstanceProfileName + " try detaching all roles and delete it manually");
        }
    }

    /**
     * IAM refuses to delete a policy still attached to a role. That conflict is reported on the
     * console, and a missing policy counts as already deleted.
     */
    public static void destroyPolicy(Console console, String policyArn) {
        try {
            deletePolicy(policyArn);
        } catch (NoSuchEntityException e) {
            // ok
        } catch (DeleteConflictException e) {
            console.error("Couldn't delete policy: " + policyArn + " try detaching it from all roles and delete it manually");
        }
    }

    public static void destroyRole(Console console, String roleName, String policyArn) {
        // Detaching must come before DeleteRole, which IAM rejects while managed policies are
        // attached. Failures in this detach propagate.
        AwsUtils.detachPolicyFromRole(policyArn, roleName);
        try {
            AwsUtils.deleteRole(roleName);
        } catch (NoSuchEntityException e) {
            // ok
        } catch (DeleteConflictException e) {
            console.error("Couldn't delete role: " + roleName + " try detaching all policies and delete it manually");
        }
    }

    /**
     * Creates the policy, creates the role, attaches the policy to the role, creates the profile
     * and adds the role to it. Each new identifier is persisted right after its create, so
     * destroyIamInstanceProfileAndRelatedResources can find partial results. Names are a fixed
     * prefix plus the resources name and the cluster, for example resources "r1" in cluster "c1"
     * gives "GS_CLUSTER_POLICY_r1_c1". Returns the profile ARN.
     */
    public static String createIamInstanceProfile(String policyDocument,
                                                  String assumeRolePolicy,
                                                  DynamicResources myDynamicResources,
                                                  ClusterDynamicResources dynamicResources,
                                                  Path dynamicResourcesFilePath,
                                                  String clusterName) throws GSCtlException, IOException {
        String description = "Auto created by gsctl in order to allow ec2 instances to communicate with aws and attach volumes to themselves";
        ObjectMapper objectMapper = GSCTLObjectMapper.getMapper();
        Policy policy = createPolicy("GS_CLUSTER_POLICY_" + myDynamicResources.getName() + "_" + clusterName, description, policyDocument);
        myDynamicResources.setPolicyArn(policy.arn());
        GSCtlUtils.persistChanges(dynamicResources, dynamicResourcesFilePath, objectMapper);
        Role role = createRole("GS_CLUSTER_ROLE_" + myDynamicResources.getName() + "_" + clusterName, description, assumeRolePolicy);
        myDynamicResources.setRoleName(role.roleName());
        GSCtlUtils.persistChanges(dynamicResources, dynamicResourcesFilePath, objectMapper);
        attachPolicyToRole(policy.arn(), role.roleName());
        InstanceProfile iamInstanceProfile = createInstanceProfile("GS_CLUSTER_INSTANCE_PROFILE_" + myDynamicResources.getName() + "_" + clusterName);
        myDynamicResources.setIamInstanceProfileArn(iamInstanceProfile.arn());
        GSCtlUtils.persistChanges(dynamicResources, dynamicResourcesFilePath, objectMapper);
        // IAM changes take time to reach EC2, which is why createInstances retries when this
        // profile's ARN is rejected as invalid.
        addRoleToInstanceProfile(iamInstanceProfile.instanceProfileName(), role.roleName());
        return iamInstanceProfile.arn();
    }

    /**
     * Looks up a profile by name. IAM throws NoSuchEntityException if it does not exist.
     */
    private static InstanceProfile findInstanceProfile(String name) {
        GetInstanceProfileRequest getInstanceProfileRequest = GetInstanceProfileRequest.builder().instanceProfileName(name).build();
        return iamClient.getInstanceProfile(getInstanceProfileRequest).instanceProfile();
    }

    /**
     * Fetches the policy by ARN. IAM errors reach the caller as SDK exceptions.
     */
    private static Policy getPolicy(String arn) throws GSCtlException {
        GetPolicyRequest policyRequest = GetPolicyRequest.builder().policyArn(arn).build();
        return iamClient.getPolicy(policyRequest).policy();
    }

    /**
     * Fetches the role by name. A missing role raises NoSuchEntityException.
     */
    private static Role findRole(String name) {
        GetRoleRequest getRoleRequest = GetRoleRequest.builder().roleName(name).build();
        return iamClient.getRole(getRoleRequest).role();
    }

    /**
     * A profile holds at most one role, so IAM rejects adding a second.
     */
    private static void addRoleToInstanceProfile(String instanceProfileName, String roleName) {
        AddRoleToInstanceProfileRequest request = AddRoleToInstanceProfileRequest.builder()
                .instanceProfileName(instanceProfileName)
                .roleName(roleName)
                .build();
        iamClient.addRoleToInstanceProfile(request);
    }

    private static void removeRoleFromInstanceProfile(String instanceProfileName, String roleName) {
        RemoveRoleFromInstanceProfileRequest request = RemoveRoleFromInstanceProfileRequest.builder()
                .instanceProfileName(instanceProfileName)
                .roleName(roleName)
                .build();
        iamClient.removeRoleFromInstanceProfile(request);
    }

    private static void attachPolicyToRole(String policyArn, String roleName) {
        AttachRolePolicyRequest request = AttachRolePolicyRequest.builder()
                .policyArn(policyArn)
                .roleName(roleName)
                .build();
        iamClient.attachRolePolicy(request);
    }

    /**
     * Detaching a policy that is not attached raises NoSuchEntityException, and callers here do
     * not catch it.
     */
    private static void detachPolicyFromRole(String policyArn, String roleName) {
        DetachRolePolicyRequest request = DetachRolePolicyRequest.builder()
                .policyArn(policyArn)
                .roleName(roleName)
                .build();
        iamClient.detachRolePolicy(request);
    }

    /**
     * Creates an empty profile. addRoleToInstanceProfile must run before the profile grants an
     * instance any permissions.
     */
    private static InstanceProfile createInstanceProfile(String name) {
        CreateInstanceProfileRequest request = CreateInstanceProfileRequest.builder().instanceProfileName(name).build();
        return iamClient.createInstanceProfile(request).instanceProfile();
    }

    private static void deleteInstanceProfile(String iamInstanceProfileName) {
        DeleteInstanceProfileRequest request = DeleteInstanceProfileRequest.builder().instanceProfileName(iamInstanceProfileName).build();
        iamClient.deleteInstanceProfile(request);
    }

    /**
     * policyDocument must be a JSON policy. IAM rejects a name that is already used in the
     * account.
     */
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

    /**
     * The assume-role document decides which principals, such as EC2, may take on this role.
     */
    private static Role createRole(String roleName, String description, String assumeRolePolicyDocument) {
        CreateRoleRequest request = CreateRoleRequest.builder()
                .roleName(roleName)
                .description(description)
                .assumeRolePolicyDocument(assumeRolePolicyDocument)
                .build();
        return iamClient.createRole(request).role();
    }

    /**
     * Fails with DeleteConflictException while the role still has attached policies or belongs to
     * an instance profile, which is why destroyRole and destroyInstanceProfile detach and remove
     * first.
     */
    public static void deleteRole(String name) {
        DeleteRoleRequest request = DeleteRoleRequest.builder().roleName(name).build();
        iamClient.deleteRole(request);
    }
}
