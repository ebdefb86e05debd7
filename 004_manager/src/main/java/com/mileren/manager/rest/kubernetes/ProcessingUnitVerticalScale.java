/*
 * Applies one list of JSON patch requests to a processing unit's stateful sets and reports each
 * step to a status listener. With no Space, the unit is handled as stateless: only the first
 * stateful set is patched and its status is reported under the unit name. With a Space, every
 * partition is reported Pending first, then patched in list order after checking that its backup
 * replication is not asynchronous. The first failure marks that partition Failure and every later
 * one Skipped, and call throws after all statuses have been sent. Each patch runs through
 * PatchStatefulSet with revert on failure enabled.
 */
package com.mileren.manager.rest.kubernetes;

import com.mileren.manager.rest.model.PatchJsonRequest;
import com.j_spaces.core.filters.ReplicationStatistics;

import io.kubernetes.client.openapi.models.V1StatefulSet;

import java.util.List;
import java.util.concurrent.Callable;

import org.ralrario.admin.space.Space;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessingUnitVerticalScale implements Callable<String> {

    private String puName;
    private List<V1StatefulSet> statefulSetList;
    private List<PatchJsonRequest> patchJsonRequestList;
    private Logger logger = LoggerFactory.getLogger(this.getClass().getName());
    private PartitionStatusChangedEventListener listener;
    /**
     * A null value selects the stateless path; a non-null value is also the source of each
     * partition's replication statistics.
     */
    private Space space;

    public ProcessingUnitVerticalScale(String puName,
                                       List<V1StatefulSet> statefulSetList,
                                       List<PatchJsonRequest> patchJsonRequestList,
                                       PartitionStatusChangedEventListener listener,
                                       Space space) {
        this.puName = puName;
        this.patchJsonRequestList = patchJsonRequestList;
        this.statefulSetList = statefulSetList;
        this.listener = listener;
        this.space = space;
    }

    @Override
    public String call() throws Exception {
        // Once set, later stateful sets are only reported Skipped and are never patched.
        boolean scaleFailed = false;
        String errMsg = "";

        // stateless use case
        if (space == null) {
            try {
                // An empty list throws here inside the try, so it is still reported as Failure and
                // rethrown with the unit name.
                String statelessPuName = statefulSetList.get(0).getMetadata().getName();
                listener.partitionStatusChanged(puName, "Running");
                PatchStatefulSet patchStatefulSet = new PatchStatefulSet(statelessPuName, patchJsonRequestList, true);
                patchStatefulSet.call();
                listener.partitionStatusChanged(puName, "Success");
            } catch (Exception e) {
                listener.partitionStatusChanged(puName, "Failure");
                String errorMsg = "Failed to scale processing unit [" + puName + "], "+ e.getMessage();
                logger.warn(errorMsg);
                throw new Exception(errorMsg);
            }
        } else {
            // Reporting every partition before patching any lets the listener see the whole set up
            // front.
            for (V1StatefulSet statefulSet: statefulSetList)
                listener.partitionStatusChanged(getPartitionName(statefulSet), "Pending");

            for (V1StatefulSet statefulSet: statefulSetList) {
                if (!scaleFailed) {
                    try {
                        // Scaling is refused while backup replication is asynchronous
                        validateReplicationIsSync(statefulSet);
                        // The constructor reads the current stateful set to build revert requests,
                        // so a bad path or a non-replace operation fails here and counts as this
                        // partition's failure.
                        PatchStatefulSet patchStatefulSet = new PatchStatefulSet(statefulSet.getMetadata().getName(), patchJsonRequestList, true);
                        listener.partitionStatusChanged(getPartitionName(statefulSet), "Running");
                        patchStatefulSet.call();
                        listener.partitionStatusChanged(getPartitionName(statefulSet), "Success");
                    } catch (Exception e) {
                        scaleFailed = true;
                        listener.partitionStatusChanged(getPartitionName(statefulSet), "Failure");
                        // The exception is appended through its toString, so the message carries
                        // the exception class as well as its text.
                        errMsg = "Scale process is aborted. Failed to scale partition [" + getPartitionName(statefulSet) + "], " + e;
                    }
                } else
                    listener.partitionStatusChanged(getPartitionName(statefulSet), "Skipped");
            }

            // Thrown only after the loop, so every partition after the failed one has already been
            // reported Skipped.
            if (scaleFailed) {
                logger.warn(errMsg);
                throw new Exception(errMsg);
            }
        }
        return null;
    }

    private String getPartitionName(V1StatefulSet statefulSet) {
        String sign = "~";
        // Joins the unit name and the partitionId label with "~"; for example, unit "store" with
        // label "2" gives "store~2".
        return puName.concat(sign).concat(statefulSet.getSpec().getTemplate().getMetadata().getLabels().get("partitionId"));
    }

    private void validateReplicationIsSync(V1StatefulSet statefulSet) throws Exception {

        // Partition labels are one-based while getPartition is indexed from zero, so label "1"
        // maps to index 0; error messages add 1 back to show the label value.
        int partitionId = Integer.parseInt(statefulSet.getSpec().getTemplate().getMetadata().getLabels().get("partitionId")) - 1;
        if (this.space != null && this.space.getPartition(partitionId).getPrimary() != null) {
            List<ReplicationStatistics.OutgoingChannel> backupChannels = space
                    .getPartition(partitionId)
                    .getPrimary()
                    .getStatistics()
                    .getReplicationStatistics()
                    .getOutgoingReplication()
                    .getChannels(ReplicationStatistics.ReplicationMode.BACKUP_SPACE);

            // Rejects only when there is exactly one backup channel and it is ASYNC; zero or
            // several channels pass, and a missing primary is rejected in the else branch.
            if (backupChannels.size() == 1 && ReplicationStatistics.ReplicationOperatingMode.ASYNC.equals(backupChannels.get(0).getOperatingMode()))
                throw new Exception("scaling could not be performed as replication in partition [" + (partitionId+1) + "] is in asynchronous mode");

        } else
            throw new Exception("primary space instance is not available for partition ID [" + (partitionId+1) + "]");
    }
}
