/*
 * Sets the active version, checking it against the non-early-access list unless force is set.
 */
package com.mileren.gsctl.server.config.version;

import com.mileren.cli.model.GSCtlException;
import com.mileren.cli.utils.gsctl.GSCtlUtils;

import java.io.IOException;

public class UseVersionCommandRemote {

    public Object execute(UseVersionRequest res) throws IOException, GSCtlException {
        boolean force = res.isForce();
        String version = res.getVersion();
        // With force true, even an unlisted version is set.
        if (!exists(version) && !force) {
            throw new GSCtlException("Unable to find MileRen version " + version + ", please use 'version ls' to see all available versions ");
        }
        GSCtlUtils.setVersion(version);
        return null;
    }

    private boolean exists(String version) {
        for (String versionName : GSCtlUtils.listVersions(false)) {
            // The check ignores case, so "V2" passes when "v2" is listed, yet setVersion receives
            // "V2" as sent.
            if (versionName.equalsIgnoreCase(version)) {
                return true;
            }
        }
        return false;
    }
}
