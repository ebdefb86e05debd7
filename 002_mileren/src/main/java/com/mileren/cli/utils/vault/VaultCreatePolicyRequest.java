/*
 * Gson body for an ACL policy write; policy holds the rule text that createPolicy joins with
 * newlines.
 */
package com.mileren.cli.utils.vault;

public class VaultCreatePolicyRequest {
    private String policy;

    public VaultCreatePolicyRequest() {
    }

    public VaultCreatePolicyRequest(String policy) {
        this.policy = policy;
    }

    public String getPolicy() {
        return policy;
    }

    public VaultCreatePolicyRequest setPolicy(String policy) {
        this.policy = policy;
        return this;
    }
}
