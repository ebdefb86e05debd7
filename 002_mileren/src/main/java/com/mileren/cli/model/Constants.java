/*
 * Shared constants for the CLI: file and directory names, machine tag keys, placeholder parameter
 * texts, default policy, instance profile and role names, service names, a manager dump property
 * with its default, and the backup folder layout.
 */
package com.mileren.cli.model;

public class Constants {

    public static final String GSCTL_DIR = ".gsctl";
    public static final String DYNAMIC_RESOURCES_FILENAME = "resources.yaml";
    public static final String CLUSTER_YAML = "cluster.yaml";
    public static final String SERVICES_YAML = "services.yaml";
    public static final String GSCTL_YAML = "gsctl.yaml";
    public static final String ORIGINAL_CLUSTER_FILENAME = "cluster.yaml.org";
    public static final String BACKUP_CLUSTER_FILENAME = "cluster.yaml.backup";
    public static final String HOSTS_FILENAME = "hosts.yaml";
    /**
     * Tag keys: machine.profile.name, Name and, further down, component.name.
     */
    public static final String MACHINE_PROFILE_NAME_TAG = "machine.profile.name";
    public static final String MACHINE_NAME_TAG = "Name";
    /**
     * Placeholder texts in angle brackets, for parameters that must be filled in or are generated.
     */
    public static final String DEFAULT_REQUIRED_PARAM = "<required parameter>";
    public static final String DEFAULT_AUTO_GENERATE_PARAM = "<auto-generate>";
    /**
     * These three end in an underscore, so further text is meant to follow them.
     */
    public static final String DEFAULT_POLICY_NAME = "GS_CLUSTER_POLICY_";
    public static final String DEFAULT_INSTANCE_PROFILE_NAME = "GS_CLUSTER_INSTANCE_PROFILE_";
    public static final String DEFAULT_ROLE_NAME = "GS_CLUSTER_ROLE_";
    public static final String LOCAL_VOLUME = "localVolume";
    public static final String INBOUND_RULE_DESCRIPTION = "GSCTL instance";
    public static final String MANAGER_SSL_ENABLED_PROPERTY = "sslEnabled";
    public static final String INFLUXDB = "influxdb";
    public static final String GRAFANA = "grafana";
    public static final String ZEPPELIN = "zeppelin";
    public static final String ZIPKIN = "zipkin";
    public static final String TELEGRAF = "telegraf";
    public static final String MANAGER = "manager";
    public static final String MANAGER_TASK = "script";
    public static final String KAFKA = "kafka";
    public static final String MONGODB = "mongodb";
    public static final String POSTGRESQL = "postgresql";
    public static final String GSCTLAPI = "gsctl-api";
    public static final String GSCTLAPI_TASK = "server";
    /**
     * A property key paired with its Integer default of 50.
     */
    public static final String MANAGER_DUMP_MAX_ITERATIONS_PROPERTY = "java.elasticgrid.dump.maxManagerLogIterations";
    public static final Integer MANAGER_DUMP_MAX_ITERATIONS_DEFAULT = 50;
    public static final String BACKUP_DIR_SUFFIX = ".backup";
    //Backup directory folder names
    public static final String BACKUP_DIR_SERVICES_FOLDER_NAME = "services";
    /**
     * Names inside the backup directory: a dashboards folder beside services, ".job" for service
     * files and ".dash" for dashboard files.
     */
    public static final String BACKUP_DIR_SERVICES_DASHBOARDS_FOLDER_NAME = "dashboards";
    public static final String BACKUP_DIR_SERVICE_FILE_EXTENSION = ".job";
    public static final String BACKUP_DIR_SERVICE_DASHBOARD_FILE_EXTENSION = ".dash";
    public static final String MACHINE_COMPONENT_NAME_TAG = "component.name";
}
