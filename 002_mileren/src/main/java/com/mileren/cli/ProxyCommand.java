/*
 * Base for commands that call the gsctl API. getClient lazily builds one Client per command
 * instance. It takes the token from the main command, falling back to the Nomad root token, and
 * resolves the API URL from --server or the local config file. It then lists nodes through the new
 * client and rewrites the config file with the URL, Nomad server and node public IPs. TokenHolder
 * holds the token only while this runs. waitForFinalStatus polls a request until it succeeds or
 * fails.
 */
package com.mileren.cli;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mileren.Client;
import com.mileren.cli.model.CouldNotReadConfigurationException;
import com.mileren.cli.model.GSCTLObjectMapper;
import com.mileren.cli.model.GSCtlException;
import com.mileren.cli.model.GSInstance;
import com.mileren.cli.model.GsctlConfig;
import com.mileren.cli.output.Console;
import com.mileren.cli.output.ConsoleBuilder;
import com.mileren.cli.utils.gsctl.GSCtlUtils;
import com.mileren.cli.utils.gsctl.NomadUtils;
import com.mileren.gsctl.server.Status;
import com.mileren.gsctl.server.exceptions.BadRequestException;
import com.mileren.gsctl.server.exceptions.HttpStatusException;
import com.mileren.gsctl.server.service.TokenHolder;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.mileren.cli.CliCommand;
import org.mileren.cli.CliExecutor;

import picocli.CommandLine;

public abstract class ProxyCommand extends CliCommand {

    /**
     * Cached per instance. It stays null until getClient completes the assignment, so a failed
     * attempt is retried on the next call.
     */
    private Client client;

    /**
     * synchronized serialises lazy creation. It is reentrant, which matters because
     * updateLocalConfigurationFile calls getClient again on the same thread.
     */
    public synchronized Client getClient() throws GSCtlException {
        if (client == null) {
            CommandLine mainCommand = CliExecutor.getMainCommand();
            GSCtlMainCommand res = mainCommand == null ? null : (GSCtlMainCommand) mainCommand.getCommand();
            try {
                String token = res == null ? null : res.getToken();
                if (token == null) {
                    token = NomadUtils.getRootToken();
                }

                // The token is published so pingGsctlApi can read it during URL resolution. The
                // finally block releases it whether or not construction succeeds.
                TokenHolder.setToken(token);
                String gsctlServerUrl = resolveGsctlServerUrl(res.getServer());
                client = new Client(String.format("%s/api/v1", gsctlServerUrl), token);
                // client is already assigned here, so the nested getClient call inside returns it
                // instead of recursing. With no --server, the stored Nomad server becomes the
                // first node's public IP.
                updateLocalConfigurationFile(gsctlServerUrl, Optional.ofNullable(res.getServer()));
            } catch (Exception e) {
                // Every failure, including a GSCtlException, is rewrapped with the same message.
                throw new GSCtlException(e.getMessage(), e);
            } finally {
                TokenHolder.release();
            }
        }
        return client;
    }

    /**
     * With no Nomad IP, it reads the config file and uses the stored API URL if it answers.
     * Otherwise it recurses once with the stored Nomad server, which takes the else branch. With
     * an IP, it asks Nomad for the URL, and on failure suggests the other known nodes from the
     * config.
     */
    private String resolveGsctlServerUrl(String nomadServerIP) throws GSCtlException {
        if (nomadServerIP == null) {
            // try resolve by config file
            try {
                GsctlConfig gsctlConfig = readConfiguration();
                if (pingGsctlApi(gsctlConfig.getGsctlApiUrl())) {
                    return gsctlConfig.getGsctlApiUrl();
                }
                // fall back to the Nomad server stored in the configuration file
                if (gsctlConfig.getServer() == null) {
                    throw new GSCtlException("Could not resolve gsctl-api URL, try specifying --server flag");
                }
                return resolveGsctlServerUrl(gsctlConfig.getServer());
            } catch (CouldNotReadConfigurationException e) {
                throw new GSCtlException("Couldn't read configuration file [" + GSCtlUtils.getGsctlCliConfigFile().toFile().getName() + "], try specifying --server flag", e);
            }
        } else {
            try {
                return NomadUtils.getGsctlServerUrl(nomadServerIP);
            } catch (Exception e) {
                String errorMsg = "Couldn't resolve gsctl-api address using the provided Nomad IP [" + nomadServerIP + "] and token.";
                try {
                    GsctlConfig gsctlConfig = readConfiguration();
                    String nomadServersIPs = getOtherNomadServers(gsctlConfig);
                    throw new GSCtlException(errorMsg + " Please try using one of the following with --server flag: [" + nomadServersIPs + "]", e);
                } catch (CouldNotReadConfigurationException ex) {
                    throw new GSCtlException(errorMsg, e);
                }
            }
        }

    }

    /**
     * Reachability test. It returns true when info() succeeds or the server answers with an HTTP
     * error status, and false on I/O, bad-request or URI errors. It throws only when the client
     * cannot be built.
     */
    private boolean pingGsctlApi(String gsctlApiUrl) throws GSCtlException {
        try (Client tempClient = new Client(String.format("%s/api/v1", gsctlApiUrl), TokenHolder.getToken())) {
            tempClient.info();
        } catch (KeyStoreException | NoSuchAlgorithmException | KeyManagementException e) {
            throw new GSCtlException("Could not initialize Client to validate GSCTL-API", e);
        } catch (IOException | BadRequestException | URISyntaxException e) {
            return false;
        } catch (HttpStatusException ignored) {
        }
        return true;
    }

    /**
     * Both a missing file and an unparsable file become CouldNotReadConfigurationException,
     * letting callers tell a config problem apart from a connection problem.
     */
    private GsctlConfig readConfiguration() throws CouldNotReadConfigurationException {
        GsctlConfig gsctlConfig;
        File gsctlConfigFile = GSCtlUtils.getGsctlCliConfigFile().toFile();
        if (gsctlConfigFile.exists()) {
            try {
                gsctlConfig = GSCTLObjectMapper.getMapper().readValue(gsctlConfigFile, GsctlConfig.class);
            } catch (IOException e) {
                throw new CouldNotReadConfigurationException("Could not read [" + gsctlConfigFile.getName() + "] file", e);
            }
        } else {
            throw new CouldNotReadConfigurationException("Could not find configuration file [" + gsctlConfigFile.getName() + "]");
        }
        return gsctlConfig;
    }

    /**
     * Drops the first occurrence of the stored server from the list returned by getNodes and joins
     * the rest. For example, nodes [a, b, c] with server b gives "a, c".
     */
    private String getOtherNomadServers(GsctlConfig gsctlConfig) {
        List<String> servers = gsctlConfig.getNodes();
        servers.remove(gsctlConfig.getServer());
        return String.join(", ", servers);
    }

    private void updateLocalConfigurationFile(String gsctlServerUrl, Optional<String> nomadServerIP) throws GSCtlException {
        File gsctlConfigFile = GSCtlUtils.getGsctlCliConfigFile().toFile();
        List<String> finalHosts;
        try {
            // Uses the newly created client to collect every host's public IP. A connection
            // failure here becomes an error suggesting other --server values.
            finalHosts = getClient().listNodes().getHosts().getAll().stream().map(GSInstance::getPublicIp).collect(Collectors.toList());
        } catch (URISyntaxException | IOException | BadRequestException | HttpStatusException e) {
            try {
                GsctlConfig config = readConfiguration();
                String nomadServersIPs = getOtherNomadServers(config);
                throw new GSCtlException("Couldn't connect to GSCTL-API, please try providing --server flag with one of the following IPs: " + nomadServersIPs, e);
            } catch (CouldNotReadConfigurationException ex) {
                throw new GSCtlException("Couldn't connect to GSCTL-API, please try providing --server flag", e);
            }
        }
        // Creates only the immediate parent directory, and its result is not checked.
        if (!gsctlConfigFile.exists()) {
            gsctlConfigFile.getParentFile().mkdir();
        }

        ObjectMapper mapper = GSCTLObjectMapper.getMapper();
        // When no --server was given, the node list must be non-empty for get(0) to supply the
        // stored server.
        GsctlConfig gsctlConfig = new GsctlConfig(gsctlServerUrl, nomadServerIP.orElseGet(() -> finalHosts.get(0)), finalHosts);
        try {
            mapper.writeValue(gsctlConfigFile, gsctlConfig);
        } catch (IOException e) {
            throw new GSCtlException("Failed to update configuration file [" + gsctlConfigFile.getName() + "]");
        }
    }

    /**
     * True only when the main command received both a token and a server.
     */
    protected boolean isAddressProvided() {
        GSCtlMainCommand command = (GSCtlMainCommand) CliExecutor.getMainCommand().getCommand();
        return command.getToken() != null && command.getServer() != null;
    }

    /**
     * Each waitForNextStatus call receives the previous status, which starts as null. RUNNING
     * prints a step and keeps looping. SUCCESS prints and returns. ERROR prints an error and
     * returns without throwing. Any other state loops again.
     */
    void waitForFinalStatus(String requestId, String stage) throws HttpStatusException, IOException, BadRequestException, URISyntaxException, InterruptedException, GSCtlException {
        Status status = null;
        try (Console console = new ConsoleBuilder(stage).build()) {
            while (true) {
                status = getClient().waitForNextStatus(status, requestId);
                switch (status.getState()) {
                    case RUNNING:
                        console.beginStep(status.getMessage(),"");
                        break;
                    case SUCCESS:
                        console.beginStep(status.getMessage(), "");
                        return;
                    case ERROR:
                        console.error(status.getMessage());
                        return;
                }
            }
        }
    }

}
