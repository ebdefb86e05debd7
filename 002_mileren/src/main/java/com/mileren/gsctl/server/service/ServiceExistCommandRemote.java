/*
 * Checks synchronously whether a named service exists. It resolves the Nomad server URL from the
 * hosts, calls NomadUtils.isServiceExist, and wraps the boolean in a ServiceExistResponse. Any
 * exception goes to the caller.
 */
package com.mileren.gsctl.server.service;

import com.mileren.cli.model.GSCtlException;
import com.mileren.cli.model.Hosts;
import com.mileren.cli.utils.gsctl.GsctlDataHelper;
import com.mileren.cli.utils.gsctl.NomadUtils;
import com.hashicorp.nomad.javasdk.NomadException;

import java.io.IOException;

public class ServiceExistCommandRemote {

	public ServiceExistCommandRemote(){}


	public ServiceExistResponse execute(String puName) throws GSCtlException, IOException, NomadException {

		Hosts hosts = GsctlDataHelper.getHosts();
		String serverUrl= NomadUtils.getNomadServerUrl(hosts);
		boolean jobExist = NomadUtils.isServiceExist(serverUrl,puName);
		return new ServiceExistResponse().setServiceExist(jobExist);
	}
}
