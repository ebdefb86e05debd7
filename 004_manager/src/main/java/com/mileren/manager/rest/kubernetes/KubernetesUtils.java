package com.mileren.manager.rest.kubernetes;

import com.mileren.manager.rest.service.IdNotFoundException;

import io.kubernetes.client.custom.V1Patch;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.Configuration;
import io.kubernetes.client.openapi.apis.AppsV1Api;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodList;
import io.kubernetes.client.openapi.models.V1StatefulSet;
import io.kubernetes.client.util.Config;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import okhttp3.Call;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class define the necessary connections to kubernetes for k8s services.
 */
public class KubernetesUtils {

    private static volatile KubernetesUtils kubeUtils;
    private static AppsV1Api appsApi;
    private static CoreV1Api coreApi;
    private static String nameSpace;
    private static Logger logger = LoggerFactory.getLogger(KubernetesUtils.class.getName());

    // hidden constructor
    private KubernetesUtils() {
    }

    /**
     * First call creates the instance and reads the pod's namespace file; an IOException there
     * propagates to the caller.
     */
    public static KubernetesUtils getInstance() throws IOException {
        if (kubeUtils == null) {
            synchronized (KubernetesUtils.class) {
                if (kubeUtils == null) {
                    // Runs inside the lock before the instance is assigned, so the instance is
                    // only visible once the APIs and namespace are set.
                    initInstance();
                    kubeUtils = new KubernetesUtils();
                }
            }
        }
        return kubeUtils;
    }

    /**
     * Configure the Kubernetes client - Load the defaultClient config
     */
    private static void initInstance() throws IOException {
        // Sets the process-wide default ApiClient; the AppsV1Api and CoreV1Api below pick it up,
        // so this must come first.
        Configuration.setDefaultApiClient(Config.defaultClient());
        appsApi = new AppsV1Api();
        coreApi = new CoreV1Api();
        // Extract the name space of which the pod is running
        try {
            // The service-account namespace file exists only when running inside a pod; outside a
            // cluster this throws and getInstance fails.
            BufferedReader reader = new BufferedReader(new FileReader("/var/run/secrets/kubernetes.io/serviceaccount/namespace"));
            // Only the first line is used as the namespace.
            nameSpace = reader.readLine();
            reader.close();
        } catch (FileNotFoundException e) {
            logger.error("Failed to find the file with error:" + e.getMessage());
            throw e;
        } catch (IOException e) {
            logger.error("Failed with error:" + e.getMessage());
            throw e;
        }
    }

    /**
     * Check if StatefulSet with the given name exists.
     * @param statefulSetName
     * @return
     * @throws Exception
     */
    public boolean existsStatefulSet(String statefulSetName) throws Exception {
        try {
            // Lists every StatefulSet in the namespace and matches by name on the client side.
            List<V1StatefulSet> statefulSetList = kubeUtils.appsApi.listNamespacedStatefulSet(kubeUtils.nameSpace, "pretty", false, null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    false)
                    .getItems();
            // False when no StatefulSet in the namespace has exactly this name.
            return statefulSetList.stream().anyMatch(item -> item.getMetadata().getName().equals(statefulSetName));

        } catch (ApiException e) {
            // unexpected error
            logger.error("Failed to read statefulSet [" + statefulSetName + "] with error" + e.getMessage());
            // Wraps the ApiException in a plain Exception, keeping it as the cause.
            throw new Exception("Unable to perform operation on Kubernetes, error was " + e.getMessage(), e);
        }
    }

    /**
     * Get all k8s services for a given pu
     * @param serviceName - usually it's same as pu name
     * @return List<V1StatefulSet>
     */
    public List<V1StatefulSet> getServiceStatefulSets (String serviceName) throws ApiException {
        // Selects by the "release" label, e.g. PU "mypu" gives selector "release=mypu".
        String label = "release=" + serviceName; // same as pu names

        List<V1StatefulSet> statefulSetList = kubeUtils.appsApi.listNamespacedStatefulSet(
                kubeUtils.nameSpace,
                "pretty",
                false,
                null,
                null,
                label,
                null,
                null,
                null,
                false).getItems();
        return statefulSetList;
    }

    /**
     * Get statefulSet by name
     * @param statefulSetName
     * @return
     * @throws ApiException
     */
    public V1StatefulSet getStatefulSet(String statefulSetName) throws ApiException {

        V1StatefulSet v1StatefulSet = kubeUtils.appsApi.readNamespacedStatefulSet(statefulSetName, kubeUtils.nameSpace,
                "pretty", null, null);
        return v1StatefulSet;
    }

    /**
     * Patch a statefulSet by given name and patch
     * @param statefulSetName
     * @param patch
     * @return
     * @throws ApiException
     */
    public V1StatefulSet patchStatefulSet(String statefulSetName, V1Patch patch) throws ApiException {

        V1StatefulSet v1StatefulSet = kubeUtils.appsApi.patchNamespacedStatefulSet(statefulSetName, kubeUtils.nameSpace, patch,
                "pretty", null, null, null);
        return v1StatefulSet;
    }

    /**
     * Get HashSet<V1StatefulSet> from partition ids list
     * @param statefulSetList
     * @param partitionIds
     * @return
     */
    public HashSet<V1StatefulSet> getStatefulSetsFromPartitionIdsHashSet(List<V1StatefulSet> statefulSetList, List<String> partitionIds) throws Exception {
        // Each partition ID must match exactly one distinct StatefulSet; a missing ID throws
        // IdNotFoundException.
        HashSet<V1StatefulSet> statefulSetHashSet = new HashSet<>();
        for (String partitionId : partitionIds) {
            boolean partitionExist = false;
            for (V1StatefulSet statefulSet : statefulSetList) {
                // Matches against the pod template's "partitionId" label, not the StatefulSet
                // name.
                if (partitionId.equals(statefulSet.getSpec().getTemplate().getMetadata().getLabels().get("partitionId"))) {
                    // add returns false when the same StatefulSet was already taken by an earlier
                    // equal ID, so a repeated partition ID in the input throws here.
                    if (statefulSetHashSet.add(statefulSet)) {
                        partitionExist = true;
                        break;
                    } else
                        throw new IllegalArgumentException("Found duplicate for partition ID [" + partitionId + "]");
                }
            }
            if (!partitionExist)
                throw new IdNotFoundException("Did not find partition ID [" + partitionId + "]");
        }
        return statefulSetHashSet;
    }

    /**
     * Check if all stateful sets are with readiness probe
     */
    public boolean checkStatefulSetsAreWithReadinessProbe (List<V1StatefulSet> statefulSetList) {
        for (V1StatefulSet statefulSet : statefulSetList) {
            // Only the first container of each pod template is checked.
            if (statefulSet.getSpec().getTemplate().getSpec().getContainers().get(0).getReadinessProbe() == null)
                return false;
        }
        // An empty list returns true.
        return true;
    }

    /**
     * Get List<V1StatefulSet> from partition ids, if empty - return pu related statefulSets
     * @param partitionIds
     * @return
     * @throws Exception
     */
    public List<V1StatefulSet> getStatefulSetsFromPartitionIds(String puName, List<String> partitionIds) throws Exception {
        List<V1StatefulSet> statefulSetList = kubeUtils.getServiceStatefulSets(puName);
        List<V1StatefulSet> targetStatefulSets = new LinkedList<>();
        // A null or empty partitionIds list returns every StatefulSet of the PU; otherwise the
        // result follows input order, and repeated IDs add the same StatefulSet twice.
        if(partitionIds != null && !partitionIds.isEmpty()) {
            for (String partitionId : partitionIds) {
                boolean partitionExist = false;
                for (V1StatefulSet statefulSet : statefulSetList) {
                    if (partitionId.equals(statefulSet.getSpec().getTemplate().getMetadata().getLabels().get("partitionId"))) {
                        targetStatefulSets.add(statefulSet);
                        partitionExist = true;
                        break;
                    }
                }
                if (!partitionExist)
                    throw new IdNotFoundException("Did not find StatefulSet with partition ID [" + partitionId + "]");
            }
        } else
            targetStatefulSets = statefulSetList;

        return targetStatefulSets;
    }

    /**
     * Get pods by selector label
     * @param selectorLabel
     * @return
     * @throws ApiException
     */
    public V1PodList getPodsBySelectorLabel(String selectorLabel) throws ApiException {
        // The selector is passed unchanged as the label selector, e.g. "selectorId=name".
        return coreApi.listNamespacedPod(nameSpace, "pretty", false, null, null, selectorLabel, null, null, null, false);
    }

    /**
     * Delete pod by name and wait until new pod is recreated.
     * @param podName
     * @throws ApiException
     * @throws InterruptedException
     */
    public void deletePodAndWaitForRecreate(String podName) throws ApiException, InterruptedException {
        V1Pod brokenPod = coreApi.readNamespacedPod(podName, nameSpace, "pretty", null, null);
        // The UID distinguishes the recreated pod from the old one, since the StatefulSet reuses
        // the same pod name.
        String podUIDBeforeDelete = brokenPod.getMetadata().getUid();

        //delete pod
        Call call = coreApi.deleteNamespacedPodCall(podName, nameSpace, "pretty", null, null, null, null, null, null);
        // Executes the prepared delete call directly and discards the response body.
        coreApi.getApiClient().execute(call, null);

        //wait until pod is recreated
        while (true) {
            V1Pod podAfterRecreate = null;
            try {
                podAfterRecreate = coreApi.readNamespacedPod(podName, nameSpace, "pretty", null, null);
            } catch (ApiException e) {
                // A 404 means the old pod is gone and the new one does not exist yet.
                if (e.getCode() == 404) {
                    Thread.sleep(1000);
                    continue;
                } else
                    throw e;

            }
            if (podAfterRecreate != null) {
                String podUIDAfterRecreate = podAfterRecreate.getMetadata().getUid();
                if (!podUIDBeforeDelete.equals(podUIDAfterRecreate))
                    break;
            }
            Thread.sleep(1000);
        }
    }
}
