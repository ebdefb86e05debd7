/*
 * Mutable holder for an unseal key, a vault token and a nomad token. Each setter returns this, so
 * values can be chained, as in new VaultData().setVaultToken(t).setNomadToken(n).
 */
package com.mileren.cli.model.vault;

public class VaultData {
    private String unsealKey;
    private String vaultToken;
    private String nomadToken;

    public VaultData() {

    }

    /**
     * nomadToken stays null here until setNomadToken is called.
     */
    public VaultData(String unsealKey, String vaultToken) {
        this.unsealKey = unsealKey;
        this.vaultToken = vaultToken;
    }

    public String getUnsealKey() {
        return unsealKey;
    }

    public VaultData setUnsealKey(String unsealKey) {
        this.unsealKey = unsealKey;
        return this;
    }

    public String getVaultToken() {
        return vaultToken;
    }

    public VaultData setVaultToken(String vaultToken) {
        this.vaultToken = vaultToken;
        return this;
    }

    public String getNomadToken() {
        return nomadToken;
    }

    public VaultData setNomadToken(String nomadToken) {
        this.nomadToken = nomadToken;
        return this;
    }
}
