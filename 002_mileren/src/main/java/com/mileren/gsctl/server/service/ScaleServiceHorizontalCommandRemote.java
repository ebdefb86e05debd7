/*
 * Scales a partitioned service out or in by changing how many partition jobs it runs in Nomad. The
 * execute method gets a request id, looks up the hosts and the Nomad server URL, then hands a
 * Runnable to context.executeAsync and returns the status recorded so far. The Runnable waits for
 * Nomad and counts the service's job ids. If the target is larger, it clones the highest-numbered
 * partition job, dry-runs a plan, and then runs one job per new partition. If the target is
 * smaller, it stops the jobs numbered above the target, and if the two are equal it does nothing.
 * Each progress step and the final result are written to context.statusManager under the same
 * request id.
 */
package com.mileren.gsctl.server.service;

import com.mileren.cli.model.DryRunStatefulServiceData;
import com.mileren.cli.model.GSCtlException;
import com.mileren.cli.model.Hosts;
import com.mileren.cli.utils.gsctl.GSCtlUtils;
import com.mileren.cli.utils.gsctl.GsctlDataHelper;
import com.mileren.cli.utils.gsctl.NomadUtils;
import com.mileren.gsctl.server.Context;
import com.mileren.gsctl.server.Status;
import com.hashicorp.nomad.apimodel.Job;
import com.hashicorp.nomad.apimodel.Service;
import com.hashicorp.nomad.apimodel.Task;
import com.hashicorp.nomad.apimodel.TaskGroup;
import com.hashicorp.nomad.javasdk.NomadException;
import com.hashicorp.nomad.javasdk.NomadJson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScaleServiceHorizontalCommandRemote {
    private static final Logger logger = LoggerFactory.getLogger(ScaleServiceHorizontalCommandRemote.class);
    /**
     * Filled in by each execute call before the async task is built and read only there, so an
     * instance shared between requests would hold the hosts of the latest call.
     */
    private Hosts hosts;

    public ScaleServiceHorizontalCommandRemote() {
    }

    /**
     * Only the synchronous part runs here: failures in the host lookup or URL lookup are turned
     * into an ERROR status. The actual scaling reports its result later through the status
     * manager.
     */
    public Status execute(ScaleServiceHorizontalRequest request, Context context) {
        String requestId = context.nextId("scale-h");
        if (logger.isDebugEnabled()){
            logger.debug("Received request to scale-h with request id [{}]: {}",requestId,request.toString());
        }else {
            logger.info("Received request to scale-h [{}]. request id: {}",request.getName(),requestId);
        }


        context.statusManager.updateStatus(requestId,Status.State.RUNNING,"Validating request");

        // Validate the request
        try {

            hosts = GsctlDataHelper.getHosts();
            // The server URL is resolved now, so the Runnable gets a plain string and does not
            // read the hosts field later.
            context.executeAsync(continueScale(request, context, requestId, NomadUtils.getNomadServerUrl(hosts)));
        } catch (Exception e) {
            logger.error(e.toString(), e);
            context.statusManager.updateStatus(requestId,Status.State.ERROR,e.toString());
        }

        // This is a snapshot taken at this moment, usually an early RUNNING or ERROR state.
        // Callers must poll the status by request id to see the final outcome.
        return context.statusManager.getStatus(requestId);
    }


    /**
     * The lambda catches every exception itself, so a failure inside the executor always ends with
     * an ERROR status for requestId and is never thrown to the caller.
     */
    private Runnable continueScale(ScaleServiceHorizontalRequest request, Context context, String requestId, String nomadServerIP) {
        return () -> {

            context.statusManager.updateStatus(requestId,Status.State.RUNNING,"Waiting for Nomad server");

            try {

                logger.debug("Verifying Nomad is up");
                NomadUtils.awaitNomadServer(nomadServerIP, 60 * 1000);

                //GET ALL THE JOB  "NAMES" BELONGS TO SERVICE
                List<String> serviceJobIds = NomadUtils.getServiceJobIds(nomadServerIP, request.getName());
                // The code assumes the partitions are numbered 1..n with no gaps, so n job ids
                // mean the last partition is n. For example, 3 job ids make partition 3 the
                // template for scaling out.
                int currNumOfPartitions = serviceJobIds.size();
                String serviceName = request.getName();

                // getTargetSize is an Integer that is unboxed here. A null target throws
                // NullPointerException, which the catch below records as ERROR.
                if(isScaleOut(request.getTargetSize(), currNumOfPartitions)) {

                    //CASE: SCALE OUT, HAS MORE PARTITIONS
                    if(GSCtlUtils.getIntegerValue(request.getMemoryMB()) == 0 || GSCtlUtils.getIntegerValue(request.getCpuMhz()) == 0) {
                        throw new IllegalArgumentException("cpu and memory must be provided in ElasticGrid");
                    }

                    Job lastPartitionJob = NomadUtils.getJob(
                            nomadServerIP,
                            StatefulServiceUtils.getJobIdFromPartitionId(serviceName, currNumOfPartitions));
                    // For example, 3 current partitions with a target of 5 gives 2 partitions to
                    // add, with ids 4 and 5.
                    int partitionsToAdd = request.getTargetSize() - currNumOfPartitions;
                    logger.info("Scaling out, adding " + partitionsToAdd + " partitions. request id: {}",requestId);
                    context.statusManager.updateStatus(requestId,Status.State.RUNNING,"Scaling out, adding " + partitionsToAdd + " partitions");
                    // Every task group of the template must have exactly one task named "script".
                    // That task's resources are overwritten now, so the dry run and all the new
                    // jobs carry the requested CPU and memory.
                    for(TaskGroup group:lastPartitionJob.getTaskGroups()) {
                        List<Task> tasks = group.getTasks().stream().filter(task -> task.getName().equals("script")).collect(Collectors.toList());
                        if(tasks.size()!=1){
                            throw  new Exception("Failed to find task \""+"script"+"\" on existing Job of Service "+"["+" "+serviceName+"]");
                        }
                        tasks.get(0).getResources()
                                .setCpu(request.getCpuMhz())
                                .setMemoryMb(request.getMemoryMB());

                    }


                    logger.debug("Performing dry-run for scaling out service [" + serviceName + "]");
                    // The plan is checked for all the new partitions before any job is run, so a
                    // failed plan throws and nothing is deployed. isHa is true when the template
                    // has more than one task group.
                    performDryRunJob(nomadServerIP,request, lastPartitionJob.getTaskGroups().size() > 1, partitionsToAdd);

                    // The same Job object is changed and submitted again for each new partition
                    // id. Its name, id, PU_PARTITION meta value and service names must all be
                    // rewritten on every pass, or the jobs would clash.
                    for (int partitionId = currNumOfPartitions + 1; partitionId <= request.getTargetSize(); partitionId++) {
                        String jobName = StatefulServiceUtils.getJobIdFromPartitionId(serviceName, partitionId);
                        lastPartitionJob.setName(jobName);
                        lastPartitionJob.setId(jobName);
                        lastPartitionJob.getMeta().put("PU_PARTITION", String.valueOf(partitionId));
                        for (TaskGroup group :
                                lastPartitionJob.getTaskGroups()) {
                            // Taking element 0 is safe because the earlier loop already threw
                            // unless each group has exactly one "script" task.
                            Task scriptTask = group.getTasks().stream().filter(task -> task.getName().equals("script")).collect(Collectors.toList()).get(0);
                            List<Service> services = scriptTask.getServices().stream().filter(service -> service.getPortLabel().equals("_SPACE_PORT")).collect(Collectors.toList());
                            // Only services on the "_SPACE_PORT" label are renamed, to
                            // "<jobName>-<groupName>", so each partition's space service gets a
                            // unique name.
                            services.forEach(service -> service.setName(jobName + "-" + group.getName()));
                        }
                        logger.debug("Deploying job [" + jobName + "]");
                        // Jobs are run one at a time. If one submission throws, the partitions
                        // already started stay running and the request ends in ERROR.
                        NomadUtils.runJob(nomadServerIP, lastPartitionJob);
                    }
                    logger.info("Service [{}] has been scaled out successfully for request {}",request.getName(),requestId);
                    context.statusManager.updateStatus(requestId,Status.State.SUCCESS,"Service [" + request.getName() + "] was scaled out successfully");
                }
                else if(isScaleIn(request.getTargetSize(), currNumOfPartitions)) {


                    int partitionsToRemove = currNumOfPartitions - request.getTargetSize();
                    context.statusManager.updateStatus(requestId,Status.State.RUNNING,String.format("Scaling in, removing %d partitions",partitionsToRemove));
                    // This always equals targetSize + 1. For example, 5 current partitions with a
                    // target of 2 removes 3 partitions, starting from partition 3.
                    int indexesToRemoveFrom = (currNumOfPartitions - partitionsToRemove) + 1;
                    List<String> jobIdsToRemove = new ArrayList<>();
                    // Group 2 of this regex is read as the partition number. Job ids that don't
                    // match are never stopped.
                    Pattern pattern = Pattern.compile(StatefulServiceUtils.getPartitionNameRegex(serviceName));
                    for (String jobId : serviceJobIds) {
                        Matcher matcher = pattern.matcher(jobId);
                        if(matcher.matches()) {
                            if(Integer.valueOf(matcher.group(2)) >= indexesToRemoveFrom)
                                jobIdsToRemove.add(jobId);
                        }

                    }


                    // Builds the list 1..targetSize (for example [1, 2]), which is used only for
                    // the log line.
                    List<Integer> remainingPartitionIds = IntStream.range(1, indexesToRemoveFrom).boxed().collect(Collectors.toList());
                    logger.info("Scaling in, remaining partitions: " + remainingPartitionIds.stream().map(Object::toString).collect(Collectors.joining(",")) +". request id: {}",requestId);
                    logger.debug("Stopping jobs");

                    NomadUtils.stopJobs(nomadServerIP, jobIdsToRemove);
                    logger.info("Service [{}] has been scaled in successfully for request {}",request.getName(),requestId);
                    context.statusManager.updateStatus(requestId,Status.State.SUCCESS,"Service [" + request.getName() + "] was scaled in successfully");

                } else {
                    logger.info("Service [" + request.getName() + "] has already the provided target values, scale omitted. request id: {}",requestId);
                    context.statusManager.updateStatus(requestId,Status.State.SUCCESS,"Service [" + request.getName() + "] has already the provided target values, scale omitted");
                }
            } catch (Exception e) {
                logger.error("Failed to scale service [" + request.getName() + "]. request id: " + requestId, e);
                context.statusManager.updateStatus(requestId,Status.State.ERROR,e.getMessage());
            }
        };
    }

    /**
     * When neither isScaleOut nor isScaleIn holds, the sizes are equal and the no-op SUCCESS
     * branch runs.
     */
    private boolean isScaleOut(int targetSize, int currPartitions){
        return currPartitions < targetSize;
    }

    private boolean isScaleIn(int targetSize, int currPartitions){
        return currPartitions > targetSize;
    }

    /**
     * Builds a job spec from the "dryRunStateful" template, filled with the request's name, memory
     * and CPU, the HA flag and the number of partitions to add. It then asks Nomad to plan it; an
     * exception from checkJobPlan stops the scale-out before any real job runs.
     */
    private void performDryRunJob(String nomadServerIP,ScaleServiceHorizontalRequest request,boolean isHa, int numOfPartitionsToAdd) throws IOException, NomadException, GSCtlException {

        DryRunStatefulServiceData data = new DryRunStatefulServiceData();
        data.setName(request.getName());
        data.setMemory(request.getMemoryMB().toString());
        data.setCpu(request.getCpuMhz());
        data.setHa(isHa);
        data.setPartitions(numOfPartitionsToAdd);
        String dryRunStatefulService = StatefulServiceUtils.getStatefulJsonAsString(data, "dryRunStateful");
        Job dryRunJob = NomadJson.readJobSpec(dryRunStatefulService);

        NomadUtils.checkJobPlan(nomadServerIP,dryRunJob);
    }
}
