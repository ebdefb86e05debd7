/*
 * Holds one ACL token as three strings: secret id, accessor id and name. The no-argument
 * constructor leaves all three null. Each setter returns the same instance, so calls chain, as in
 * new ACLToken().setName("a").setSecretId("s").
 */
package com.mileren.cli.model;

public class ACLToken {
    private String secretId;
    private String accessorId;
    private String name;

    public ACLToken(){}

    public ACLToken(String secretId, String accessorId, String name) {
        this.secretId = secretId;
        this.accessorId = accessorId;
        this.name = name;
    }

    public String getSecretId() {
        return secretId;
    }

    public ACLToken setSecretId(String secretId) {
        this.secretId = secretId;
        return this;
    }

    public String getAccessorId() {
        return accessorId;
    }

    public ACLToken setAccessorId(String accessorId) {
        this.accessorId = accessorId;
        return this;
    }

    public String getName() {
        return name;
    }

    public ACLToken setName(String name) {
        this.name = name;
        return this;
    }
}
