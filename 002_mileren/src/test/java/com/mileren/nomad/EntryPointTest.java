/*
 * Runs EntryPoint in a child JVM, inside a temporary task folder whose GS_HOME holds a seeded
 * security configuration, and then checks the files the child writes. taskFolder builds that
 * layout before each test. entryPoint launches the child with the given environment and key=value
 * arguments and returns its exit code. read loads a file relative to the task folder. The last
 * test does not hand-pick its inputs: it takes the environment and arguments from a generated job
 * spec, the same values a scheduled task would get.
 */
package com.mileren.nomad;

import com.hashicorp.nomad.apimodel.Job;
import com.hashicorp.nomad.apimodel.TaskGroup;
import com.hashicorp.nomad.javasdk.NomadJson;
import com.mileren.cli.model.StatefulServiceData;
import com.mileren.gsctl.server.service.StatefulServiceUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs the task entry point as Nomad would, in a new JVM with the task's environment.
 */
public class EntryPointTest {
    private Path dir;
    private Path gsHome;

    @Before
    public void taskFolder() throws Exception {
        dir = Files.createTempDirectory("task");
        gsHome = Files.createDirectories(dir.resolve("gs"));
        Files.createDirectories(gsHome.resolve("config/metrics"));
        Files.createDirectories(gsHome.resolve("config/security"));
        // The seeded password and the relative config location are the values the manager test
        // expects EntryPoint to replace: the password with NOMAD_TOKEN_SECRET and the location
        // with an absolute path.
        Files.write(gsHome.resolve("config/security/security-config.xml"),
                "<user name=\"gs-admin\" password=\"old\" authorities=\"ROLE_ADMIN\"/>\n".getBytes(StandardCharsets.UTF_8));
        Files.write(gsHome.resolve("config/security/security.properties"),
                "spring-security-config-location=../config/security/security-config.xml\n".getBytes(StandardCharsets.UTF_8));
    }

    private int entryPoint(Map<String, String> env, String... args) throws Exception {
        // The child uses the test JVM's own java binary and classpath, so EntryPoint and its
        // dependencies resolve the same way they do in the test.
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), EntryPoint.class.getName()));
        command.addAll(Arrays.asList(args));
        // The working directory is the task folder, so a relative command=run.sh lands there.
        // Merging stderr into out.log lets the unknown-component test read the error message.
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("out.log").toFile());
        // GS_HOME is put before the test's map, so an entry in env could override it.
        builder.environment().put("GS_HOME", gsHome.toString());
        builder.environment().putAll(env);
        // Blocks until the child exits. These tests expect 0 on success and 1 for an unknown
        // component.
        return builder.start().waitFor();
    }

    private String read(String file) throws Exception {
        return new String(Files.readAllBytes(dir.resolve(file)), StandardCharsets.UTF_8);
    }

    @Test
    public void managerScriptExportsAndExecsTheManagerWithTheInfluxBlockOnlyWhenFlagged() throws Exception {
        Map<String, String> env = new HashMap<>();
        env.put("NOMAD_MEMORY_LIMIT", "1024");
        env.put("NOMAD_META_INFLUX_FLAG", "true");
        env.put("NOMAD_TOKEN_SECRET", "s3cr3t");
        assertEquals(0, entryPoint(env, "component=manager", "command=run.sh"));
        String script = read("run.sh");
        // The script must begin with exactly these two exports, in this order, and then exec the
        // process.
        assertTrue(script, script.startsWith("export GS_LICENSE=\"N/A\"\nexport GS_MANAGER_CLUSTER_TYPE=ELASTIC_GRID\nexec "));
        // NOMAD_MEMORY_LIMIT of 1024 becomes both the initial and the maximum heap, in megabytes.
        assertTrue(script, script.contains("-Xms1024m -Xmx1024m"));
        // No SSL meta is set here, yet enabled=true is expected. The next test shows that setting
        // the meta to false turns it off.
        assertTrue(script, script.contains("-Dcom.gs.manager.rest.ssl.enabled=true"));
        assertTrue(script, script.endsWith("host run-agent --lh --zk --rest"));
        String metrics = read("gs/config/metrics/metrics.xml");
        assertTrue(metrics, metrics.contains("<reporter name=\"influxdb\">"));
        // The rendered metrics file keeps the influx reporter, but must have no datasources block
        // and no leftover placeholder text.
        assertFalse(metrics, metrics.contains("<datasources>"));
        assertFalse(metrics, metrics.contains("placeholder"));
        assertTrue(read("gs/config/security/security-config.xml").contains("password=\"s3cr3t\""));
        // The relative ../config path is rewritten to an absolute one under GS_HOME. Exact
        // equality also rules out a trailing newline.
        assertEquals("spring-security-config-location=" + gsHome + "/config/security/security-config.xml",
                read("gs/config/security/security.properties"));
    }

    @Test
    public void withNoMetricsFlagNoMetricsFileIsWritten() throws Exception {
        Map<String, String> env = new HashMap<>();
        env.put("NOMAD_MEMORY_LIMIT", "512");
        env.put("NOMAD_META_MANAGER_REST_SSL_ENABLED", "false");
        assertEquals(0, entryPoint(env, "component=manager", "command=run.sh"));
        assertTrue(read("run.sh").contains("-Dcom.gs.manager.rest.ssl.enabled=false"));
        // The config/metrics folder exists from setup, so this check shows that leaving out
        // NOMAD_META_INFLUX_FLAG stops the file from being written.
        assertFalse(gsHome.resolve("config/metrics/metrics.xml").toFile().exists());
    }

    @Test
    public void statefulInstanceGetsItsPartitionAndInstanceOptions() throws Exception {
        Map<String, String> env = new HashMap<>();
        env.put("NOMAD_META_PU_TYPE", "STATEFUL");
        env.put("NOMAD_META_PU_NAME", "orders");
        env.put("NOMAD_META_PU_PARTITION", "2");
        env.put("NOMAD_META_PU_INSTANCE_ID", "1");
        env.put("NOMAD_META_PU_RESOURCE_URL", "http://localhost/orders.jar");
        env.put("NOMAD_MEMORY_LIMIT", "512");
        // This port variable is expected to surface as the space REST port system property.
        env.put("NOMAD_PORT__SPACE_PORT", "25000");
        assertEquals(0, entryPoint(env, "component=pu-instance", "schema=partitioned", "partitions=2", "command=pu.sh"));
        String script = read("pu.sh");
        assertTrue(script, script.contains("-Dcom.gs.space.rest.port=25000"));
        assertTrue(script, script.contains("-Xms512m -Xmx512m"));
        // The name, partitionId and instanceId come from the meta, while schema and partitions
        // come from the arguments. Here instance 1 gives backupId 0, and in the last test instance
        // 2 gives backupId 1.
        assertTrue(script, script.endsWith("host run-agent --gsc --name=orders --schema=partitioned --partitions=2 --partitionId=2"
                + " --instanceId=1 --backupId=0 --pu.resourceUrl=http://localhost/orders.jar"));
    }

    @Test
    public void unknownComponentStopsWithAClearMessage() throws Exception {
        // An unknown component must exit with 1 and write no script.
        assertEquals(1, entryPoint(new HashMap<>(), "component=gateway", "command=x.sh"));
        assertTrue(read("out.log").contains("Unknown component [gateway], expected one of: manager, pu-instance"));
        assertFalse(dir.resolve("x.sh").toFile().exists());
    }

    @Test
    public void theStatefulJobRunsTheEntryPointWithWhatItReads() throws Exception {
        StatefulServiceData data = new StatefulServiceData();
        data.setName("orders");
        data.setPartitions(2);
        data.setHa(true);
        data.setInstanceIds(Arrays.asList(1, 2));
        data.setPartitionId(2);
        data.setPartitionName("orders-2");
        data.setMemory("256");
        data.setFolderName("gs");
        data.setPuURL("http://localhost/orders.jar");
        // Builds the stateful job JSON from the data, then parses it back into a Job.
        Job job = NomadJson.readJobSpec(StatefulServiceUtils.getStatefulJsonAsString(data, "stateful"));
        // The second task group is the one the final assertion expects to run as instance 2 with
        // backupId 1.
        TaskGroup backup = job.getTaskGroups().get(1);
        Map<String, String> env = new HashMap<>();
        // Job meta goes in first and group meta second, so a key defined at both levels takes the
        // group's value.
        job.getMeta().forEach((k, v) -> env.put("NOMAD_META_" + k, v));
        backup.getMeta().forEach((k, v) -> env.put("NOMAD_META_" + k, v));
        env.put("NOMAD_MEMORY_LIMIT", String.valueOf(backup.getTasks().get(0).getResources().getMemoryMb()));
        // The shell command is the second element of the task's args. The regex takes everything
        // between "EntryPoint " and " command=", so the test's own command=pu.sh replaces the
        // job's.
        String shell = (String) ((List<?>) backup.getTasks().get(0).getConfig().get("args")).get(1);
        Matcher matcher = Pattern.compile("EntryPoint (.*) command=").matcher(shell);
        assertTrue(shell, matcher.find());
        // The captured arguments are split on single spaces, so an argument value containing a
        // space would be broken apart.
        List<String> args = new ArrayList<>(Arrays.asList(matcher.group(1).split(" ")));
        args.add("command=pu.sh");
        assertEquals(0, entryPoint(env, args.toArray(new String[0])));
        assertTrue(read("pu.sh"), read("pu.sh").endsWith("--name=orders --schema=partitioned --partitions=2 --ha=true --partitionId=2"
                + " --instanceId=2 --backupId=1 --pu.resourceUrl=http://localhost/orders.jar"));
    }
}
