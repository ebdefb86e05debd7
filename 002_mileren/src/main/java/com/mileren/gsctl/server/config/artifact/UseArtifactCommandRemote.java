package com.mileren.gsctl.server.config.artifact;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mileren.cli.model.GSCTLObjectMapper;
import com.mileren.cli.model.GSCtlException;
import com.mileren.cli.model.GsctlYaml;
import com.mileren.cli.utils.gsctl.GSCtlUtils;
import com.mileren.cli.utils.gsctl.GsctlDataHelper;

import java.io.IOException;

/**
 * Switches the active artifact repository and records it in the gsctl yaml if it is new.
 */
public class UseArtifactCommandRemote {

    public Object execute(UseArtifacttRequest req) throws GSCtlException, IOException {
        String repository = req.getArtifact();
        // Only a prefix check: any string starting with "http" passes, and a null artifact fails
        // here with a NullPointerException.
        if (!repository.startsWith("http")) {
            throw new GSCtlException("Illegal artifact-repo url, must be a valid link prefix");
        }

        GsctlYaml gsctlYaml = GSCtlUtils.getGsctlYaml();
        // The yaml (in Vault inside Nomad, else the file) is rewritten only when the repository
        // list actually grows, so reselecting a known repository leaves it untouched.
        if(!gsctlYaml.getRepositories().contains(repository)) {
            gsctlYaml.getRepositories().add(repository);
            if (GSCtlUtils.isInNomad) {
                GsctlDataHelper.storeGsctl(gsctlYaml);
            } else {
                ObjectMapper mapper = GSCTLObjectMapper.getMapper();
                mapper.writeValue(GSCtlUtils.getGsctlYamlFile().toFile(), gsctlYaml);
            }
        }

        // Runs after the write, so if the write fails the active repository is not changed.
        GSCtlUtils.setArtifactRepo(repository);
        return null;
    }

}
