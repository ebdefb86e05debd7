/*
 * Asks Nomad, through the first master's public IP, for a service's resource limits, optionally
 * for one partition, and returns them as CPU and memory.
 */
package com.mileren.gsctl.server.service;

import com.mileren.cli.model.GSInstance;
import com.mileren.cli.model.Hosts;
import com.mileren.cli.model.Pair;
import com.mileren.cli.utils.gsctl.GsctlDataHelper;
import com.mileren.cli.utils.gsctl.NomadUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourcesCommand {

    private static final Logger logger = LoggerFactory.getLogger(ResourcesCommand.class);

    public ResourcesResponse execute(String serviceName, String partitionId) throws Exception {
        
        Hosts hosts = GsctlDataHelper.getHosts();
        // Needs at least one master: with an empty list get(0) throws, and ResourcesHandler turns
        // that into a 400.
        String nomadServerIP = ((GSInstance) hosts.getMasters().get(0)).getPublicIp();

        Pair<Integer, Integer> resources = NomadUtils.getResources(nomadServerIP, serviceName, partitionId);
        // key is memory, value is cpu
        return new ResourcesResponse(resources.getValue(), resources.getKey());

    }

}
