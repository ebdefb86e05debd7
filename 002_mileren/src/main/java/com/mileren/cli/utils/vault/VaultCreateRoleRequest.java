/*
 * Gson body for creating a token role; field names are the JSON keys, and null wrapper fields are
 * left out because Gson skips nulls by default.
 */
package com.mileren.cli.utils.vault;

public class VaultCreateRoleRequest {
    /**
     * setup passes the policy name nomad-server here.
     */
    String disallowed_policies;
    /**
     * setup passes 0 through the constructor.
     */
    Integer token_explicit_max_ttl;
    Boolean orphan;
    /**
     * Seconds, not a duration string: setup passes 72 * 60 * 60 = 259200, the same span as the 72h
     * ttl given to the Nomad token.
     */
    Integer token_period; // "3d" in sec
    Boolean renewable;

    public VaultCreateRoleRequest() {
    }

    /**
     * Argument order follows the fields, so in setup the first value is the disallowed policy and
     * the fourth the period in seconds.
     */
    public VaultCreateRoleRequest(String disallowed_policies, Integer token_explicit_max_ttl, Boolean orphan, Integer token_period, Boolean renewable) {
        this.disallowed_policies = disallowed_policies;
        this.token_explicit_max_ttl = token_explicit_max_ttl;
        this.orphan = orphan;
        this.token_period = token_period;
        this.renewable = renewable;
    }

    public String getDisallowed_policies() {
        return disallowed_policies;
    }

    public VaultCreateRoleRequest setDisallowed_policies(String disallowed_policies) {
        this.disallowed_policies = disallowed_policies;
        return this;
    }

    public Integer getToken_explicit_max_ttl() {
        return token_explicit_max_ttl;
    }

    public VaultCreateRoleRequest setToken_explicit_max_ttl(Integer token_explicit_max_ttl) {
        this.token_explicit_max_ttl = token_explicit_max_ttl;
        return this;
    }

    public Boolean getOrphan() {
        return orphan;
    }

    public VaultCreateRoleRequest setOrphan(Boolean orphan) {
        this.orphan = orphan;
        return this;
    }

    public Integer getToken_period() {
        return token_period;
    }

    public VaultCreateRoleRequest setToken_period(Integer token_period) {
        this.token_period = token_period;
        return this;
    }

    public Boolean getRenewable() {
        return renewable;
    }

    public VaultCreateRoleRequest setRenewable(Boolean renewable) {
        this.renewable = renewable;
        return this;
    }
}
