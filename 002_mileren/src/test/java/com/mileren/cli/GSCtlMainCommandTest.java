/*
 * Runs gsctl end to end as a child JVM with the test's own classpath and checks the exit code, the
 * merged output and the files gsctl writes. A new temporary folder is the working directory for
 * each test, so every test starts without cluster.yaml or .gsctl. The tests cover the help
 * listing, init with and without component counts and with -f, info, product-type switching, and a
 * create that fails validation.
 */
package com.mileren.cli;

import com.mileren.cli.model.AWS;
import com.mileren.cli.model.ClusterYaml;
import com.mileren.cli.model.GSCTLObjectMapper;
import com.mileren.cli.model.GsctlYaml;
import com.mileren.cli.model.OnPrem;
import com.mileren.cli.model.service.ServicesYaml;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs gsctl as its main starts it, in a new JVM whose working directory is an empty folder.
 */
public class GSCtlMainCommandTest {
    private Path dir;

    @Before
    public void emptyFolder() throws Exception {
        // A new folder per test, so "file already exists" checks and written files never carry
        // over from another test.
        dir = Files.createTempDirectory("gsctl");
    }

    /**
     * Uses the running JVM's own java binary and class path, so the child sees the same classes as
     * the test.
     */
    private Result gsctl(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), GSCtlMainCommand.class.getName()));
        command.addAll(Arrays.asList(args));
        // stderr is merged into stdout, so error messages can be asserted on output; all output is
        // read before waitFor, so a full pipe cannot stall the child.
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
        // Tells the AWS SDK not to query the EC2 instance metadata endpoint, so AWS lookups do not
        // wait on a host that has no such endpoint.
        builder.environment().put("AWS_EC2_METADATA_DISABLED", "true");
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Result(process.waitFor(), output);
    }

    private static class Result {
        final int exitCode;
        final String output;

        Result(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }
    }

    @Test
    public void helpListsTheCommands() throws Exception {
        Result result = gsctl("--help");
        // The output is the assertion message, so a failing exit code shows what gsctl printed.
        assertEquals(result.output, 0, result.exitCode);
        // Matching "\n  name " needs the name as its own help entry, indented two spaces at the
        // start of a line, so "init" cannot be satisfied by a word that only contains it.
        for (String name : new String[]{"init", "create", "import", "destroy", "export", "info", "list-services", "node", "config", "deploy", "undeploy", "overview", "run-native"})
            assertTrue(name, result.output.contains("\n  " + name + " "));
    }

    @Test
    public void initWritesTheClusterFilesRefusesASecondTimeAndForceOverwrites() throws Exception {
        // With --on-prem 1 the cluster gets a single OnPrem component, three managers, the manager
        // service enabled, and "xap" recorded in .gsctl/gsctl.yaml.
        Result result = gsctl("init", "--cluster-name", "demo", "--on-prem", "1");
        assertEquals(result.output, 0, result.exitCode);
        ClusterYaml cluster = GSCTLObjectMapper.getMapper().readValue(dir.resolve("cluster.yaml").toFile(), ClusterYaml.class);
        assertEquals("demo", cluster.getClusterName());
        assertEquals(3, cluster.getGsManagers());
        assertEquals(1, cluster.getClusterComponents().size());
        assertTrue(cluster.getClusterComponents().get(0) instanceof OnPrem);
        ServicesYaml services = GSCTLObjectMapper.getMapper().readValue(dir.resolve("services.yaml").toFile(), ServicesYaml.class);
        assertTrue(services.getBuiltInServices().getManager().isEnabled());
        GsctlYaml gsctlYaml = GSCTLObjectMapper.getMapper().readValue(dir.resolve(".gsctl/gsctl.yaml").toFile(), GsctlYaml.class);
        assertEquals("xap", gsctlYaml.getProduct());

        // Without -f a second init must fail with exit code 1 and leave the existing file alone.
        result = gsctl("init", "--cluster-name", "other");
        assertEquals(1, result.exitCode);
        assertTrue(result.output, result.output.contains("Cannot create cluster.yaml - file already exists"));

        // With -f two AWS components replace the on-prem one; the three masters go to the first
        // component and the second gets none.
        result = gsctl("init", "-f", "--cluster-name", "other", "--aws", "2");
        assertEquals(result.output, 0, result.exitCode);
        cluster = GSCTLObjectMapper.getMapper().readValue(dir.resolve("cluster.yaml").toFile(), ClusterYaml.class);
        assertEquals("other", cluster.getClusterName());
        // only the first AWS component gets the three masters
        assertEquals(3, ((AWS) cluster.getClusterComponents().get(0)).getMastersCount());
        assertEquals(0, ((AWS) cluster.getClusterComponents().get(1)).getMastersCount());
    }

    @Test
    public void initWithoutCountsMakesOneAwsComponentWithAGeneratedName() throws Exception {
        assertEquals(0, gsctl("init").exitCode);
        ClusterYaml cluster = GSCTLObjectMapper.getMapper().readValue(dir.resolve("cluster.yaml").toFile(), ClusterYaml.class);
        // The generated name is two lowercase words joined by a hyphen, such as "quiet-river".
        assertTrue(cluster.getClusterName().matches("[a-z]+-[a-z]+"));
        assertEquals(1, cluster.getClusterComponents().size());
        assertTrue(cluster.getClusterComponents().get(0) instanceof AWS);
    }

    @Test
    public void infoWithNoClusterPrintsTheLocalRevisions() throws Exception {
        Result result = gsctl("info");
        assertEquals(result.output, 0, result.exitCode);
        // With no cluster, info still prints a revision for both editions, and no revision may be
        // null.
        assertTrue(result.output, result.output.contains("xap open:\n   revision: "));
        assertTrue(result.output, result.output.contains("xap premium:\n   revision: "));
        assertFalse(result.output, result.output.contains("revision: null"));
    }

    @Test
    public void productTypeLsListsTheProductsAndMarksTheOneInUse() throws Exception {
        assertEquals(0, gsctl("init", "-n", "demo", "--on-prem", "1").exitCode);
        // The list prints one name per line, and the one in use is marked with "* ".
        assertEquals("insightedge\n* xap\n", gsctl("config", "product-type", "ls").output);
        assertEquals(0, gsctl("config", "product-type", "use", "insightedge").exitCode);
        assertEquals("* insightedge\nxap\n", gsctl("config", "product-type", "ls").output);
    }

    @Test
    public void createStopsOnTheBrokenValidationRule() throws Exception {
        assertEquals(0, gsctl("init", "-n", "demo", "--on-prem", "1").exitCode);
        // Puts an empty demo_onprem_1.pem file in the folder before create runs.
        Files.createFile(dir.resolve("demo_onprem_1.pem"));
        File clusterFile = dir.resolve("cluster.yaml").toFile();
        String cluster = new String(Files.readAllBytes(clusterFile.toPath()), StandardCharsets.UTF_8);
        // Replaces the empty hosts list with four addresses; four exceeds the three-master limit
        // that create checks.
        Files.write(clusterFile.toPath(), cluster.replaceFirst("hosts: \\[]",
                "hosts: [\"127.0.0.1\", \"127.0.0.2\", \"127.0.0.3\", \"127.0.0.4\"]").getBytes(StandardCharsets.UTF_8));
        Result result = gsctl("create");
        assertEquals(result.output, 1, result.exitCode);
        assertTrue(result.output, result.output.contains("Masters count cannot be more than 3"));
        // The failed validation must stop create before it writes .gsctl/resources.yaml.
        assertFalse(dir.resolve(".gsctl/resources.yaml").toFile().exists());
    }
}
