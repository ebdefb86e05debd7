/*
 * Holds an auth token and an account id. The two-argument constructor sets both, the empty one
 * leaves both null for setter-based filling.
 */
package com.mileren.cli.model;

public class SpotinstCredentials {
    private String authToken;
    private String accountId;

    public SpotinstCredentials() {
    }

    public SpotinstCredentials(String authToken, String accountId) {
        this.authToken = authToken;
        this.accountId = accountId;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
