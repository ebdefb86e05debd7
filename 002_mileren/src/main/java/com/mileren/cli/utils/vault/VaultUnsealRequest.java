/*
 * Gson body for the unseal call, carrying one key share; unseal sends the first key returned by
 * initialize.
 */
package com.mileren.cli.utils.vault;

public class VaultUnsealRequest {
    private String key;

    public VaultUnsealRequest() {
    }

    public VaultUnsealRequest(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public VaultUnsealRequest setKey(String key) {
        this.key = key;
        return this;
    }
}
