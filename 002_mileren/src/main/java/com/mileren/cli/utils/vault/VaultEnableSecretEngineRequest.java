/*
 * Gson body for mounting a secrets engine: type names the engine, while options and config are
 * optional nested objects omitted when null. setup mounts kv with version 2 and caching disabled.
 */
package com.mileren.cli.utils.vault;

public class VaultEnableSecretEngineRequest {
    private String type;
    private Options options;
    private Config config;

    /**
     * There is no no-argument constructor, so the type must be given up front; setType can still
     * change it.
     */
    public VaultEnableSecretEngineRequest(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public VaultEnableSecretEngineRequest setType(String type) {
        this.type = type;
        return this;
    }

    public Options getOptions() {
        return options;
    }

    public VaultEnableSecretEngineRequest setOptions(Options options) {
        this.options = options;
        return this;
    }

    public Config getConfig() {
        return config;
    }

    public VaultEnableSecretEngineRequest setConfig(Config config) {
        this.config = config;
        return this;
    }

    public static class Options {
        /**
         * setup sets 2; createSecret and readSecret build paths with a data segment to match.
         */
        private Integer version;

        public Options() {
        }

        public Integer getVersion() {
            return version;
        }

        public Options setVersion(Integer version) {
            this.version = version;
            return this;
        }
    }

    public static class Config {
        /**
         * Wrapper Boolean so an unset flag is omitted rather than sent as false.
         */
        private Boolean force_no_cache;

        public Config() {
        }

        public Boolean getForce_no_cache() {
            return force_no_cache;
        }

        public Config setForce_no_cache(Boolean force_no_cache) {
            this.force_no_cache = force_no_cache;
            return this;
        }
    }
}
