package com.mileren.cli.utils.vault;

/**
 * An AWS access key pair, handed from the CLI to the gsctl-api server.
 */
public class AWSCredentials {

    private final String accessKeyId;
    private final String secretAccessKey;

    public AWSCredentials(String accessKeyId, String secretAccessKey) {
        this.accessKeyId = accessKeyId;
        this.secretAccessKey = secretAccessKey;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getSecretAccessKey() {
        return secretAccessKey;
    }
}
