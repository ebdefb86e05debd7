/*
 * Gson target for the token creation reply; only the auth object is mapped, and any other JSON
 * keys are ignored.
 */
package com.mileren.cli.utils.vault;

public class VaultCreateTokenResponse {
    private Auth auth;

    public VaultCreateTokenResponse() {
    }

    public Auth getAuth() {
        return auth;
    }

    public VaultCreateTokenResponse setAuth(Auth auth) {
        this.auth = auth;
        return this;
    }

    /**
     * setup reads client_token as the Nomad token; getAuth returns null when the reply has no auth
     * object.
     */
    public class Auth {
        private String client_token;
        private String accessor;

        public Auth() {
        }

        public String getClient_token() {
            return client_token;
        }

        public Auth setClient_token(String client_token) {
            this.client_token = client_token;
            return this;
        }

        public String getAccessor() {
            return accessor;
        }

        public Auth setAccessor(String accessor) {
            this.accessor = accessor;
            return this;
        }
    }
}
