/*
 * Checks whether a custom resource of the "pus.mileren.com" definition exists under a given name.
 * It uses one fabric8 client that is shared by every call and created when the class loads. The
 * lazily built instance holds no state of its own. Each check reads the definition first and only
 * then looks up the named resource in the client's namespace, turning client errors into false.
 */
package com.mileren.manager.rest.kubernetes;

import io.fabric8.kubernetes.api.model.apiextensions.CustomResourceDefinition;
import io.fabric8.kubernetes.client.DefaultKubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientException;
import io.fabric8.kubernetes.client.dsl.base.CustomResourceDefinitionContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KubernetesClientUtils {

    private static KubernetesClientUtils kubernetesClientUtils;
    private static final Logger logger = LoggerFactory.getLogger(KubernetesClientUtils.class.getName());
    /**
     * Built once at class load from the fabric8 default configuration sources, so every instance
     * and call goes through the same connection settings.
     */
    private static final KubernetesClient kubernetesClient = new DefaultKubernetesClient();

    private KubernetesClientUtils() {
    }

    public static KubernetesClientUtils getInstance() {
        if (kubernetesClientUtils == null) {
            synchronized (KubernetesClientUtils.class) {
                if (kubernetesClientUtils == null) {
                    logger.debug("KubernetesClientUtils started");
                    kubernetesClientUtils = new KubernetesClientUtils();
                }
            }
        }
        return kubernetesClientUtils;
    }


    /**
     * Returns true whenever the lookup finishes without a KubernetesClientException, since the
     * value returned by get is never inspected. It returns false when the definition is
     * unavailable or the lookup throws.
     */
    public boolean isPuExistsInOperatorCrd(String puName) {
        String namespace = getNamespace();

        CustomResourceDefinition crd = getPuCustomResourceDefinition();

        if (crd == null)
            return false;

        try {
            kubernetesClient.customResource(CustomResourceDefinitionContext.fromCrd(crd)).get(namespace, puName);

        } catch (KubernetesClientException e) {
            logger.debug("Failed to check if PU exists", e);
            return false;
        }


        return true;
    }

    private String getNamespace() {

        String namespace = kubernetesClient.getNamespace();

        // Falls back to "default" when the client has no namespace configured.
        return namespace != null ? namespace : "default";
    }

    /**
     * Returns null on a KubernetesClientException, which the caller treats the same as a missing
     * definition; the status object is null-checked before logging because it may be absent.
     */
    private CustomResourceDefinition getPuCustomResourceDefinition() {
        try {
            return kubernetesClient.customResourceDefinitions().withName("pus.mileren.com").get();
        } catch (KubernetesClientException e) {
            logger.debug("Status " + (e.getStatus() != null ? e.getStatus().getStatus() : null));
            logger.debug("Code" + e.getCode());
            logger.debug("Message " + e.getMessage());
            logger.debug("Failed to get custom resource definitions", e);
            return null;
        }

    }

}
