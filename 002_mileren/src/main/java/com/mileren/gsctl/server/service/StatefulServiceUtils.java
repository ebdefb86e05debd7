/*
 * Deploys a stateful service by rendering one job definition per partition from a StringTemplate
 * group and submitting each to the local Nomad agent. The same data object is filled with shared
 * settings once and then overwritten with each partition's id and name before that partition is
 * rendered. The other helpers build the matching job id and a regex for partition job names.
 */
package com.mileren.gsctl.server.service;

import com.mileren.cli.model.ServiceData;
import com.mileren.cli.model.StatefulServiceData;
import com.mileren.cli.utils.gsctl.NomadUtils;
import com.hashicorp.nomad.javasdk.NomadException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.stringtemplate.v4.ST;
import org.stringtemplate.v4.STGroup;
import org.stringtemplate.v4.STGroupFile;

public class StatefulServiceUtils {

    public static void deploy(StatefulServiceData data, DeployServiceRequest request) throws IOException, NomadException {
        // Instance 1 is always present, and HA adds instance 2.
        List<Integer> instanceIds = new ArrayList<>();
        instanceIds.add(1);
        if (request.isHa()) {
            instanceIds.add(2);
        }
        data.setInstanceIds(instanceIds);
        data.setPartitions(request.getPartitions());
        data.setHa(request.isHa());
        // Partitions are numbered from 1, so name "svc" with 2 partitions submits jobs "svc-1" and
        // "svc-2"; zero partitions submits nothing.
        for (int i = 1; i <= request.getPartitions(); i++) {
            data.setPartitionId(i);
            data.setPartitionName(data.getName() + "-" + data.getPartitionId());
            // Rendering must happen inside the loop, because the next pass overwrites the
            // partition fields on the shared data object.
            NomadUtils.runJob("localhost", getStatefulJsonAsString(data, "stateful"));
        }
    }

    public static String getStatefulJsonAsString(ServiceData data, String serviceType) {
        // The group file is loaded on every call, and serviceType selects the template inside it.
        STGroup group = new STGroupFile("com/mileren/cli/templates.stg");
        ST stateful = group.getInstanceOf(serviceType);
        stateful.add("data", data);
        return stateful.render();
    }

    public static String getJobIdFromPartitionId(String serviceName, Integer partitionId) {
        return serviceName + "-" + partitionId;
    }

    public static String getPartitionNameRegex(String serviceName) {
        // Group 1 captures the service name and group 2 the partition number.
        return "(" + serviceName + ")-(\\d+)";
    }
}
