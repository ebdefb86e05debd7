/*
 * Before any command is built, the constructor edits two security files under the GS_HOME
 * directory in place and calls generateMetricsXml. The first edit puts the NOMAD_TOKEN_SECRET
 * value into each password attribute of the security config. The second points the security
 * properties at that config under GS_HOME. toCommandLine then returns a shell script that exports
 * two variables and ends by exec-ing a service-grid command for LH, ZK and REST. That command
 * carries JVM options that depend on environment variables and on the Nomad memory limit.
 */
package com.mileren.nomad.builders;

import com.mileren.admin.ManagerClusterType;
import com.mileren.cli.GsPremiumCommandFactory;
import com.mileren.nomad.CommandInfo;
import com.mileren.nomad.CommandLineBuilder;
import com.mileren.nomad.LightLogger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class ManagerCommandLineBuilder extends CommandLineBuilder {

    public ManagerCommandLineBuilder() {
        String gsHome = System.getenv("GS_HOME");
        editSecurityConfig(gsHome);
        generateMetricsXml(gsHome);
    }

    private void editSecurityConfig(String gsHome) {
        try {
            // Both edits read the whole file, rewrite the matching lines and write the file back
            // over the old one, so running this again replaces the values it wrote before.
            Path configPath = Paths.get(gsHome).resolve("config/security/security-config.xml");
            String securityConfig = FileUtils.readFileToString(configPath.toFile(), StandardCharsets.UTF_8.name());
            String[] lines = securityConfig.split("\n");
            // Group 5 must contain authorities=, so only lines with a password attribute followed
            // on the same line by an authorities attribute change. For example, password="x"
            // authorities="A" keeps its text and gets the secret in place of x.
            Pattern pattern = Pattern.compile("(.*)(password=\")(.*)(\")(.*authorities=.*)");
            for (int i=0 ; i< lines.length ; i++) {
                Matcher matcher = pattern.matcher(lines[i]);
                if ( matcher.matches() ) {
                    lines[i] = matcher.group(1) + "password=\""+System.getenv("NOMAD_TOKEN_SECRET")+matcher.group(4)+matcher.group(5);
                }
            }
            securityConfig = String.join("\n",lines);
            FileUtils.write(configPath.toFile(),securityConfig,StandardCharsets.UTF_8.name(),false);


            Path propertiesPath = Paths.get(gsHome).resolve("config/security/security.properties");
            String securityProperties = FileUtils.readFileToString(propertiesPath.toFile(), StandardCharsets.UTF_8.name());
            lines = securityProperties.split("\n");
            // Group 2 is any two characters right after the equals sign, and group 3 must then
            // start with a slash. For example, =../config/security/security-config.xml with
            // GS_HOME=/opt/gs/ becomes =/opt/gs/config/security/security-config.xml.
            pattern = Pattern.compile("(spring-security-config-location=)(..)(/.*)");

            for (int i=0 ; i< lines.length ; i++) {
                Matcher matcher = pattern.matcher(lines[i]);
                if ( matcher.matches() ) {
                    // One trailing slash is dropped from GS_HOME because group 3 already begins
                    // with a slash.
                    lines[i] = matcher.group(1) + (gsHome.endsWith("/") ? gsHome.substring(0,gsHome.length() -1) : gsHome) + matcher.group(3);
                }
            }
            securityProperties = String.join("\n",lines);
            FileUtils.write(propertiesPath.toFile(),securityProperties,StandardCharsets.UTF_8.name(),false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toCommandLine(CommandInfo commandInfo) {

        LightLogger logger = commandInfo.getLogger();
        logger.info("Environment variables:");
        Map<String, String> getenv = System.getenv();
        // the token secret is the manager password, keep it out of the log
        getenv.forEach((k, v) -> logger.info(k + "=" + ("NOMAD_TOKEN_SECRET".equals(k) ? "****" : v)));

        // The lines are joined with the platform line separator into one script. The exec line
        // must stay last, because exec replaces the shell and nothing after it would run.
        List<String> commands = new LinkedList<>();
        commands.add("export GS_LICENSE=\"N/A\"");
        commands.add("export GS_MANAGER_CLUSTER_TYPE=" + ManagerClusterType.ELASTIC_GRID.name());

        Collection<String> componentOptions = toComponentOptions(commandInfo);
        String command = GsPremiumCommandFactory
                .serviceGrid("LH,ZK,REST", componentOptions)
                .toCommandLine();

        commands.add("exec " + command);
        return String.join(System.lineSeparator(), commands);
    }

    /**
     * Heap minimum and maximum are both set to the Nomad memory limit, so the heap has a fixed
     * size. For example, a limit of 256 gives -Xms256m -Xmx256m. A non-empty debug variable is
     * added as one option string as it stands.
     */
    private Collection<String> toComponentOptions(CommandInfo commandInfo) {
        List<String> options = new ArrayList<>();
        options.add("-Dcom.gs.admin.discover-un-managed-spaces=true");
        options.add("-Dcom.gs.security.enabled=true");
        if (sslEnabled()) {
            options.add("-Dcom.gs.manager.rest.ssl.enabled=true");
        } else {
            options.add("-Dcom.gs.manager.rest.ssl.enabled=false");
        }
        String elasticgridDebugOpts = System.getenv("NOMAD_META_ELASTICGRID_DEBUG");
        if (elasticgridDebugOpts != null && !elasticgridDebugOpts.isEmpty()) {
            options.add(elasticgridDebugOpts);
        }
        String memoryLimitInMB = commandInfo.getNomadMemoryLimitInMB();
        options.add("-Xms"  + memoryLimitInMB + "m");
        options.add("-Xmx"  + memoryLimitInMB + "m");
        return options;
    }

    /**
     * SSL is on when the variable is unset or empty, and is switched off only by the word false in
     * any letter case. For example, no still means enabled.
     */
    private boolean sslEnabled() {
        String ssl = System.getenv("NOMAD_META_MANAGER_REST_SSL_ENABLED");
        if (ssl != null && !ssl.isEmpty())
            return !ssl.equalsIgnoreCase("false");
        else
            return true;
    }

}
