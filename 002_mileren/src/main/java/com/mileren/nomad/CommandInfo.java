/*
 * Collects the settings a process entry point needs from Nomad environment variables and key=value
 * arguments into one Properties object. The environment is read first and the arguments are
 * applied on top. From the result it picks the component, builds a logger whose verbosity comes
 * from the "verbose" key, and offers helpers that turn properties into "--key=value" options for a
 * command line.
 */
package com.mileren.nomad;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class CommandInfo {
    private static final String KEY_VERBOSE = "verbose";
    private static final String KEY_COMPONENT = "component";
    private static final String KEY_COMMAND = "command";

    private final Properties properties;
    private final LightLogger logger;
    private final Component component;


    CommandInfo(String[] args) {
        // Arguments are applied after the environment values, so they win: env name "svc" with
        // argument name=other gives "other".
        properties = toProperties(args, fromEnv());
        component = Component.fromValue(properties.getProperty(KEY_COMPONENT));
        // A missing "verbose" key, or any value other than "true" in any case, leaves the logger
        // quiet.
        boolean verbose = Boolean.parseBoolean(properties.getProperty(KEY_VERBOSE, "false"));
        logger = new LightLogger(verbose);
        logger.verbose("Entry point properties: " + properties);
        logger.verbose("Component: " + component);
    }

    /**
     * The type-specific keys are filled first; because every insert is putIfAbsent, a key already
     * present is never replaced by a later variable.
     */
    private Map<String, String> fromEnv() {
        Map<String, String> map = new HashMap<>();
        putFromEnvByServiceType(map);
        putIfAbsentIfNotNull("pu.resourceUrl" , "NOMAD_META_PU_RESOURCE_URL"  ,  map);
        putIfAbsentIfNotNull("pu.properties"  , "NOMAD_META_PU_PROPERTIES"    , map);
        putIfAbsentIfNotNull("memoryLimit"    , "NOMAD_MEMORY_LIMIT"          , map);
        return map;
    }

    /**
     * Stateful services take name, partition and instance from PU metadata, and backupId is
     * instanceId minus one, so instance 2 gives backupId "1". Other services use the job name, the
     * group name as partitionId and the allocation index with and without the plus-one. An empty
     * or non-numeric instance id variable makes Integer.valueOf throw out of the constructor.
     */
    private void putFromEnvByServiceType(Map<String, String> map) {
        String puType = System.getenv("NOMAD_META_PU_TYPE");
        if (puType != null && puType.equals("STATEFUL")) {
            putIfAbsentIfNotNull("name"        , "NOMAD_META_PU_NAME"        , map);
            putIfAbsentIfNotNull("partitionId" , "NOMAD_META_PU_PARTITION"   , map);
            putIfAbsentIfNotNull("instanceId"  , "NOMAD_META_PU_INSTANCE_ID" , map);
            String instanceId = System.getenv("NOMAD_META_PU_INSTANCE_ID");
            if (instanceId != null)
                map.putIfAbsent("backupId", String.valueOf(Integer.valueOf(instanceId) - 1));
        } else {
            putIfAbsentIfNotNull("name"        , "NOMAD_JOB_NAME"            , map);
            putIfAbsentIfNotNull("partitionId" , "NOMAD_GROUP_NAME"          , map);
            putIfAbsentIfNotNull("instances"   , "NOMAD_META_PU_INSTANCES"   , map);
            putIfAbsentIfNotNull("instanceId"  , "NOMAD_ALLOC_INDEX_PLUS_1"  , map);
            putIfAbsentIfNotNull("backupId"    , "NOMAD_ALLOC_INDEX"         , map);
        }
    }

    /**
     * Unset and empty variables are both skipped, so they never hide a value from elsewhere.
     */
    private void putIfAbsentIfNotNull(String key, String env, Map<String, String> map) {
        String val = System.getenv(env);
        if (val != null && !val.isEmpty())
            map.putIfAbsent(key, val);
    }

    /**
     * Each argument is split at its first '=', so "a=b=c" sets key "a" to "b=c"; an argument with
     * no '=' is reported on stdout and dropped.
     */
    private static Properties toProperties(String[] args, Map<String, String> fromEnv) {
        Properties p = new Properties();
        p.putAll(fromEnv);
        for (String arg : args) {
            int pos = arg.indexOf('=');
            if (pos != -1) {
                p.setProperty(arg.substring(0, pos), arg.substring(pos+1));
            } else {
                System.out.println("Warning: ignored invalid arg [" + arg + "]");
            }
        }
        return p;
    }

    /**
     * Null and empty values count the same, as absent.
     */
    public boolean hasNonEmptyKey(String key) {
        String property = properties.getProperty(key);
        return property != null && !property.isEmpty();
    }

    public Properties getProperties() {
        return properties;
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public LightLogger getLogger() {
        return logger;
    }

    public String getOutputFile() {
        return properties.getProperty(KEY_COMMAND);
    }

    public Component getComponent() {
        return component;
    }

    /**
     * The option name and the property key are the same here.
     */
    public CommandInfo appendOption(List<String> options, String key) {
        return appendOption(options, key, key);
    }

    /**
     * Adds nothing when the property is absent or empty; otherwise with key "memory" and property
     * "memoryLimit" set to 512 it adds "--memory=512". Returns this so calls can be chained.
     */
    public CommandInfo appendOption(List<String> options, String key, String property) {
        if (hasNonEmptyKey(property))
            options.add("--" + key + "=" + properties.getProperty(property));
        return this;
    }

    /**
     * Returned as the raw string from NOMAD_MEMORY_LIMIT or an argument override; it is not parsed
     * or checked.
     */
    public String getNomadMemoryLimitInMB() {
        return properties.getProperty("memoryLimit");
    }
}
