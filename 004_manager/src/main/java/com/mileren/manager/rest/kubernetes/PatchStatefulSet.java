package com.mileren.manager.rest.kubernetes;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mileren.manager.rest.model.PatchJsonRequest;
import com.google.gson.Gson;

import io.kubernetes.client.custom.V1Patch;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.models.V1ContainerStatus;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodCondition;
import io.kubernetes.client.openapi.models.V1StatefulSet;
import io.kubernetes.client.openapi.models.V1StatefulSetStatus;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scale down/up partition if applicable by provided flag.
 */
public class PatchStatefulSet implements Callable<String> {

    /**
     * Patches one StatefulSet with JSON Patch operations and waits for its rollout, reverting on
     * failure when asked.
     */
    private  KubernetesUtils kubeUtils;
    private String statefulSetName;
    // holds requests to revert previous statefulset state
    private List<PatchJsonRequest> revertRequestList;
    private List<PatchJsonRequest> patchRequestList;
    private Logger logger = LoggerFactory.getLogger(this.getClass().getName());
    /**
     * Set by arePodsInValidState when it finds an unschedulable or crash-looping pod; used as the
     * target of the revert delete.
     */
    private String brokenPod;
    // holds information if the user requests to revert on failure
    private boolean revertOnFailure;
    private String errorMsg;

    public PatchStatefulSet(String statefulSetName, List<PatchJsonRequest> patchJsonRequests, boolean revertOnFailure) throws Exception {
        this.statefulSetName = statefulSetName;
        this.kubeUtils = KubernetesUtils.getInstance();
        this.patchRequestList = patchJsonRequests;
        this.revertOnFailure = revertOnFailure;
        // find revert requests for previous statefulset state
        setRevertRequests(patchJsonRequests);
    }

    /**
     * Find the previous statefulset state for each patch request and save it as revert request
     * for failure validation
     *
     * @param patchJsonRequests
     * @throws Exception
     */
    private void setRevertRequests(List<PatchJsonRequest> patchJsonRequests) throws Exception {
        // The current StatefulSet is serialised with Gson and re-read with Jackson, so each JSON
        // Patch path can be walked as a node tree.
        V1StatefulSet statefulSet = kubeUtils.getStatefulSet(statefulSetName);
        revertRequestList = new LinkedList<>();
        Gson gson = new Gson();
        String statefulSetFromJson = gson.toJson(statefulSet);
        ObjectMapper mapper = new ObjectMapper();
        for (PatchJsonRequest patchJsonRequest: patchJsonRequests) {
            if (patchJsonRequest.getOp().equals("replace")) {
                JsonNode jsonNode = mapper.readTree(statefulSetFromJson);
                String path = patchJsonRequest.getPath();
                // Paths must be JSON-Pointer style; e.g.
                // "/spec/template/spec/containers/0/resources/limits/memory" splits into nine
                // segments.
                if (path.startsWith("/"))
                    path = path.substring(1);
                else
                    throw new IllegalArgumentException("Path [" + patchJsonRequest.getPath() + "] is invalid, must start with '/'");


                String[] arr = path.split("/");

                if (arr.length == 0 )
                    throw new IllegalArgumentException("Path [" + patchJsonRequest.getPath() + "] is invalid");

                for (int i=0; i < arr.length; i++) {
                    if (jsonNode.isMissingNode())
                        throw new IllegalArgumentException("Did not find value for path [" + patchJsonRequest.getPath() + "]");
                    if (jsonNode.isArray())
                        jsonNode = jsonNode.path(Integer.parseInt(arr[i]));
                    else
                        jsonNode = jsonNode.path(arr[i]);
                }
                // handle missing node for null cpu previous request
                if (jsonNode.isMissingNode()) {
                    // A missing final "cpu" value means there was nothing before, so reverting
                    // removes it instead of replacing it.
                    if (arr[arr.length-1].equals("cpu"))
                        revertRequestList.add(new PatchJsonRequest("remove", patchJsonRequest.getPath(), null));
                    else
                        throw new IllegalArgumentException("Did not find value for path [" + patchJsonRequest.getPath() + "]");
                } else {
                    // The old value is stored as text, so a numeric value is restored as a string.
                    String value = jsonNode.asText();
                    revertRequestList.add(new PatchJsonRequest(patchJsonRequest.op(), patchJsonRequest.getPath(), value));
                }
            } else
                throw new Exception("Supported only for operations of type 'replace'");

        }

    }

    @Override
    public String call() throws Exception {

        try {

            // First, we patch the stateful set
            Long observedGenerationBeforePatch = kubeUtils.getStatefulSet(statefulSetName).getStatus().getObservedGeneration();
            performPatchRequest(patchRequestList);

            if (!isPatchProcessSucceed(observedGenerationBeforePatch)) {
                if (revertOnFailure) {
                    logger.warn("Statefulset [" + statefulSetName + "] entered a broken state, reverting to previous configuration and deleting the broken pod [" + brokenPod + "]");
                    Long observedGenerationBeforeRevert = kubeUtils.getStatefulSet(statefulSetName).getStatus().getObservedGeneration();
                    performPatchRequest(revertRequestList);
                    // The unschedulable pod is deleted so the StatefulSet recreates it from the
                    // reverted template.
                    kubeUtils.deletePodAndWaitForRecreate(brokenPod);
                    // Validate revert succeeded
                    if (isPatchProcessSucceed(observedGenerationBeforeRevert)) {
                        String errMsg = "successfully reverted to previous configuration. Failed on: " + errorMsg;
                        logger.warn("Failed to patch statefulset [" + statefulSetName + "], " + errMsg);
                        // Even a successful revert throws, so the caller always sees the original
                        // patch as failed.
                        throw new Exception(errMsg);
                    } else {
                        String errMsg = "failed to revert to previous configuration. Failed on: " + errorMsg;
                        logger.error("Failed to patch statefulset [" + statefulSetName + "], " + errMsg);
                        throw new Exception(errMsg);
                    }
                } else {
                    logger.error("Statefulset [" + statefulSetName + "] entered a broken state");
                    throw new Exception("failed on: " + errorMsg);
                }
            }
        } catch (ApiException e) {
            throw new Exception("Unable to perform operation on Kubernetes, failed on: " + e.getMessage(), e);
        } catch (Exception e){
            throw e;
        }
        // Success returns null; failures are reported only through exceptions.
        return null;
    }

    /**
     * Patch requests to statefulset
     * @param patchJsonRequestList
     * @throws Exception
     */

    private void performPatchRequest(List<PatchJsonRequest> patchJsonRequestList) throws Exception {

        try {
            Gson gson = new Gson();
            // The request list is serialised as a JSON array of operations and sent as one patch.
            String patchJsonStr = gson.toJson(patchJsonRequestList);
            V1Patch patch = new V1Patch(patchJsonStr);
            kubeUtils.patchStatefulSet(statefulSetName, patch);

        } catch (ApiException e) {
            throw new Exception("Unable to perform operation on Kubernetes, failed on: " + e.getMessage(), e);
        } catch (Exception e) {
            throw new Exception("Failed to perform patch operation with error: " + e.getMessage(), e);
        }
    }

    /**
     * Check if patch on statefulset completed successfully
     * @param observedGenerationBeforePatch
     * @return true if patch completed successfully,otherwise return false
     * @throws Exception
     */
    private boolean isPatchProcessSucceed(Long observedGenerationBeforePatch) throws Exception {

        try {
            V1StatefulSetStatus patchedStStatus;
            //We should wait for the patch to occur, wait for 60 sec
            long end = System.currentTimeMillis() + 60000;
            // Waits up to 60 s for observedGeneration to change; if it never changes, the result
            // depends only on pod scheduling state.
            while (end > System.currentTimeMillis()) {
                // Wait for observedGeneration to be updated
                patchedStStatus = kubeUtils.getStatefulSet(statefulSetName).getStatus();
                Long observedGenerationAfterPatch = patchedStStatus.getObservedGeneration();

                // If observedGeneration is changed, that means the update has been already picked-up by the Kubernetes API,
                // other wise sleep 1 second and check again.
                if (observedGenerationAfterPatch.equals(observedGenerationBeforePatch))
                    Thread.sleep(1000);
                else { // WE STILL may have to wait

                    // now, lets wait for the expected behavior for the users, replicas, updateReplicas and readyReplicas
                    // to be the same number
                    while (true) {
                        patchedStStatus = kubeUtils.getStatefulSet(statefulSetName).getStatus();
                        Integer replicas = patchedStStatus.getReplicas();
                        Integer readyReplicas = patchedStStatus.getReadyReplicas();
                        Integer updatedReplicas = patchedStStatus.getUpdatedReplicas();
                        // Done when replicas equal both readyReplicas and updatedReplicas, e.g.
                        // 2/2/2.
                        boolean isPatchFinished = replicas.equals(readyReplicas) && replicas.equals(updatedReplicas);
                        if (isPatchFinished) {
                            logger.info("Patch for StatefulSet [" + statefulSetName +"] completed successfully");
                            break;
                        } else {
                            if (arePodsInValidState())
                                Thread.sleep(2000);
                            else
                                return false;
                        }
                    }
                    return true;
                }
            }
            return arePodsInValidState();
        } catch (ApiException e) {
            throw new Exception("Unable to perform operation on Kubernetes, error was " + e.getMessage(), e);
        }

    }

    /**
     * Check if pods are in PodScheduled error state, or have a crash-looping container
     * @return false if a pod scheduling error or crash loop was detected, otherwise return true
     * @throws Exception
     */
    private boolean arePodsInValidState() throws Exception {
        //Check for pod schedule issues
        String selectorLabel = "selectorId=" + statefulSetName;
        List<V1Pod> pods = kubeUtils.getPodsBySelectorLabel(selectorLabel).getItems();
        for (V1Pod pod : pods) {
            // An unscheduled pod has no container statuses yet.
            if (pod.getStatus().getContainerStatuses() != null)
                for (V1ContainerStatus containerStatus : pod.getStatus().getContainerStatuses()) {
                    if (containerStatus.getState() != null && containerStatus.getState().getWaiting() != null
                            && "CrashLoopBackOff".equals(containerStatus.getState().getWaiting().getReason())) {
                        errorMsg = "Container [" + containerStatus.getName() + "] of pod [" + pod.getMetadata().getName() + "] is crash-looping, " + containerStatus.getState().getWaiting().getMessage();
                        logger.error(errorMsg);
                        brokenPod = pod.getMetadata().getName();
                        return false;
                    }
                }
            List<V1PodCondition> podConditions = pod.getStatus().getConditions();
            for (V1PodCondition podCondition : podConditions) {
                // Besides a crash-looping container, only a PodScheduled=False condition counts as
                // broken; other failing states still pass.
                if (podCondition.getType().equals("PodScheduled") && podCondition.getStatus().equals("False")) {
                    errorMsg = "Scheduling error for pod [" + pod.getMetadata().getName() + "], " + podCondition.getMessage();
                    logger.error(errorMsg);
                    brokenPod = pod.getMetadata().getName();
                    return false;
                }
            }
        }
        return true;
    }
}
