/*
 * Keeps one lazily built EC2 client per thread, using the credentials passed to initialize or,
 * when none were set, the SDK's default credential chain. get builds the thread's client on first
 * use, but under Nomad it throws instead of falling back to default credentials. close removes the
 * thread's entry before closing the client, so a later get on that thread starts a new one.
 */
package com.mileren.cli.utils.aws;

import com.mileren.cli.utils.gsctl.GSCtlUtils;
import com.mileren.cli.utils.vault.AWSCredentials;
import com.mileren.internal.utils.LazySingleton;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.retry.RetryPolicy;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.Ec2ClientBuilder;

public class Ec2ClientHolder {

    /**
     * Holding one entry per thread means credentials set on one thread never reach clients used by
     * other threads.
     */
    private static final ThreadLocal<LazyClient> holder = new ThreadLocal<>();

    /**
     * If credentials are provided they are used for the client of the current thread,
     * otherwise the client falls back to the AWS default credential chain.
     */
    public static void initialize(AWSCredentials awsCredentials) {
        // Null credentials leave any entry the thread already holds unchanged.
        if (awsCredentials != null) {
            holder.set(new LazyClient(awsCredentials.getAccessKeyId(), awsCredentials.getSecretAccessKey()));
        }
    }

    public static Ec2Client get() {
        LazyClient lazyClient = holder.get();
        if (lazyClient == null) {
            if(GSCtlUtils.isInNomad) {
                throw new RuntimeException("Failed to initialize client - credentials weren't provided");
            }
            lazyClient = new LazyClient();
            holder.set(lazyClient);
        }
        return lazyClient.getOrCreate();
    }

    public static void close() {
        LazySingleton<Ec2Client> ec2 = holder.get();
        if (ec2 != null) {
            holder.remove();
            ec2.getOrCreate().close();
        }
    }

    private static class LazyClient extends LazySingleton<Ec2Client> {

        LazyClient(String accessKey, String secretKey) {
            super(() -> create(() -> AwsBasicCredentials.create(accessKey, secretKey)));
        }

        LazyClient() {
            super(() -> create(null));
        }

        private static Ec2Client create(AwsCredentialsProvider awsCredentialsProvider) {
            Ec2ClientBuilder builder = Ec2Client.builder()
                    .overrideConfiguration(ClientOverrideConfiguration.builder().retryPolicy(RetryPolicy.builder().numRetries(10).build()).build());
            // A null provider keeps the builder's default credential chain.
            if (awsCredentialsProvider != null)
                builder.credentialsProvider(awsCredentialsProvider);
            return builder.build();
        }
    }

}
