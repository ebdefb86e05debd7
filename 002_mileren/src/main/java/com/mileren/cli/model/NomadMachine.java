/*
 * Prepares one host as a Consul, Nomad and optionally Vault node on port 22, using runCommand,
 * uploadFile and downloadFile inherited from RemoteMachine. Each step writes remote output to a
 * per-machine log under GSCtlUtils.getLogsDir() and passes settings to remote scripts as
 * environment properties. validatePrerequisites must run first because it alone uploads and
 * unpacks the bundle into /tmp/giga, whose installation scripts the other methods call.
 * storeCertificates uploads files that getCertificates left in the local certificates directory.
 */
package com.mileren.cli.model;

import com.amazonaws.util.IOUtils;
import com.mileren.cli.utils.gsctl.GSCtlUtils;
import com.mileren.internal.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletionStage;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class NomadMachine extends RemoteMachine {

    /**
     * Decides the NODE_MODE value given to the install and uninstall scripts.
     */
    private final NomadMachine.Mode mode;
    /**
     * Passed unchanged to the remote scripts as CONSUL_MEMBERS.
     */
    private final String consulMembers;
    private final GSInstance gsInstance;

    public enum Mode {
        CLIENT("client"),
        SERVER("server");

        private String mode;

        Mode(String mode) {
            this.mode = mode;
        }

        public String getMode() {
            return mode;
        }
    }

    /**
     * Connects to the private IP when GSCtlUtils.isInNomad is set and to the public IP otherwise;
     * this constructor logs in with a password.
     */
    public NomadMachine(NomadMachine.Mode mode, String consulMembers, GSInstance gsInstance, String user, String password) {
        super((GSCtlUtils.isInNomad)?gsInstance.getPrivateIp():gsInstance.getPublicIp(), 22, user, password);
        this.gsInstance = gsInstance;
        this.mode = mode;
        this.consulMembers = consulMembers;

    }

    /**
     * Same host choice as the password constructor, but authenticates with the key file at
     * keyFilePath and its passphrase.
     */
    public NomadMachine(NomadMachine.Mode mode, String consulMembers, GSInstance gsInstance, String user, Path keyFilePath, String keyPassword){
        super((GSCtlUtils.isInNomad)?gsInstance.getPrivateIp():gsInstance.getPublicIp(), 22, user, keyFilePath.toString(), keyPassword);
        this.gsInstance = gsInstance;
        this.mode = mode;
        this.consulMembers = consulMembers;
    }

    /**
     * Builds one shell line that edits nomad.hcl and consul.hcl, then runs install_all.sh. The
     * steps are joined with &&, so the first failing edit stops the rest and the installer never
     * runs.
     */
    public void setup(boolean vaultMachine) throws Exception {

        try {
            Path logsDir = GSCtlUtils.getLogsDir();
            logsDir.toFile().mkdirs();
            File logFile = logsDir.resolve("machine_" + gsInstance.getId() + "_" + gsInstance.getPublicIp() + ".log").toFile();
            Properties env = new Properties();
            env.setProperty("NODE_MODE", mode.getMode());
            env.setProperty("DNS_SERVER_IP", gsInstance.getPrivateIp());
            env.setProperty("CONSUL_MEMBERS", consulMembers);
            env.setProperty("VAULT_MACHINE", String.valueOf(vaultMachine));
            // Each tag becomes a "key" = "value" line that sed appends right after the "meta {"
            // line in nomad.hcl; the values go into the command unescaped.
            StringBuilder tagCommand = new StringBuilder("cd /tmp/giga/installation/nomad");
            for (Tag tag: gsInstance.getTags()) {
                tagCommand.append(
                    " && sed -i '/meta {/a \\  \"").append(tag.getKey()).append("\" = \"")
                    .append(tag.getValue()).append("\"' nomad.hcl");
            }

            // Because sed appends each line directly under "meta {", these three fixed entries end
            // up above the tag entries, in reverse order of appending.
            tagCommand.append(" && sed -i '/meta {/a \\  \"componentName\" = \"")
                    .append(gsInstance.getComponentName())
                    .append("\"' nomad.hcl");

            tagCommand.append(" && sed -i '/meta {/a \\  \"profileName\" = \"")
                    .append(gsInstance.getProfileName())
                    .append("\"' nomad.hcl");

            tagCommand.append(" && sed -i '/meta {/a \\  \"publicIP\" = \"")
                    .append(gsInstance.getPublicIp())
                    .append("\"' nomad.hcl");

            // Puts a host_volume block named localVolume just after "client {" so jobs can mount
            // /opt/mileren/persistence.
            StringBuilder stickyVolumeHostCommand = new StringBuilder("cd /tmp/giga/installation/nomad");
            stickyVolumeHostCommand.append(" && sed -i '/client {/a \\  ").append(getVolumeHost("localVolume")).append("' nomad.hcl");
            // ${DNS_SERVER_IP} is expanded by the remote shell from the DNS_SERVER_IP property set
            // above, so the private IP replaces each DNS_IP_REGEX placeholder in consul.hcl.
            String dnsServerCommand = "cd /tmp/giga/installation/consul && DNS_REGEX=\"DNS_IP_REGEX\" && sed -i \"s|${DNS_REGEX}|${DNS_SERVER_IP}|g\" consul.hcl";
            // Replaces the PRIVATE_IP placeholder in nomad.hcl with the same private IP.
            String editBindAddrInNomadCommand = "cd /tmp/giga/installation/nomad && PRIVATE_IP_REGEX=\"PRIVATE_IP\" && sed -i \"s|${PRIVATE_IP_REGEX}|${DNS_SERVER_IP}|g\" nomad.hcl";
            String command = tagCommand + " && " + stickyVolumeHostCommand  + " && " + dnsServerCommand + " && " + editBindAddrInNomadCommand + " && cd /tmp/giga && ./installation/install_all.sh";
            runCommand(logFile, "/tmp", env, command);
        } catch (Exception e ){
            throw new Exception(e);
        }
    }
    /**
     * Java "\\n" yields a backslash followed by n instead of a newline, so the whole block stays
     * on one line inside the sed command.
     */
    private String getVolumeHost(String service){
        return "host_volume \"" + service + "\" {\\n" +
                "    path      = \"/opt/mileren/persistence\"\\n" +
                "    read_only = false\\n" +
                "  }";
    }

    /**
     * Only CONSUL_MEMBERS is passed; the start script runs from the /tmp/giga tree unpacked
     * earlier.
     */
    public void startConsulService() throws Exception {
        try {
            Path logsDir = GSCtlUtils.getLogsDir();
            logsDir.toFile().mkdirs();
            File logFile = logsDir.resolve("machine_" + gsInstance.getId() + "_" + gsInstance.getPublicIp() + ".log").toFile();
            Properties env = new Properties();
            env.setProperty("CONSUL_MEMBERS", consulMembers);
            runCommand(logFile, "/tmp", env, "cd /tmp/giga && ./installation/consul/start_consul.sh");
        } catch (Exception e ){
            throw new Exception("Failed to start Consul service on machine " + getHost(), e);
        }
    }

    /**
     * Runs with an empty environment.
     */
    public void startVaultService() throws Exception {
        try {
            Path logsDir = GSCtlUtils.getLogsDir();
            logsDir.toFile().mkdirs();
            File logFile = logsDir.resolve("machine_" + gsInstance.getId() + "_" + gsInstance.getPublicIp() + ".log").toFile();
            Properties env = new Properties();
            runCommand(logFile, "/tmp", env, "cd /tmp/giga&& ./installation/vault/start_vault.sh");
        } catch (Exception e ){
            throw new Exception("Failed to start Vault service on machine " + getHost(), e);
        }
    }

    /**
     * Gives the Nomad start script the Vault address and token as VAULT_ADDRESS and VAULT_TOKEN.
     */
    public void startNomadService(String vaultAddress, String nomadToken) throws Exception {
        try {
            Path logsDir = GSCtlUtils.getLogsDir();
            logsDir.toFile().mkdirs();
            File logFile = logsDir.resolve("machine_" + gsInstance.getId() + "_" + gsInstance.getPublicIp() + ".log").toFile();
            Properties env = new Properties();
            env.put("VAULT_ADDRESS", vaultAddress);
            env.put("VAULT_TOKEN", nomadToken);
            runCommand(logFile, "/tmp", env, "cd /tmp/giga&& ./installation/nomad/start_nomad.sh");
        } catch (Exception e ){
            throw new Exception("Failed to start Nomad service on machine " + getHost(), e);
        }
    }

    /**
     * Runs generate_certificates.sh remotely, downloads certificates.zip into the local
     * certificates directory, and unpacks it there. It then deletes the zip both locally and on
     * the host. generateCA is passed as the text "true" or "false", and the machine list is
     * appended unquoted, so its spaces split it into separate script arguments.
     */
    public void getCertificates(String machinesListForCert, boolean generateCA) throws Exception {

        try {
            Path logsDir = GSCtlUtils.getLogsDir();
            logsDir.toFile().mkdirs();
            // Uses its own _certificates log so certificate output stays apart from the install
            // log.
            File logFile = logsDir.resolve("machine_" + gsInstance.getId() + "_" + gsInstance.getPublicIp() + "_certificates.log").toFile();
            Path certificatesDir = GSCtlUtils.getCertificatesPath();
            certificatesDir.toFile().mkdirs();

            Properties env = new Properties();
            runCommand(logFile, "/tmp", env, "cd /tmp/giga/installation/cert&& ./generate_certificates.sh " + generateCA + " " + machinesListForCert);
            String certificatesZipPath = "/tmp/giga/installation/cert/certificates.zip";
            downloadFile(certificatesZipPath, certificatesDir.toFile());
            Path certificatesFile = certificatesDir.resolve("certificates.zip");
            extractZipFile(certificatesFile, certificatesDir);
            certificatesFile.toFile().delete();
            runCommand(logFile, "/", new Properties(), "rm -rf /tmp/giga/installation/cert/certificates.zip");
        } catch (Exception e ){
            throw new Exception(e);
        }

    }

    /**
     * Expects ca.pem and <instanceId>_certificates.zip already in the local certificates
     * directory. It uploads both to /opt/gsctl/certificates/ and unzips the machine archive there,
     * then deletes the local per-machine zip; a failure before that point leaves the zip in place.
     */
    public void storeCertificates() throws Exception {
        Path certificatesDir = GSCtlUtils.getCertificatesPath();
        String machineCertificatesZipName = getGsInstance().getId() + "_certificates.zip";
        Path certificatesForMachine = certificatesDir.resolve(machineCertificatesZipName);
        Path logsDir = GSCtlUtils.getLogsDir();
        File logFile = logsDir.resolve("machine_" + gsInstance.getId() + "_" + gsInstance.getPublicIp() + ".log").toFile();
        try {
            runCommand(logFile, "/", new Properties(), "mkdir -p /opt/gsctl/certificates/");
            uploadFile(certificatesDir.resolve("ca.pem").toFile(), "/opt/gsctl/certificates/");
            uploadFile(certificatesForMachine.toFile(), "/opt/gsctl/certificates/");
            runCommand(logFile, "/opt/gsctl/certificates/", new Properties(), "unzip " + machineCertificatesZipName);

            FileUtils.deleteFileOrDirectoryIfExists(certificatesForMachine.toFile());

        } catch (Exception e) {
            throw new Exception("Storing certificates on machine " + getHost() + " has failed", e);
        }
    }

    /**
     * Writes each volume HCL to a file in a scratch directory on the host and registers it with
     * the local Nomad agent. Steps are joined with ";", so a failed registration does not stop
     * later ones or the final cleanup. With an empty map, only the mkdir and rm run.
     */
    public void registerVolumes(String token, Map<String, String> volumeHCLs) throws Exception {
        try {
            Path logsDir = GSCtlUtils.getLogsDir();
            logsDir.toFile().mkdirs();
            File logFile = logsDir.resolve("machine_" + gsInstance.getId() + "_" + gsInstance.getPublicIp() + "_register_volumes.log").toFile();

            Properties env = new Properties();
            env.setProperty("NOMAD_TOKEN", token);
            // Points the nomad CLI at the agent on the same host over HTTPS and turns off
            // certificate verification.
            env.setProperty("NOMAD_ADDR", "https://localhost:4646");
            env.setProperty("NOMAD_SKIP_VERIFY", "true");

            StringBuilder registerVolumeCommand = new StringBuilder("cd /tmp/giga/installation;");
            registerVolumeCommand.append("mkdir -p volumes;cd volumes;");
            for (Map.Entry<String, String> volumeNameAndVolumeHCLEntry : volumeHCLs.entrySet()) {

                String volumeName = volumeNameAndVolumeHCLEntry.getKey();
                String volumeHCL = volumeNameAndVolumeHCLEntry.getValue();
                // For example, the key "data" makes the command wait for plugin "data-plugin" and
                // write data.hcl.
                String volumeHCLFileName = volumeName + ".hcl";
                // Wait for the volume's plugin to be available before registering the volume
                registerVolumeCommand.append("nomad plugin status " + volumeName + "-plugin;")
                        .append("while [ $? -ne 0 ]; do sleep 1s;nomad plugin status " + volumeName + "-plugin; done;")
                        .append("echo -e '" + volumeHCL + "' > " + volumeHCLFileName + ";")
                        .append("nomad volume register " + volumeHCLFileName + ";");
            }
            registerVolumeCommand.append("rm -rf /tmp/giga/installation/volumes;");
            String command = registerVolumeCommand.toString();
            runCommand(logFile, "/tmp", env, command);
        } catch (Exception e ){
            // Rethrows the original exception unchanged.
            throw e;
        }
    }

    public void uninstall() throws Exception {
        try {
            Path logsDir = GSCtlUtils.getLogsDir();
            logsDir.toFile().mkdirs();
            File logFile = logsDir.resolve("machine_" + gsInstance.getId() + "_" + gsInstance.getPublicIp() + ".log").toFile();
            Properties env = new Properties();
            env.setProperty("NODE_MODE", mode.getMode());
            env.setProperty("DNS_SERVER_IP", gsInstance.getPrivateIp());
            // Runs from /tmp so the relative "cd giga" reaches /tmp/giga; nothing happens when
            // that directory is absent.
            runCommand(logFile, "/tmp", env, "if [ -d /tmp/giga ]; then cd giga && ./installation/uninstall_unnecessary.sh; fi");
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Checks for unzip first, because the next step unpacks the bundle. It then waits on temp for
     * the local bundle path, uploads it to /tmp, and replaces /tmp/giga with its contents. The
     * sudo and firewall checks come last because they run validate_prerequisites.sh from that
     * unpacked tree. GSCtlException passes through as is, and any other failure is wrapped.
     */
    public void validatePrerequisites(CompletionStage<Path> temp) throws GSCtlException {
        File logFile;
        Properties env;
        try {

            Path logsDir = GSCtlUtils.getLogsDir();
            logsDir.toFile().mkdirs();
            logFile = logsDir.resolve("machine_" + gsInstance.getId() + "_" + gsInstance.getPublicIp() + ".log").toFile();
            env = new Properties();
            env.setProperty("NODE_MODE", mode.getMode());
            env.setProperty("DNS_SERVER_IP", gsInstance.getPrivateIp());

            validateUnzip(env, logFile);

            // Blocks until the bundle future completes; a failed future surfaces here and is
            // wrapped below.
            Path resourcePath = temp.toCompletableFuture().get();
            uploadFile(resourcePath.toFile(), "/tmp");

            // Deleting giga first means a bundle left by an earlier run is never mixed with the
            // new one.
            runCommand(logFile, "/tmp", env, "rm -rf giga && mkdir giga && mv " +
                    resourcePath.getFileName().toString() + " giga/installation.zip && cd giga && unzip installation.zip && chmod -R 744 installation/");

        } catch (GSCtlException e ){
            throw e;
        }
        catch (Exception e ){
            throw new GSCtlException(e);
        }

        // These checks sit outside the try because they already throw GSCtlException. Both env and
        // logFile are set here, since any earlier failure has left the method.
        validateSudoNoPasswd(env, logFile);
        validateCentosFirewall(env, logFile);

    }

    private void validateUnzip(Properties env, File logFile) throws GSCtlException {
        try {
            // Runs unzip with no arguments and maps a non-zero status to exit 1; any exception
            // from runCommand is reported as unzip missing.
            runCommand(logFile, "/tmp", env, "unzip; [ $? -ne 0 ] && exit 1 || exit 0");
        } catch (Exception e) {
            throw new GSCtlException("Machine [" + gsInstance.getPublicIp() + "] missing prerequisite: 'unzip'. Please install 'unzip' on all machines and try again.", e);
        }
    }

    private void validateSudoNoPasswd(Properties env, File logFile) throws GSCtlException {
        try {
            validateSpecific(env, logFile, "sudo");
        } catch (Exception e) {
            throw new GSCtlException("Machine [" + gsInstance.getPublicIp() + "] missing prerequisite: 'sudo without a password'. Please disable password when using sudo on all machines and try again.", e);
        }
    }

    private void validateCentosFirewall(Properties env, File logFile) throws GSCtlException {
        try {
            validateSpecific(env, logFile, "firewall");
        } catch (Exception e) {
            throw new GSCtlException("Machine [" + gsInstance.getPublicIp() + "] missing prerequisite: 'firewall' is on. Please turn it off on all machines and try again.");
        }
    }

    /**
     * validateMode becomes the script's argument, "sudo" or "firewall" here; the relative cd
     * relies on the /tmp working directory.
     */
    private void validateSpecific(Properties env, File logFile, String validateMode) throws Exception {
        runCommand(logFile, "/tmp", env, "cd giga && ./installation/validate_prerequisites.sh " + validateMode);
    }

    public GSInstance getGsInstance() {
        return gsInstance;
    }

    /**
     * Canonicalizes each entry path and rejects any entry that resolves outside outputDir, for
     * example "../x". Parent directories are created for file entries that have no directory entry
     * of their own. Existing files are overwritten, and all errors come back wrapped in a plain
     * Exception.
     */
    private void extractZipFile(Path file, Path outputDir) throws Exception {
        try (ZipFile zipFile = new ZipFile(file.toFile())) {

            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            File outputRoot = outputDir.toFile().getCanonicalFile();

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File entryDestination = new File(outputRoot, entry.getName()).getCanonicalFile();
                if (!entryDestination.toPath().startsWith(outputRoot.toPath())) {
                    throw new Exception("Zip entry is outside of the target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    entryDestination.mkdirs();
                } else {
                    entryDestination.getParentFile().mkdirs();
                    try (InputStream in = zipFile.getInputStream(entry);
                         OutputStream out = new FileOutputStream(entryDestination)) {
                        IOUtils.copy(in, out);
                    }
                }
            }
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

}
