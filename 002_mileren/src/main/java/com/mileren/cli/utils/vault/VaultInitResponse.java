/*
 * Gson target for the initialization reply: the unseal keys in two encodings and the root token.
 */
package com.mileren.cli.utils.vault;

import java.util.List;

public class VaultInitResponse {
    /**
     * setup requests one share and stores only keys.get(0) as the unseal key.
     */
    private List<String> keys;
    private List<String> keys_base64;
    /**
     * setup uses this as clientToken for every later call.
     */
    private String root_token;

    public VaultInitResponse() {
    }

    public List<String> getKeys() {
        return keys;
    }

    public VaultInitResponse setKeys(List<String> keys) {
        this.keys = keys;
        return this;
    }

    public List<String> getKeys_base64() {
        return keys_base64;
    }

    public VaultInitResponse setKeys_base64(List<String> keys_base64) {
        this.keys_base64 = keys_base64;
        return this;
    }

    public String getRoot_token() {
        return root_token;
    }

    public VaultInitResponse setRoot_token(String root_token) {
        this.root_token = root_token;
        return this;
    }
}
