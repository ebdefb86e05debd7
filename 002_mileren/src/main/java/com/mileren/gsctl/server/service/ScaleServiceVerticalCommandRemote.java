/*
 * Changes the memory and CPU of one service job, one task group at a time, and rolls back if a
 * group does not become healthy in time. The execute method takes the first master's public IP and
 * schedules a Runnable that waits for Nomad and picks the job. For each group, that Runnable
 * stores the original resources on a stack, submits the changed job, and waits for a healthy
 * deployment before a deadline shared by all groups. On the first failure, it restores the stored
 * groups in reverse order. Progress and outcome go to context.statusManager under the request id.
 */
package com.mileren.gsctl.server.service;

import com.mileren.SpaceProxy;
import com.mileren.cli.model.Hosts;
import com.mileren.cli.utils.gsctl.GsctlDataHelper;
import com.mileren.cli.utils.gsctl.NomadUtils;
import com.mileren.gsctl.server.Context;
import com.mileren.gsctl.server.Status;
import com.hashicorp.nomad.apimodel.Deployment;
import com.hashicorp.nomad.apimodel.Job;
import com.hashicorp.nomad.apimodel.Resources;
import com.hashicorp.nomad.apimodel.Task;
import com.hashicorp.nomad.apimodel.TaskGroup;
import com.hashicorp.nomad.javasdk.NomadException;

import java.io.IOException;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScaleServiceVerticalCommandRemote {
	private static final Logger logger = LoggerFactory.getLogger(ScaleServiceVerticalCommandRemote.class);

	public ScaleServiceVerticalCommandRemote() {}

	public Status execute(ScaleServiceVerticalRequest request, Context context) {
		String requestId = context.nextId("scale-v");
		if (logger.isDebugEnabled()){
			logger.debug("Received request to scale-v with request id [{}]: {}",requestId,request.toString());
		}else {
			logger.info("Received request to scale-v [{}]. request id: {}",request.getName(),requestId);
		}
		String msg = null;
		try {
			context.statusManager.updateStatus(requestId,Status.State.RUNNING,"Waiting for Nomad");
			Hosts hosts = GsctlDataHelper.getHosts();
			// An empty masters list throws here and is reported as ERROR before any async work is
			// scheduled.
			String nomadServerIP = hosts.getMasters().get(0).getPublicIp();

			context.executeAsync(continueScale(request, context, requestId, nomadServerIP));
		} catch (Exception e) {
			msg = "Failed to start scale on service [" + request.getName() + "]";
			logger.error(msg + ". request id: " + requestId, e);
			context.statusManager.updateStatus(requestId,Status.State.ERROR,e.getMessage());
		}
		return context.statusManager.getStatus(requestId);
	}

	private Runnable continueScale(ScaleServiceVerticalRequest request,Context context,String requestId, String nomadServerIP) {

		return () -> {
			try {
				logger.debug("Verifying Nomad is up");
				// Waits up to 5 * 60 * 1000 = 300,000 ms here, compared with 60,000 ms in the
				// horizontal command.
				NomadUtils.awaitNomadServer(nomadServerIP, 5 * 60 *1000);

				final String serviceName = request.getName();
				Integer partitionId = request.getPartitionId();

				logger.debug("Starting scale for service [{}]. request id: {}",request.getName(),requestId);
				context.statusManager.updateStatus(requestId,Status.State.RUNNING,"Waiting to start the scale process");
				try {

					boolean isStateful = NomadUtils.isStatefulService(nomadServerIP, request.getName());
					// Stateful services keep one job per partition, so partitionId picks which job
					// to change. Other services use the service name as the job id.
					String jobId = isStateful ? StatefulServiceUtils.getJobIdFromPartitionId(serviceName, partitionId) : request.getName();


					Job job = NomadUtils.getJob(nomadServerIP, jobId);

					boolean hasBackup = isStateful && (job.getTaskGroups().size() > 1);
					// Only the first group waits for the space to recover, and only on a stateful
					// job with backups. After a successful group the flag is cleared, so later
					// groups check deployment health only.
					boolean waitForRecovery = hasBackup;
					boolean rollback = false;

					//Used for timeouts, will be shared between the relevant functions.
					long endTime = System.currentTimeMillis() + request.getTimeout();
					// push adds at the head, so the later rollback loop visits groups newest
					// first. The group that failed is included, because it is pushed before its
					// update.
					LinkedList<TaskGroupInfo> rollbackList = new LinkedList<>();

					logger.info("Scaling Job [{}]. request id: {}",job.getId(),requestId);
					//todo: how to handle scale operation for stateful service ?
					for (TaskGroup group: job.getTaskGroups()) {
						Resources currResources = null;
						for (Task task : group.getTasks()){
							if (task.getName().equals("script")){
								currResources = task.getResources();
								break;
							}
						}

						if (currResources == null){
							throw new IllegalArgumentException("Current resources for Group [" + group + "] were not found");
						}
						rollbackList.push(new TaskGroupInfo(job.getId(), group.getName(), currResources.getMemoryMb(), currResources.getCpu()));
						logger.debug("Scaling group [{}] of Job [{}]",group.getName(), job.getId());
						context.statusManager.updateStatus(requestId,Status.State.RUNNING,"Starting to scale group [" + group + "] of Job [" + job.getId()+ "]");
						// The group name is parsed as an integer, and one is subtracted to get its
						// index. This assumes groups are named "1", "2", … in list order; a name
						// that is not a number throws NumberFormatException.
						updateGroupJob(nomadServerIP, job,Integer.valueOf(group.getName())-1,request.getMemoryMB(),request.getCpuMhz());
						context.statusManager.updateStatus(requestId,Status.State.RUNNING,"Waiting to complete scale process");
						if (!isScaleSuccessful(nomadServerIP,job.getId(),group.getName(),endTime,waitForRecovery)) {
							logger.warn("Failed to scale group [{}]  of Job [{}] with timeout of [{}] ms, starting to rollback",group.getName(), job.getId(), request.getTimeout());
							context.statusManager.updateStatus(requestId,Status.State.REVERTING,"Failed to scale, starting rollback process");
							rollback = true;
							break;
						}
						//Since our deployment was successful, there is no need to wait for recovery.
						waitForRecovery = false;
					}

					if (rollback){
						//A special case is needed for stateful services, since we only need to wait for recovery once, after everything is back to original settings.
						boolean recoveryOnRollback = hasBackup && (rollbackList.size() > 1);
						for (TaskGroupInfo taskGroupInfo : rollbackList){
							updateGroupJob(nomadServerIP, job, Integer.valueOf(taskGroupInfo.getGroupName()) - 1, taskGroupInfo.getMemory(), taskGroupInfo.getCpu());
							// An endTime of 0 makes the recovery loop in isScaleSuccessful poll
							// with no deadline.
							if (!isScaleSuccessful(nomadServerIP, job.getId(), taskGroupInfo.getGroupName(), 0, recoveryOnRollback)){
								logger.error("Failed to rollback group [{}] of Job [{}]", taskGroupInfo.getGroupName(), job.getId());
								context.statusManager.updateStatus(requestId,Status.State.ERROR, "Failed to rollback [" + jobId + "] to previous configuration");
								// Rollback stops at the first group that fails to restore. Any
								// groups not yet restored keep the new resources.
								return;

							}
							logger.debug("Rollback group [{}] of Job [{}] was completed successfully", taskGroupInfo.getGroupName(), job.getId());

							//Recovery was already awaited once, the remaining groups don't wait for it.
							recoveryOnRollback = false;
						}

						logger.warn("Failed to scale [" + job.getId() + "] with timeout [" + request.getTimeout() + "] ms, rollback was completed successfully");
						context.statusManager.updateStatus(requestId,Status.State.ERROR,"Scale failed with timeout of [" + request.getTimeout() + "] ms, rollback was completed successfully");
						return;
					}
					else {
						String msg = "Job [" + job.getId() + "] was scaled successfully";
						logger.info(msg);
						context.statusManager.updateStatus(requestId,Status.State.SUCCESS,msg);
					}
				}
				catch (Exception e) {
					logger.error("Scale service [" + request.getName() + "] failed with error: " + e.getMessage() + " for request id "+ requestId, e);
					context.statusManager.updateStatus(requestId,Status.State.ERROR,e.getMessage());
				}
			} catch (Exception e) {
				logger.error("Failed to scale service [" + request.getName() + "] with error: " + e.getMessage() + " for request id "+ requestId, e);
				context.statusManager.updateStatus(requestId,Status.State.ERROR,e.getMessage());
			}
		};
	}

	/**
	 * Sets the resources of the "script" task in the group at idx, falling back to the group's
	 * first task if there is none. A null memory or CPU leaves that value unchanged. The whole
	 * shared Job object is resubmitted, so each update also carries every earlier change made to
	 * the other groups.
	 */
	private static void updateGroupJob(String nomadServerIP, Job job, Integer idx, Integer memory, Integer cpu) throws IOException, NomadException {
			Task target = job.getTaskGroups().get(idx).getTasks().get(0);
			for (Task task : job.getTaskGroups().get(idx).getTasks()){
				if (task.getName().equals("script")){
					target = task;
					break;
				}
			}
			if (memory != null)
				target.getResources().setMemoryMb(memory);

			if (cpu != null)
				target.getResources().setCpu(cpu);
			NomadUtils.updateJob(nomadServerIP,job);
	}

	/**
	 * Returns false when no healthy deployment comes back for the job. If recovery must be
	 * awaited, it polls the space at the group's URL once per second until it is ready (true) or
	 * until endTime passes (false).
	 */
	private static boolean isScaleSuccessful(String nomadServerIP, String jobId, String groupName, long endTime, boolean waitForRecoveryCompletion) throws Exception {
		Deployment deployment = NomadUtils.getLastDeploymentIfHealthyWithTimeout(nomadServerIP, jobId, endTime);
		if (deployment != null){
			if (waitForRecoveryCompletion){
				String spaceUrl = NomadUtils.getSpaceUrl(nomadServerIP, jobId, groupName);
				SpaceProxy spaceProxy = new SpaceProxy(spaceUrl);
				//Todo: should we check if master, and if so check if has backup?
				while (endTime == 0 || endTime > System.currentTimeMillis()){
					if (spaceProxy.isSpaceReady()){
						return true;
					}
					Thread.sleep(1000);
				}
				logger.info("Failed to complete recovery for group " + groupName + " of Job " + jobId + ".");
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * One group's resources as they were before the change, kept so the rollback loop can restore
	 * them.
	 */
	private class TaskGroupInfo  {
		String jobId;
		String groupName;
		Integer memory;
		Integer cpu;

		public TaskGroupInfo(String jobId, String groupName, Integer memory, Integer cpu){
			this.jobId = jobId;
			this.groupName = groupName;
			this.memory = memory;
			this.cpu = cpu;
		}

		public String getJobId() {
			return jobId;
		}

		public String getGroupName() {
			return groupName;
		}

		public Integer getMemory() {
			return memory;
		}

		public Integer getCpu() {
			return cpu;
		}
	}
}
