/*
 * Gson body for the token creation call, with field names used as JSON keys; any field left null
 * is omitted from the JSON because Gson skips nulls by default. Chained setters return this so a
 * request can be built in one expression.
 */
package com.mileren.cli.utils.vault;

import java.util.List;
import java.util.Map;

public class VaultCreateTokenRequest {
    /**
     * Left null by both constructors, so it is only sent when setId is called.
     */
    private String id;
    private String role_name;
    /**
     * setup passes default and nomad-server.
     */
    private List<String> policies;
    /**
     * Free-form string pairs; setup sends one entry, user mapped to nomad-server.
     */
    private Map<String, String> meta;
    /**
     * setup sets this to true through the constructor.
     */
    private Boolean no_parent;
    private Boolean no_default_policy;
    private Boolean renewable;
    /**
     * A duration string such as 72h in setup, unlike the integer seconds used by
     * VaultCreateRoleRequest.
     */
    private String ttl;
    private String type;
    /**
     * Also a string here, while the role request's explicit max TTL is an Integer.
     */
    private String explicit_max_ttl;
    private String display_name;
    /**
     * Integer rather than int so that an unset count stays null and is not sent as 0.
     */
    private Integer num_uses;
    /**
     * Same string format as ttl, separate from the role's integer token_period.
     */
    private String period;
    private String entity_alias;

    /**
     * Needed for building a request purely through the chained setters.
     */
    public VaultCreateTokenRequest() {
    }

    /**
     * Sets only the five fields setup needs; every other field stays null and does not appear in
     * the request body.
     */
    public VaultCreateTokenRequest(List<String> policies, Map<String, String> meta, Boolean no_parent, Boolean renewable, String ttl) {
        this.policies = policies;
        this.meta = meta;
        this.no_parent = no_parent;
        this.renewable = renewable;
        this.ttl = ttl;
    }

    public String getId() {
        return id;
    }

    public VaultCreateTokenRequest setId(String id) {
        this.id = id;
        return this;
    }

    public String getRole_name() {
        return role_name;
    }

    public VaultCreateTokenRequest setRole_name(String role_name) {
        this.role_name = role_name;
        return this;
    }

    public List<String> getPolicies() {
        return policies;
    }

    public VaultCreateTokenRequest setPolicies(List<String> policies) {
        this.policies = policies;
        return this;
    }

    public Map<String, String> getMeta() {
        return meta;
    }

    public VaultCreateTokenRequest setMeta(Map<String, String> meta) {
        this.meta = meta;
        return this;
    }

    public Boolean getNo_parent() {
        return no_parent;
    }

    public VaultCreateTokenRequest setNo_parent(Boolean no_parent) {
        this.no_parent = no_parent;
        return this;
    }

    public Boolean getNo_default_policy() {
        return no_default_policy;
    }

    public VaultCreateTokenRequest setNo_default_policy(Boolean no_default_policy) {
        this.no_default_policy = no_default_policy;
        return this;
    }

    public Boolean getRenewable() {
        return renewable;
    }

    public VaultCreateTokenRequest setRenewable(Boolean renewable) {
        this.renewable = renewable;
        return this;
    }

    public String getTtl() {
        return ttl;
    }

    public VaultCreateTokenRequest setTtl(String ttl) {
        this.ttl = ttl;
        return this;
    }

    public String getType() {
        return type;
    }

    public VaultCreateTokenRequest setType(String type) {
        this.type = type;
        return this;
    }

    public String getExplicit_max_ttl() {
        return explicit_max_ttl;
    }

    public VaultCreateTokenRequest setExplicit_max_ttl(String explicit_max_ttl) {
        this.explicit_max_ttl = explicit_max_ttl;
        return this;
    }

    public String getDisplay_name() {
        return display_name;
    }

    public VaultCreateTokenRequest setDisplay_name(String display_name) {
        this.display_name = display_name;
        return this;
    }

    public Integer getNum_uses() {
        return num_uses;
    }

    public VaultCreateTokenRequest setNum_uses(Integer num_uses) {
        this.num_uses = num_uses;
        return this;
    }

    public String getPeriod() {
        return period;
    }

    public VaultCreateTokenRequest setPeriod(String period) {
        this.period = period;
        return this;
    }

    public String getEntity_alias() {
        return entity_alias;
    }

    public VaultCreateTokenRequest setEntity_alias(String entity_alias) {
        this.entity_alias = entity_alias;
        return this;
    }
}
