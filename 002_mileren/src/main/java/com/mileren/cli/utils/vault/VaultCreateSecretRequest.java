/*
 * Gson body for writing a key-value secret: data is sent as the secret's fields, and options is
 * sent only when set.
 */
package com.mileren.cli.utils.vault;

import java.util.Map;

public class VaultCreateSecretRequest {
    private Options options;
    private Map<String, Object> data;

    public Options getOptions() {
        return options;
    }

    public VaultCreateSecretRequest setOptions(Options options) {
        this.options = options;
        return this;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public VaultCreateSecretRequest setData(Map<String, Object> data) {
        this.data = data;
        return this;
    }

    public static class Options {
        /**
         * A primitive, so once Options is attached it is always sent, as 0 if never set;
         * storeClusterData never attaches Options.
         */
        private int cas;
        public Options() {
        }

        public Options(int cas) {
            this.cas = cas;
        }

        public int getCas() {
            return cas;
        }

        public Options setCas(int cas) {
            this.cas = cas;
            return this;
        }
    }


}
