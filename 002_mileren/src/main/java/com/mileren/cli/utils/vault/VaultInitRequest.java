/*
 * Gson body for initializing Vault: how many unseal key shares to create and how many are needed
 * to unseal. initialize sends 1 and 1, so a single key unseals the server.
 */
package com.mileren.cli.utils.vault;

public class VaultInitRequest {
    /**
     * Wrapper types so unset values are omitted from the JSON.
     */
    private Integer secret_shares;
    private Integer secret_threshold;

    public VaultInitRequest() {
    }

    public VaultInitRequest(Integer secret_shares, Integer secret_threshold) {
        this.secret_shares = secret_shares;
        this.secret_threshold = secret_threshold;
    }

    public Integer getSecret_shares() {
        return secret_shares;
    }

    public VaultInitRequest setSecret_shares(Integer secret_shares) {
        this.secret_shares = secret_shares;
        return this;
    }

    public Integer getSecret_threshold() {
        return secret_threshold;
    }

    public VaultInitRequest setSecret_threshold(Integer secret_threshold) {
        this.secret_threshold = secret_threshold;
        return this;
    }
}
