/*
 * Gson target for reading a secret, mirroring a reply nested two levels deep as data.data;
 * getClusterData returns the inner map holding the stored fields.
 */
package com.mileren.cli.utils.vault;

import java.util.Map;

public class VaultReadSecretResponse {
    private Data data;

    public VaultReadSecretResponse() {
    }

    public Data getData() {
        return data;
    }

    public VaultReadSecretResponse setData(Data data) {
        this.data = data;
        return this;
    }

    public static class Data {
        /**
         * Gson fills this with its default types, so stored strings come back as String and
         * numbers as Double.
         */
        private Map<String, Object> data;

        public Data() {
        }

        public Map<String, Object> getData() {
            return data;
        }

        public Data setData(Map<String, Object> data) {
            this.data = data;
            return this;
        }
    }
}
