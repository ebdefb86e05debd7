/*
 * Manages processing units on Kubernetes by creating, editing and deleting a custom resource for
 * each unit, and by reading the StatefulSets and pods that back them. Deploy fills placeholder
 * templates from the unit's config into a YAML document and creates it as a custom resource.
 * Undeploy deletes that resource, and horizontal scaling rewrites its partition count and its
 * per-partition resource entries. Vertical scaling edits one partition's limits, then polls the
 * matching StatefulSet until the rollout finishes; on failure it reverts the edit and deletes an
 * unschedulable pod. Every custom-resource call first looks up the pu CRD by name. The errMsg and
 * brokenPod fields carry failure details from the polling helpers back to the scaling method.
 */
package org.ralrario.admin.internal.driver;

import com.mileren.api.InternalApi;
import com.mileren.internal.cluster.UndeployedPuMetaData;
import com.mileren.internal.version.PlatformVersion;
import com.mileren.internal.zookeeper.ZNodePathFactory;

import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodCondition;
import io.fabric8.kubernetes.api.model.PodList;
import io.fabric8.kubernetes.api.model.Quantity;
import io.fabric8.kubernetes.api.model.apiextensions.CustomResourceDefinition;
import io.fabric8.kubernetes.api.model.apps.StatefulSet;
import io.fabric8.kubernetes.api.model.apps.StatefulSetStatus;
import io.fabric8.kubernetes.client.DefaultKubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientException;
import io.fabric8.kubernetes.client.dsl.FilterWatchListDeletable;
import io.fabric8.kubernetes.client.dsl.NonNamespaceOperation;
import io.fabric8.kubernetes.client.dsl.PodResource;
import io.fabric8.kubernetes.client.dsl.Resource;
import io.fabric8.kubernetes.client.dsl.RollableScalableResource;
import io.fabric8.kubernetes.client.dsl.base.CustomResourceDefinitionContext;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ralrario.admin.AdminException;
import org.ralrario.admin.internal.admin.InternalAdmin;
import org.ralrario.admin.internal.driver.k8s.CustomResourceWrapper;
import org.ralrario.admin.internal.driver.k8s.ResourcesWrapper;
import org.ralrario.admin.internal.grafana.GrafanaDashboardsLifecycleHandler;
import org.ralrario.admin.internal.pu.quiesce.QuiesceManager;
import org.ralrario.admin.internal.pu.quiesce.ZookeeperQuiesceManager;
import org.ralrario.admin.internal.pu.scale_vertical.PuScaleVStatusChangedEventListener;
import org.ralrario.admin.internal.space.events.InternalSpaceDeleteInstancePersistentDataEventListener;
import org.ralrario.admin.pu.ProcessingUnit;
import org.ralrario.admin.pu.ProcessingUnitType;
import org.ralrario.admin.pu.config.ProcessingUnitConfig;
import com.mileren.gsctl.server.service.ResourcesResponse;
import com.mileren.cli.model.ServiceType;

/**
 * Driver that applies changes through a single fabric8 client; the zookeeper bookkeeping it uses
 * (hasZkNode, attributeStore, logger) is inherited from InternalAdminDriver.
 */
@InternalApi
public class KubernetesAdminDriver extends InternalAdminDriver {

    private final QuiesceManager quiesceManager;
    /**
     * Built with the library's default configuration, so the cluster address and the namespace
     * returned by getNamespace come from the environment the process runs in.
     */
    private final KubernetesClient kubernetesClient;
    /**
     * Name of the last pod that arePodsInValidState found unschedulable, or null once a check
     * passes; deleteBrokenPod acts on it during a vertical-scale rollback.
     */
    private String brokenPod;
    /**
     * Last failure message, shared by all calls on this instance; assertScaleSuccessful and
     * arePodsInValidState overwrite it, and scaleUpDownUnsafe builds its exception text from it.
     */
    String errMsg = "";

    public KubernetesAdminDriver(InternalAdmin admin) {
        super(admin);
        // Quiesce state is kept in the same attribute store the superclass uses for deploy
        // bookkeeping.
        quiesceManager = new ZookeeperQuiesceManager(attributeStore);
        kubernetesClient = new DefaultKubernetesClient();
        // Dashboards are created each time a driver is constructed, before any deploy call.
        GrafanaDashboardsLifecycleHandler.getInstance().createGeneralDashboard();
        GrafanaDashboardsLifecycleHandler.getInstance().createK8SDashboard();
    }

    @Override
    public QuiesceManager getQuiesceManager() {
        return quiesceManager;
    }

    @Override
    public boolean isDeployed(String puName) {
        // Answers from the zookeeper node alone; the custom resource in Kubernetes is not
        // consulted.
        return hasZkNode(puName);
    }

    @Override
    protected void deploy(ProcessingUnitConfig puConfig, String applicationName) {
        logger.info("====> [KubernetesAdminDriver] before Deploy puConfig.getName=" + puConfig.getName() + "<====");
        try {
            // YAML is rendered before the CRD lookup, so invalid limits or web properties fail
            // before any call to the cluster.
            String puYaml = createPuYaml(puConfig);
            createCustomResource(assertPuCrdExists(), puYaml);
        } catch (AdminException | IllegalArgumentException deployException) {
            try {
                if (hasZkNode(puConfig.getName())) {
                    logger.warn("Purging orphan pu [" + puConfig.getName() + "] node in zookeeper (was not deployed properly)");
                    attributeStore.remove(ZNodePathFactory.processingUnit(puConfig.getName()), true);
                }
                throw deployException;
            } catch (IOException e) {
                logger.error("Failed to deploy and remove processing unit [" + puConfig.getName() + "] from zookeeper", deployException);
                throw new AdminException("Fail to remove processing unit [" + puConfig.getName() + "] from zookeeper", e);
            }
        }
        logger.debug("====> [KubernetesAdminDriver] after Deploy puConfig.getName=" + puConfig.getName() + " <====");
    }

    @Override
    public void deleteSpaceInstancesPersistentData(UndeployedPuMetaData puMetaData, String spaceName,
                                                   InternalSpaceDeleteInstancePersistentDataEventListener listener) {
        // Always throws; persistent-data deletion has no Kubernetes implementation in this driver.
        throw new UnsupportedOperationException("This operation is currently not supported for ElasticGrid");
    }

    /**
     * Builds the custom-resource YAML as PU_TEMPLATE, followed by the optional memory-volume and
     * service blocks. The result depends on call order: keys are removed from the config's
     * context-property map as they are read, and the remaining map is serialized into
     * pu.properties at the point where that happens.
     */
    private String createPuYaml(ProcessingUnitConfig puConfig) {
        // memory and cpu are removed before pu.properties is built, so they appear only as
        // resource limits; a missing memory value defaults to 400Mi.
        String memoryProperty = puConfig.getContextProperties().remove("memory");
        String memory = memoryProperty == null ? "400Mi" : memoryProperty;

        String cpuProperty = puConfig.getContextProperties().remove("cpu");
        // cpu has no default; a null value renders as the literal null in the limits block.
        String cpu = cpuProperty;

        // Rejects bad limits with IllegalArgumentException, which deploy catches to run its
        // zookeeper cleanup.
        validateLimits(memory, cpu);

        String processingUnitUrl = puConfig.getProcessingUnit();
        Map<String, Object> properties = new HashMap<>();

        // Environment values are read per call; a missing variable renders as null in the YAML.
        String managerName = System.getenv("GS_MANAGER_NAME");

        ServiceType type = getServiceType(puConfig);

        // Stateful units render "partitions: N" and an ha flag that is true only when the backup
        // count is above zero, for example 1 backup gives true and a null count gives false. Other
        // units render "instances: N", and ha renders as null because String.valueOf(null) yields
        // "null".
        if (type.equals(ServiceType.STATEFUL)) {
            Integer backups = puConfig.getNumberOfBackups();
            boolean ha = backups != null && backups > 0;
            properties.put("ha", ha);
            properties.put("partitionsOrInstances", "partitions: " + puConfig.getNumberOfInstances());
        } else {
            properties.put("ha", null);
            properties.put("partitionsOrInstances", "instances: " + puConfig.getNumberOfInstances());
        }

        if (type.equals(ServiceType.WEB)) {
            // Web units must name both web.port and web.nodePort before any YAML is produced.
            validateWebAppDeploymentProperties(puConfig.getContextProperties());
        }

        // Serialized after memory and cpu are removed but before image.tag and image.repository
        // are removed, so those two keys are still in this string.
        String contextProperties = contextPropertiesToString(puConfig.getContextProperties());

        Integer maxInstancesPerMachine = puConfig.getMaxInstancesPerMachine();

        // Anti-affinity is enabled only when the config allows exactly one instance per machine;
        // null or any other count gives false.
        properties.put("antiAffinity.enabled", maxInstancesPerMachine != null && maxInstancesPerMachine == 1);

        // The name is always double-quoted so a numeric-looking name such as 123 stays a YAML
        // string.
        properties.put("name", yamlQuoted(String.valueOf(puConfig.getName())));
        properties.put("manager.name", yamlValue(managerName));
        properties.put("resourceUrl", yamlValue(processingUnitUrl));

        // Quote characters are stripped from a supplied tag before it is quoted again; without
        // one, the platform's Docker tag is used.
        String imageTag = removeQuotationFromString(puConfig.getContextProperties().remove("image.tag"));
        properties.put("image.tag",
                yamlQuoted(String.valueOf((imageTag != null) ? imageTag : PlatformVersion.getInstance().getDockerTag())));

        properties.put("image.repository", yamlValue(puConfig.getContextProperties().remove("image.repository")));
        properties.put("resources.limits.cpu", yamlValue(cpu));
        properties.put("resources.limits.memory", yamlValue(memory));
        properties.put("pu.properties", yamlValue(contextProperties));
        // The license value from the environment is escaped by yamlValue like every other
        // free-text field.
        properties.put("license", yamlValue(System.getenv("GS_LICENSE")));

        // Both flags are read with get rather than remove, so they stay in the map, which
        // pu.properties has already captured.
        String memoryXtendProperty = puConfig.getContextProperties().get("space.mx.rocksdb.enabled");
        String serviceType = puConfig.getContextProperties().get("service.type");

        // The PU template is filled before storage and service keys are added to properties, which
        // is harmless because the template has no such placeholders.
        String puYaml = replace(PU_TEMPLATE, properties);
        // Only the exact string "true" appends the memory-volume block; storage size and class
        // come from volumeStorageSize and volumeStorageClassName.
        if ("true".equals(memoryXtendProperty)) {
            properties.put("storage.size", yamlValue(puConfig.getContextProperties().get("volumeStorageSize")));
            properties.put("storage.className", yamlValue(puConfig.getContextProperties().get("volumeStorageClassName")));
            String memoryXtend = replace(MEMORYXTEND_TEMPLATE, properties);
            puYaml = puYaml + memoryXtend;
        }

        // A service block is appended only when service.type is set; lrmi.enabled defaults to
        // false and service.port to 8200.
        if (serviceType != null) {
            properties.put("service.type", yamlValue(serviceType));

            String lrmi = puConfig.getContextProperties().get("lrmi.enabled");
            properties.put("lrmi.enabled", lrmi == null ? false : yamlValue(lrmi));

            String port = puConfig.getContextProperties().get("service.port");
            properties.put("service.port", port == null ? 8200 : yamlValue(port));

            String targetPort = puConfig.getContextProperties().get("service.targetPort");
            properties.put("service.targetPort", yamlValue(targetPort));

            String initialPort = puConfig.getContextProperties().get("service.initialNodePort");
            // The whole line, key included, is the placeholder value, so the template's
            // "{{service.initialNodePort}}" becomes, for example, "service.initialNodePort:
            // 30100"; an unset value renders as "service.initialNodePort: null".
            properties.put("service.initialNodePort", "service.initialNodePort: " + yamlValue(initialPort));

            String serviceInCRD = replace(SERVICE_TEMPLATE, properties);
            puYaml = puYaml + serviceInCRD;
        }

        return puYaml;
    }

    /**
     * Removes every double-quote character and passes null through.
     */
    private String removeQuotationFromString(String s) {
        if (s != null) {
            return s.replace("\"", "");
        }
        return null;
    }

    /**
     * Both keys must be present, and web.nodePort must parse as an int inside 30000-32767, the
     * default Kubernetes NodePort range. A non-numeric value fails in parseInt with
     * NumberFormatException, and 29999 or 32768 fails the range check.
     */
    private static void validateWebAppDeploymentProperties(Map<String, String> properties) {
        if (!properties.containsKey("web.port")) {
            throw new IllegalArgumentException("Web application deployment must contains web.port property");
        }
        if (!properties.containsKey("web.nodePort")) {
            throw new IllegalArgumentException("Web application deployment must contains web.nodePort property");
        }
        // verify that nodePort is within range
        int nodePort = Integer.parseInt(properties.get("web.nodePort"));
        if (!(30000 <= nodePort && 32767 >= nodePort))
        {
            throw new IllegalArgumentException(
                    "Invalid node port - web.nodePort property must be in the range of 30000-32767");
        }
    }

    /**
     * Joins entries as key=value separated by ';', for example {a=1, b=2} gives "a=1;b=2" in the
     * map's iteration order; an empty map gives an empty string.
     */
    private static String contextPropertiesToString(Map<String, String> map) {
        StringBuilder mapAsString = new StringBuilder();
        for (String key : map.keySet()) {
            mapAsString.append(key + "=" + map.get(key) + ";");
        }
        // drop the trailing separator, if any
        if (mapAsString.length() > 0) {
            mapAsString.deleteCharAt(mapAsString.length() - 1);
        }
        return mapAsString.toString();
    }

    private static boolean isDefined(String str) {
        // True only for a non-null string with at least one character.
        return str != null && str.length() > 0;
    }

    /**
     * Chooses the kind of service from the resource URL and cluster schema. A URL ending in .war,
     * in any case, means WEB. A cluster schema or the exact URL /templates/datagrid means
     * STATEFUL, and anything else is STATELESS. Without a URL, only the schema decides.
     */
    private ServiceType getServiceType(final ProcessingUnitConfig puConfig) {
        if (puConfig.getProcessingUnit() != null) {
            if (puConfig.getProcessingUnit().toLowerCase().endsWith(".war")) {
                return ServiceType.WEB;
            }
            if (isDefined(puConfig.getClusterSchema()) || puConfig.getProcessingUnit().equals("/templates/datagrid")) {
                return ServiceType.STATEFUL;
            } else {
                return ServiceType.STATELESS;
            }
        }
        if (isDefined(puConfig.getClusterSchema())) {
            return ServiceType.STATEFUL;
        } else {
            return ServiceType.STATELESS;
        }
    }

    /**
     * Lines are joined with the platform line separator. {{partitionsOrInstances}} stands alone on
     * a line because its value carries its own key. Values arrive already escaped by yamlValue or
     * yamlQuoted, or as booleans and null.
     */
    private static final String PU_TEMPLATE =
            String.join(System.lineSeparator(),
                    "apiVersion: \"mileren.com/v1\"",
                    "kind: ProcessingUnit",
                    "metadata:",
                    "  name: {{name}}",
                    "spec:",
                    "  license: {{license}}",
                    "  {{partitionsOrInstances}}",
                    "  ha: {{ha}}",
                    "  antiAffinity: {{antiAffinity.enabled}}",
                    "  properties: {{pu.properties}}",
                    "  resourceUrl: {{resourceUrl}}",
                    "  image:",
                    "    repository: {{image.repository}}",
                    "    tag: {{image.tag}}",
                    "  manager:",
                    "    name: {{manager.name}}",
                    "  resources:",
                    "  - id:",
                    "    limits:",
                    "      cpu: {{resources.limits.cpu}}",
                    "      memory: {{resources.limits.memory}}");

    /**
     * Starts with an empty element, so the join opens with a line separator and the block begins
     * on a new line after the PU text; the two-space indent nests it under spec.
     */
    private static final String MEMORYXTEND_TEMPLATE =
            String.join(System.lineSeparator(),
                    "",
                    "  memoryXtendVolume:",
                    "    enabled: true",
                    "    volumeMount:",
                    "       name: mx-volume",
                    "       mountPath: /opt/mileren/work/memoryxtend",
                    "    volumeClaimTemplate:",
                    "       storage: {{storage.size}}",
                    "       storageClassName: {{storage.className}}"
            );

    /**
     * Same leading empty element and spec-level indent as the memory-volume block, so it can be
     * appended directly after either the PU text or that block.
     */
    private static final String SERVICE_TEMPLATE =
            String.join(System.lineSeparator(),
                    "",
                    "  service:",
                    "    type: {{service.type}}",
                    "    lrmi:",
                    "       enabled: {{lrmi.enabled}}",
                    "    port: {{service.port}}",
                    "    {{service.initialNodePort}}",
                    "    targetPort: {{service.targetPort}}"
            );

    /**
     * Captures the key between double braces, for example "name" from {{name}}.
     */
    private static final Pattern TEMPLATE_PLACEHOLDER = Pattern.compile("\\{\\{([^}]+)}}");

    /**
     * Characters that may appear unquoted in YAML output; anything else forces quoting.
     */
    private static final Pattern YAML_PLAIN_SCALAR = Pattern.compile("[A-Za-z0-9._/-]*");

    /**
     * Replaces each {{key}} with String.valueOf of its mapped value and leaves unknown
     * placeholders untouched. A key mapped to null becomes the text null, and booleans become true
     * or false.
     */
    private static String replace(String template, Map<String, Object> properties) {
        Matcher matcher = TEMPLATE_PLACEHOLDER.matcher(template);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String key = matcher.group(1);
            String replacement = properties.containsKey(key) ? String.valueOf(properties.get(key)) : matcher.group(0);
            // quoteReplacement stops '$' and '\' in values from being read as group references by
            // appendReplacement.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Leaves values made only of letters, digits and . _ / - unquoted, for example 400Mi or 500m,
     * and double-quotes everything else, for example a b becomes "a b". Null passes through and
     * later renders as null.
     */
    private static String yamlValue(String value) {
        if (value == null) {
            return null;
        }
        // A bare "-" is quoted because YAML would read it as the start of a sequence entry.
        if (YAML_PLAIN_SCALAR.matcher(value).matches() && !value.equals("-")) {
            return value;
        }
        return yamlQuoted(value);
    }

    private static String yamlQuoted(String value) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    // Covers C0 controls, DEL and C1 controls, plus the Unicode line and paragraph
                    // separators, which YAML would otherwise treat as line breaks.
                    if (c < 0x20 || (c >= 0x7f && c <= 0x9f) || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }

    /**
     * Creates the resource in the driver's namespace from the raw YAML; an IOException from the
     * client becomes an AdminException.
     */
    private void createCustomResource(CustomResourceDefinition crd, String yaml){
        try {
            kubernetesClient.customResource(CustomResourceDefinitionContext.fromCrd(crd)).create(getNamespace(), yaml);
        } catch (IOException e) {
            throw new AdminException("Failed to create custom resource in kubernetes", e);
        }
    }

    private CustomResourceDefinition getPuCustomResourceDefinition(){
        // Returns null when no CRD has this name, which assertPuCrdExists turns into an
        // AdminException.
        return kubernetesClient.customResourceDefinitions().withName("pus.mileren.com").get();
    }

    /**
     * Lowers the partition count by factor and drops the resource entries of the removed
     * partitions, then writes the whole resource back with edit; the CRD and the unit's resource
     * are checked first.
     */
    @Override
    public void scaleIn(ProcessingUnit pu, int factor) {
        logger.debug("====> [KubernetesAdminDriver] before scaleIn pu=" + pu.getName() + ", factor=" + factor + " <====");
        CustomResourceDefinition crd = assertPuCrdExists();
        assertPuExistsInOperatorCrd(crd, getNamespace(), pu.getName());
        try {
            CustomResourceWrapper customResourceWrapper = new CustomResourceWrapper(kubernetesClient.customResource(CustomResourceDefinitionContext.fromCrd(crd)).get(getNamespace(), pu.getName()));
            int partitionsNumber = customResourceWrapper.getPartitions();
            // Partition ids run from 1 to the count, so removal starts at the old count; with 4
            // partitions and factor 1, the target is 3 and only entry 4 is removed.
            int targetSize = partitionsNumber - factor;

            customResourceWrapper.setPartitions(targetSize);
            // Remove the resources from the tail of the map.
            for(int partitionId = partitionsNumber ; partitionId > targetSize ; partitionId--){
                customResourceWrapper.removeResource(partitionId);
            }
            // One edit carries both the new partition count and the trimmed entries.
            kubernetesClient.customResource(CustomResourceDefinitionContext.fromCrd(crd)).edit(getNamespace(), pu.getName(), customResourceWrapper.get());
        } catch (IOException e) {
            throw new AdminException("Failed to update custom resource in kubernetes", e);
        }
        logger.debug("====> [KubernetesAdminDriver] after scaleIn pu=" + pu.getName() + ", factor=" + factor + " <====");
    }

    /**
     * Raises the partition count by factor and adds an entry with the given limits for each new
     * partition, after the same checks that deploy applies to limits.
     */
    @Override
    public void scaleOut(ProcessingUnit pu, int factor, String memory, String cpu) {
        logger.debug("====> [KubernetesAdminDriver] before scaleOut pu=" + pu.getName() + ", factor=" + factor + " <====");
        // Memory is required here, as in deploy, because validateLimits rejects null memory.
        validateLimits(memory, cpu);
        CustomResourceDefinition crd = assertPuCrdExists();
        assertPuExistsInOperatorCrd(crd, getNamespace(), pu.getName());
        try {
            CustomResourceWrapper customResourceWrapper = new CustomResourceWrapper(kubernetesClient.customResource(CustomResourceDefinitionContext.fromCrd(crd)).get(getNamespace(), pu.getName()));
            int partitionsNumber = customResourceWrapper.getPartitions();
            int targetSize = partitionsNumber + factor;

            customResourceWrapper.setPartitions(targetSize);
            // Add resources to the tail.
            for(int partitionId = partitionsNumber + 1 ; partitionId <= targetSize ; partitionId++){
                // With 2 partitions and factor 2, entries 3 and 4 are created.
                customResourceWrapper.createResource(partitionId, memory, cpu);
            }
            kubernetesClient.customResource(CustomResourceDefinitionContext.fromCrd(crd)).edit(getNamespace(), pu.getName(), customResourceWrapper.get());
        } catch (IOException e) {
            throw new AdminException("Failed to update custom resource in kubernetes", e);
        }
        logger.debug("====> [KubernetesAdminDriver] after scaleOut pu=" + pu.getName() + ", factor=" + factor + " <====");
    }

    /**
     * Read-modify-write of one partition's entry in the unit's resource; isReverted is passed
     * through to the wrapper unchanged.
     */
    private void updateCustomResourceForScaleUpDown(CustomResourceDefinition crd, String memory, String cpu, Integer partitionId, String puName, boolean isReverted) {
        try {
            CustomResourceWrapper customResourceWrapper = new CustomResourceWrapper(kubernetesClient.customResource(CustomResourceDefinitionContext.fromCrd(crd)).get(getNamespace(), puName));
            customResourceWrapper.createOrUpdateResource(partitionId, memory, cpu, isReverted);
            kubernetesClient.customResource(CustomResourceDefinitionContext.fromCrd(crd)).edit(getNamespace(), puName, customResourceWrapper.get());
        } catch (IOException e) {
            throw new AdminException("Failed to update custom resource in kubernetes", e);
        }
    }

    /**
     * True when the StatefulSet's current limits equal the given old values, with null matching
     * only null on each side; the rollback wait polls this to see the reverted spec arrive.
     */
    private boolean assertStatefulSetUpdate(ProcessingUnit pu, String oldMemory, String oldCpu, Integer partitionId) {
        String name = getStatefulSetName(pu, partitionId);
        StatefulSet statefulSet = getStatefulSet(getNamespace(), name);
        ResourcesWrapper currResources = getResources(statefulSet);
        if (currResources.getMemoryLimit() != null) {
            if (currResources.getCpuLimit() != null) {
                return currResources.getCpuLimit().equals(oldCpu) && currResources.getMemoryLimit().equals(oldMemory);
            } else {
                return currResources.getMemoryLimit().equals(oldMemory) && oldCpu == null;
            }
        } else {
            if (currResources.getCpuLimit() != null) {
                return currResources.getCpuLimit().equals(oldCpu) && oldMemory == null;
            } else {
                return oldMemory == null && oldCpu == null;
            }
        }
    }

    @Override
    public ResourcesResponse getResources(String serviceName, String partitionId) {
        return null;
    }

    /**
     * Parses the Quantity's amount as an int. NumberFormatException is an
     * IllegalArgumentException, so a non-integer amount surfaces as the "numeric" error; null
     * passes through.
     */
    private static Integer parseResourceValue(String value) {
        if (value != null) {
            try {
                Quantity quantity = new Quantity(value);
                String amount = quantity.getAmount();
                return Integer.parseInt(amount);
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Resource value have to be numeric", e);
            }
        } else {
            return null;
        }
    }

    /**
     * Reads limits from the first container of the pod template only and returns an empty wrapper
     * when no limits are set.
     */
    public ResourcesWrapper getResources(StatefulSet statefulSet) {
        Map<String, Quantity> limits = statefulSet.getSpec().getTemplate().getSpec().getContainers().get(0).getResources().getLimits();
        ResourcesWrapper resourcesWrapper = new ResourcesWrapper();
        if (limits != null) {
            Quantity memoryQuantity = limits.get("memory");
            if (memoryQuantity != null) {
                resourcesWrapper.setMemoryLimit(memoryQuantity.toString());
            }

            Quantity cpuQuantity = limits.get("cpu");
            // CPU is normalized to millicores so it compares with values written in m form: 500m
            // stays 500m and 2 becomes 2000m.
            if (cpuQuantity != null) {
                // cpuQuantity can return 0.1 or 100m - if it's less than 1 you get decimal.
                if (cpuQuantity.getFormat().equals("m")) {
                    resourcesWrapper.setCpuLimit(cpuQuantity.getAmount() + "m");
                } else {
                    resourcesWrapper.setCpuLimit(cpuQuantity.getAmount() + "000m");
                }
            }
        }
        return resourcesWrapper;
    }

    /**
     * Edits one partition's limits, then waits for the StatefulSet to roll out. On failure it
     * reverts to the limits read beforehand and always ends in an AdminException; success returns
     * normally without notifying the listener.
     */
    @Override
    public void scaleUpDownUnsafe(ProcessingUnit pu, Integer partitionId, String memory, String cpu, Long timeout, PuScaleVStatusChangedEventListener listener) {
        logger.debug("====> [KubernetesAdminDriver] before scaleUpDown pu=" + pu.getName() + ", memory=" + memory + ", cpu=" + cpu + " <====");
        // Non-stateful units have a single StatefulSet, so the partition id is forced to 1.
        if (!pu.getType().equals(ProcessingUnitType.STATEFUL)) {
            partitionId = 1;
        }
        String name = getStatefulSetName(pu, partitionId);
        StatefulSet statefulSet = getStatefulSet(getNamespace(), name);
        // The old limits and the generation are taken from this snapshot before the edit; both are
        // needed later, for the rollback and for detecting that Kubernetes saw the change.
        ResourcesWrapper oldResources = getResources(statefulSet);

        updateCustomResourceForScaleUpDown(assertPuCrdExists(), memory, cpu, partitionId, pu.getName(), false);
        boolean isScaled;
        try {
            // Any exception while waiting, including a missing status, becomes an AdminException
            // with no rollback attempted.
            isScaled = assertScaleSuccessful(statefulSet.getStatus().getObservedGeneration(), statefulSet, timeout);
        } catch (Exception e) {
            errMsg = "Failed to scale processing unit [" + pu.getName() + "], " + e.getMessage();
            logger.warn(errMsg);
            throw new AdminException(errMsg);
        }

        // Reached when the rollout timed out or a pod could not be scheduled; errMsg already holds
        // the cause.
        if (!isScaled) {
            // try roll back to previous configuration.
            updateCustomResourceForScaleUpDown(assertPuCrdExists(), oldResources.getMemoryLimit(), oldResources.getCpuLimit(), partitionId, pu.getName(), true);

            // assert that the statefulset has been updated (not hanged) before repeating the process.
            long end = System.currentTimeMillis() + 60000;
            // Polls for up to 60 seconds until the StatefulSet shows the old limits again, so the
            // revert is in the spec before the broken pod is removed.
            boolean assertUpdate = false;
            while (!assertUpdate && end > System.currentTimeMillis()) {
                assertUpdate = assertStatefulSetUpdate(pu, oldResources.getMemoryLimit(), oldResources.getCpuLimit(), partitionId);
            }

            // Removing the unschedulable pod recorded by arePodsInValidState lets the controller
            // recreate it from the reverted spec.
            deleteBrokenPod();
            try {
                // The listener key is the unit name and partition joined by '~', for example
                // orders~2.
                listener.puScaleVStatusChanged(pu.getName() + "~" + partitionId, "Reverting");
                StatefulSet statefulSetNew = getStatefulSet(getNamespace(), name);
                // Timeout 0 removes the per-rollout deadline, and the comparison uses the
                // generation captured before the first edit.
                boolean isRollbacked = assertScaleSuccessful(statefulSet.getStatus().getObservedGeneration(), statefulSetNew, 0);
                if (isRollbacked) {
                    errMsg = "successfully reverted to previous configuration. Failed on: " + errMsg;
                    logger.warn("Failed to scale statefulset [" + pu.getName() + "], " + errMsg);
                } else {
                    errMsg = "failed to revert to previous configuration. Failed on: " + errMsg;
                    logger.error("Failed to scale statefulset [" + pu.getName() + "], " + errMsg);
                }
                // Both outcomes throw; the message says whether the revert succeeded and prefixes
                // the original failure.
                throw new AdminException(errMsg);
            } catch (Exception e) {
                // This catch also receives the AdminException thrown just above and rethrows the
                // same message, so the caller always gets an AdminException carrying errMsg.
                logger.error("Failed to scale statefulset [" + pu.getName() + "], " + errMsg);
                throw new AdminException(errMsg);
            }
        }
    }

    /**
     * True when every requested limit already equals the StatefulSet's current one; a null
     * argument counts as matching, so memory 1Gi against a current 1Gi with cpu null gives true.
     */
    @Override
    public boolean checkIfPartitionHasAlreadyProvidedResource(ProcessingUnit pu, Integer partitionId, String memory, String cpu) {
        String statefulSetName = getStatefulSetName(pu, partitionId);
        StatefulSet statefulSet = getStatefulSet(getNamespace(), statefulSetName);
        ResourcesWrapper oldResources = getResources(statefulSet);
        boolean isOldMemory = memory == null || memory.equals(oldResources.getMemoryLimit());
        boolean isOldCpu = cpu == null || cpu.equals(oldResources.getCpuLimit());
        return isOldMemory && isOldCpu;
    }

    /**
     * Does nothing when no broken pod is recorded; a client failure during deletion becomes an
     * AdminException.
     */
    private void deleteBrokenPod() {
        if (brokenPod != null) {
            try {
                kubernetesClient.pods().inNamespace(getNamespace()).withName(brokenPod).delete();
            } catch (KubernetesClientException e) {
                throw new AdminException("Could not delete broken pod with name " + brokenPod);
            }
        }
    }

    private StatefulSet getStatefulSet(String namespace, String name) {
        // Returns null when no StatefulSet has this name in the namespace.
        return kubernetesClient.apps().statefulSets().inNamespace(namespace).withName(name).get();
    }

    /**
     * Stateful units get one StatefulSet per partition, for example orders-prod-pu-2 when
     * GS_PRODUCT is PROD; other units share one name, and the partition id is ignored.
     */
    private String getStatefulSetName(ProcessingUnit pu, Integer partitionId) {
        String productName = System.getenv("GS_PRODUCT").toLowerCase();
        if (pu.getType().equals(ProcessingUnitType.STATEFUL)) {
            return pu.getName() + "-" + productName + "-pu-" + partitionId;
        } else {
            return pu.getName() + "-" + productName + "-pu";
        }
    }

    /**
     * Waits up to 60 seconds for the observed generation to move past the given value, then waits
     * for replicas, ready replicas and updated replicas to agree. Returns false on an
     * unschedulable pod, on the timeout deadline, or when the 60 seconds end without a valid
     * finish.
     */
    private boolean assertScaleSuccessful(Long observedGenerationBeforeUpdate, StatefulSet statefulSet, long timeout) {
        try {
            long end = System.currentTimeMillis() + 60000;
            // The deadline counts from entry, so time spent waiting for the generation also uses
            // up the timeout, for example 120000 allows 120 seconds in total.
            long timeoutEnd = System.currentTimeMillis() + timeout;
            StatefulSetStatus statefulSetStatus;
            // A loop that awaits for statefulset update handling by Kubernetes
            while (end > System.currentTimeMillis()) {
                statefulSetStatus = getStatefulSet(statefulSet.getMetadata().getNamespace(), statefulSet.getMetadata().getName()).getStatus();
                Long observedGenerationAfterUpdate = statefulSetStatus.getObservedGeneration();

                // An unchanged observed generation means the controller has not processed the edit
                // yet, so the loop re-polls every second.
                if (observedGenerationAfterUpdate.equals(observedGenerationBeforeUpdate)) {
                     Thread.sleep(1000);
                } else {
                    boolean isUpdateFinished;
                    do {
                        StatefulSet currentStatefulSet = getStatefulSet(statefulSet.getMetadata().getNamespace(), statefulSet.getMetadata().getName());
                        statefulSetStatus = getStatefulSet(statefulSet.getMetadata().getNamespace(), statefulSet.getMetadata().getName()).getStatus();
                        Integer replicas = statefulSetStatus.getReplicas();
                        Integer readyReplicas = statefulSetStatus.getReadyReplicas();
                        Integer updatedReplicas = statefulSetStatus.getUpdatedReplicas();
                        // Null ready or updated counts compare unequal, so the loop keeps waiting
                        // until they are reported.
                        isUpdateFinished = replicas.equals(readyReplicas) && replicas.equals(updatedReplicas);

                        if (!isUpdateFinished) {
                            // An unschedulable pod ends the wait at once; arePodsInValidState has
                            // already set errMsg and brokenPod.
                            if (!arePodsInValidState(currentStatefulSet)) {
                                return false;
                            }
                            Thread.sleep(2000);
                        }
                    } while (!isUpdateFinished && (timeoutEnd > System.currentTimeMillis() || timeout == 0));

                    // Only a non-zero timeout can expire here; with timeout 0 the inner loop
                    // leaves only once the update finishes.
                    if ((timeoutEnd <= System.currentTimeMillis() && timeout != 0)) {
                        logger.error(
                                "timeout has reached for scale for StatefulSet [" + statefulSet.getMetadata().getName() + "]");
                        errMsg =
                                "timeout has reached for scale for StatefulSet [" + statefulSet.getMetadata().getName() + "]";
                        return false;
                    } else {
                        // we will check also that no pods are marked with "can't be scheduled on any node"
                        if (arePodsInValidState(statefulSet)) {
                            // If a pod turned unschedulable after the counts matched, this is
                            // skipped and the outer 60-second loop polls again.
                            logger.info("Scale for StatefulSet [" + statefulSet.getMetadata().getName() + "] completed successfully");
                            return true;
                        }
                    }
                }
            }
            // The 60-second window ended without a finished, valid rollout.
            return false;
        } catch (InterruptedException e) {
            // Thread interruption during the sleeps becomes an AdminException.
            throw new AdminException("Unable to perform operation on Kubernetes, error was " + e.getMessage(), e);
        }
    }

    /**
     * Checks every pod labelled selectorId equal to the StatefulSet name, in the driver's
     * namespace, for a PodScheduled condition with status False. The first such pod sets errMsg
     * and brokenPod and returns false; otherwise brokenPod is cleared.
     */
    private boolean arePodsInValidState(StatefulSet statefulSet) {
        PodList podList = kubernetesClient.pods().inNamespace(getNamespace()).withLabel("selectorId", statefulSet.getMetadata().getName()).list();
        for (Pod item : podList.getItems()) {
            List<PodCondition> podConditions = item.getStatus().getConditions();
            for (PodCondition podCondition : podConditions) {
                if (podCondition.getType().equals("PodScheduled") && podCondition.getStatus().equals("False")) {
                    errMsg = "Scheduling error for pod [" + item.getMetadata().getName() + "], " + podCondition.getMessage();
                    logger.error(errMsg);
                    brokenPod = item.getMetadata().getName();
                    return false;
                }
            }
        }
        brokenPod = null;
        return true;
    }

    /**
     * Accepts either value alone but not both missing. Memory is held to the lower bound only when
     * it is given in Mi, and cpu must be a positive integer amount.
     */
    @Override
    public void validateScaleUpDownInput(String memory, String cpu) {
        // Parsing runs before the null check, so a malformed value fails with a parse error even
        // if the other value is missing.
        Quantity memoryAsQuantity = parseResourceToQuantity(memory);
        Integer memoryAsInteger = parseResourceValue(memory);
        Integer cpuAsInteger = parseResourceValue(cpu);

        if (cpu == null && memory == null) {
            throw new IllegalArgumentException("Memory or cpu must be provided");
        }
        // The amount bound applies only in the Mi format, so a value such as 1Gi is not compared
        // with 300.
        if (memoryAsInteger != null && memoryAsInteger <= 300 && memoryAsQuantity.getFormat().equals("Mi")) {
            throw new IllegalArgumentException("Memory value is must be greater than 150Mi");
        }
        if (cpuAsInteger != null && cpuAsInteger <= 0) {
            throw new IllegalArgumentException("CPU value is must be greater than zero in Kubernetes");
        }
    }

    /**
     * Null passes through, and parse errors are rethrown with a resource-specific message.
     */
    private Quantity parseResourceToQuantity(String value) {
        if (value != null) {
            try {
                return Quantity.parse(value);
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Failed to parse resource to Quantity", e);
            }
        } else {
            return null;
        }
    }

    /**
     * Like validateScaleUpDownInput, but memory is mandatory; deploy always passes non-null memory
     * because of its 400Mi default.
     */
    private void validateLimits(String memory, String cpu) {
        Quantity memoryAsQuantity = parseResourceToQuantity(memory);
        Integer memoryAsInteger = parseResourceValue(memory);
        Integer cpuAsInteger = parseResourceValue(cpu);
        if (memory == null) {
            throw new IllegalArgumentException("Memory value must be provided in Kubernetes");
        }
        // Safe to unbox here because null memory has already been rejected.
        if (memoryAsInteger <= 300 && memoryAsQuantity.getFormat().equals("Mi")) {
            throw new IllegalArgumentException("Memory value is must be greater than 150Mi");
        }
        if (cpuAsInteger != null && cpuAsInteger <= 0) {
            throw new IllegalArgumentException("CPU value is must be greater than zero in Kubernetes");
        }
    }

    /**
     * Checks that the CRD exists and that the unit's resource can be read, then deletes the
     * resource; zookeeper cleanup is not done here.
     */
    @Override
    protected void undeploy(String puName) {
        logger.debug("====> [KubernetesAdminDriver] before Undeploy puName=" + puName + "<====");
        CustomResourceDefinition crd = assertPuCrdExists();
        assertPuExistsInOperatorCrd(crd, getNamespace(), puName);
        try {
            kubernetesClient.customResource(CustomResourceDefinitionContext.fromCrd(crd)).delete(getNamespace(), puName);
        } catch (IOException e) {
            throw new AdminException("Failed to delete pu crd", e);
        }
        logger.debug("====> [KubernetesAdminDriver] after Undeploy puName=" + puName + "<====");
    }

    /**
     * A missing CRD and a client error both become AdminException; the client error usually means
     * the service account lacks permission to read CRDs, hence the role-binding hint.
     */
    private CustomResourceDefinition assertPuCrdExists(){
        try {
            CustomResourceDefinition puCustomResourceDefinition = getPuCustomResourceDefinition();
            if(puCustomResourceDefinition == null){
                throw new AdminException("Custom Resource Definition of Processing Unit doesn't exist");
            }
            return puCustomResourceDefinition;
        }catch (KubernetesClientException e) {
            logger.warn("Failed to get Custom Resource Definition, need to add cluster role binding!");
            throw new AdminException("Failed to get Custom Resource Definition of Processing Unit", e);
        }
    }

    /**
     * Reads the unit's resource only to confirm the call succeeds; a client error is reported as a
     * unit deployed from Helm charts, which this driver cannot modify.
     */
    private void assertPuExistsInOperatorCrd(CustomResourceDefinition crd, String namespace, String puName) throws AdminException, IllegalStateException{
        // verify CRD support scenario
            try {
                kubernetesClient.customResource(CustomResourceDefinitionContext.fromCrd(crd)).get(namespace, puName);
            } catch (KubernetesClientException e) {
                throw new AdminException("This operation is currently not supported for PUs that deployed from Helm charts", e);
            }
    }

    @Override
    protected boolean implicitContainers() {
        // Containers are not managed explicitly by this driver.
        return true;
    }

    private String getNamespace() {
        // Falls back to "default" when the client has no configured namespace; every namespaced
        // call in this class goes through this method.
        String namespace = kubernetesClient.getNamespace();
        return (namespace != null) ? namespace : "default";
    }

    @Override
    protected boolean isOrphanInstancesBeingProvisioned(String puName) {
        // Always false; orphan provisioning is not tracked on Kubernetes.
        return false;
    }

    @Override
    public List<File> generateDump() {
        return null;
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("This operation is currently not supported for Kubernetes");
    }
}
