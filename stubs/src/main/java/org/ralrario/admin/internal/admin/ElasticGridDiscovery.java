// Stand-in for how, in the elastic grid, the containers that a service's Nomad tasks start join the
// grid. Every two seconds it reads from the Nomad server (localhost, with the manager task's token
// NOMAD_TOKEN_SECRET) the jobs of services (meta PU_NAME, PU_TYPE, PU_PARTITIONS, PU_HA,
// PU_INSTANCES) and their running allocations (a partition's PU_PARTITION, its group's
// PU_INSTANCE_ID): each service is a processing unit, in place of the driver's placeholder, and each
// running allocation one of its instances, in a container of its own that stops with it; a service
// whose allocations are all gone is removed.
package org.ralrario.admin.internal.admin;

import com.hashicorp.nomad.apimodel.AllocationListStub;
import com.hashicorp.nomad.apimodel.Job;
import com.hashicorp.nomad.apimodel.JobListStub;
import com.hashicorp.nomad.apimodel.TaskGroup;
import com.hashicorp.nomad.javasdk.NomadApiClient;
import com.mileren.cli.utils.gsctl.NomadUtils;
import com.mileren.grid.gsm.PUDetails;

import java.io.File;
import java.rmi.MarshalledObject;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ralrario.admin.internal.pu.DefaultProcessingUnit;
import org.ralrario.admin.internal.pu.DefaultProcessingUnits;
import org.ralrario.admin.pu.DeploymentStatus;
import org.ralrario.admin.pu.ProcessingUnit;
import org.ralrario.admin.pu.ProcessingUnitType;
import org.ralrario.core.properties.BeanLevelProperties;
import org.ralrario.pu.sla.SLA;
import org.slf4j.LoggerFactory;

class ElasticGridDiscovery implements Runnable {
    private final DefaultAdmin admin;
    private final Set<String> discovered = new HashSet<>();

    ElasticGridDiscovery(DefaultAdmin admin) {
        this.admin = admin;
    }

    @Override
    public void run() {
        Map<String, Map<String, String>> services = new HashMap<>();
        Map<String, Map<List<Integer>, String>> running = new HashMap<>();
        try (NomadApiClient client = NomadUtils.getClient("localhost", System.getenv("NOMAD_TOKEN_SECRET"))) {
            for (JobListStub stub : client.getJobsApi().list().getValue()) {
                Job job = client.getJobsApi().info(stub.getId()).getValue();
                Map<String, String> meta = job.getMeta();
                if (meta == null || meta.get("PU_NAME") == null)
                    continue;
                services.put(meta.get("PU_NAME"), meta);
                Map<List<Integer>, String> instances = running.computeIfAbsent(meta.get("PU_NAME"), name -> new HashMap<>());
                for (AllocationListStub allocation : client.getJobsApi().allocations(job.getId()).getValue()) {
                    if (!"running".equals(allocation.getClientStatus()))
                        continue;
                    if ("STATEFUL".equals(meta.get("PU_TYPE"))) {
                        TaskGroup group = job.getTaskGroups().stream().filter(g -> g.getName().equals(allocation.getTaskGroup())).findFirst().get();
                        instances.put(Arrays.asList(Integer.valueOf(meta.get("PU_PARTITION")), Integer.parseInt(group.getMeta().get("PU_INSTANCE_ID")) - 1), allocation.getId());
                    } else {
                        String name = allocation.getName();
                        instances.put(Arrays.asList(Integer.parseInt(name.substring(name.lastIndexOf('[') + 1, name.length() - 1)) + 1, 0), allocation.getId());
                    }
                }
            }
        } catch (Exception e) {
            LoggerFactory.getLogger(ElasticGridDiscovery.class).debug("Failed to read the services of the Nomad server", e);
            return;
        }
        DefaultProcessingUnits processingUnits = (DefaultProcessingUnits) admin.getProcessingUnits();
        for (String name : new HashSet<>(discovered))
            if (running.getOrDefault(name, Collections.emptyMap()).isEmpty()) {
                ProcessingUnit pu = processingUnits.getProcessingUnit(name);
                discovered.remove(name);
                if (pu instanceof DefaultProcessingUnit) {
                    ((DefaultProcessingUnit) pu).keepInstances(Collections.emptyMap());
                    ((DefaultProcessingUnit) pu).removeAll();
                    processingUnits.removeProcessingUnit(pu);
                }
            }
        for (Map.Entry<String, Map<String, String>> service : services.entrySet()) {
            String name = service.getKey();
            if (running.get(name).isEmpty())
                continue;
            if (discovered.add(name))
                processingUnits.addProcessingUnit(processingUnit(name, service.getValue()));
            ((DefaultProcessingUnit) processingUnits.getProcessingUnit(name)).keepInstances(running.get(name));
        }
    }

    private DefaultProcessingUnit processingUnit(String name, Map<String, String> meta) {
        boolean stateful = "STATEFUL".equals(meta.get("PU_TYPE"));
        PUDetails details;
        try {
            details = new PUDetails(name, DeploymentStatus.INTACT.ordinal(), false,
                    Integer.parseInt(meta.get(stateful ? "PU_PARTITIONS" : "PU_INSTANCES")), "true".equals(meta.get("PU_HA")) ? 1 : 0,
                    stateful ? ProcessingUnitType.STATEFUL.name() : ProcessingUnitType.STATELESS.name(),
                    new MarshalledObject<>(new BeanLevelProperties()), new MarshalledObject<>(new SLA()), Collections.emptyMap(), 0, null, null, null, null);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        DefaultProcessingUnit pu = new DefaultProcessingUnit(admin, (DefaultProcessingUnits) admin.getProcessingUnits(), details, new BeanLevelProperties());
        pu.setDeploymentOptions(new File(String.valueOf(meta.get("PU_RESOURCE_URL"))).getName(), 1, 0, false,
                admin.getGridServiceManagers().getManagers()[0]);
        return pu;
    }
}
