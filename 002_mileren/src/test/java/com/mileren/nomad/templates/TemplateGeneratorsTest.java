/*
 * Tests both job-template generators. Each test writes one template under a temporary jobs folder,
 * renders it with a Properties set, and compares the output or the exception thrown. The template
 * file name is itself rendered: {{pu.name}}.nomad becomes orders.nomad.
 */
package com.mileren.nomad.templates;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class TemplateGeneratorsTest {

    /**
     * Returns the source root, not the jobs folder. The generators write their results to
     * target/jobs under the rendered name.
     */
    private static Path templates(String name, String content) throws Exception {
        Path source = Files.createTempDirectory("templates");
        Files.createDirectories(source.resolve("jobs"));
        Files.write(source.resolve("jobs").resolve(name), content.getBytes(StandardCharsets.UTF_8));
        return source;
    }

    private static String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    @Test
    public void managerTemplatesGetTheirDefaults() throws Exception {
        // Each datacenter is rendered through {{value}}, and a comma is added except on the entry
        // marked last.
        Path source = templates("{{manager.name}}.nomad", "dc=[{{#manager.datacenters}}{{value}}{{^last}},{{/last}}{{/manager.datacenters}}]"
                + " servers={{manager.servers}} mem={{manager.memory}} rest={{manager.rest-port}} home={{gs.homedir}}");
        Path target = Files.createTempDirectory("out");
        Properties values = new Properties();
        values.setProperty("manager.datacenters", "dc1, dc2");
        values.setProperty("manager.replicas", "2");
        values.setProperty("gs.productUrl", "http://localhost/gs-17.zip");
        new ManagerTemplateGenerator(source, target, values).generate();
        // Here "dc1, dc2" is split and trimmed to dc1,dc2, and replicas 2 yields server names
        // indexed 0 and 1. Memory 256 and REST port 8090 are defaults. The home directory comes
        // from the product URL's gs-17.zip with .zip dropped, giving local/gs-17.
        assertEquals("dc=[dc1,dc2] servers=ops-manager-0.service.consul,ops-manager-1.service.consul mem=256 rest=8090 home=local/gs-17",
                read(target.resolve("jobs/manager.nomad")));
    }

    @Test
    public void managerWithoutDataCentersIsAMissingVariable() throws Exception {
        Properties values = new Properties();
        values.setProperty("gs.productUrl", "http://localhost/gs-17.zip");
        try {
            // The template content is irrelevant here; the missing datacenters value alone makes
            // generate throw.
            new ManagerTemplateGenerator(templates("m.nomad", "x"), Files.createTempDirectory("out"), values).generate();
            fail();
        } catch (MissingVariableException e) {
            assertTrue(e.getMessage().startsWith("required variable: manager.datacenters"));
        }
    }

    @Test
    public void statefulServiceTemplatesGetOneGroupPerPartition() throws Exception {
        // {{.}} prints each element of the partition id list in turn.
        Path source = templates("{{pu.name}}.nomad", "{{#pu.partitionIds}}[{{.}}]{{/pu.partitionIds}} ha={{pu.ha}} mem={{pu.memory}}"
                + " license={{gs.license}} url={{pu.resourceUrl}}");
        Path target = Files.createTempDirectory("out");
        Properties values = new Properties();
        values.setProperty("pu.name", "orders");
        values.setProperty("pu.partitions", "3");
        values.setProperty("pu.datacenters", "dc1");
        values.setProperty("pu.resourceUrl", "http://localhost/orders.jar");
        values.setProperty("gs.productUrl", "http://localhost/gs-17.zip");
        new ProcessingUnitTemplateGenerator(source, target, values).generate();
        // Partitions 3 yields ids 1, 2 and 3, counting from one. ha false, memory 512 and license
        // tryme are defaults.
        assertEquals("[1][2][3] ha=false mem=512 license=tryme url=http://localhost/orders.jar", read(target.resolve("jobs/orders.nomad")));
    }

    @Test
    public void serviceNeedsExactlyOneOfInstancesAndPartitionsAndItsName() throws Exception {
        // The three attempts pin down the order of the checks. First comes the
        // instances-or-partitions check, then the name. With both counts set and the name still
        // missing, an IllegalArgumentException is expected, so the both-defined check comes before
        // the name check.
        Properties values = new Properties();
        values.setProperty("pu.datacenters", "dc1");
        try {
            new ProcessingUnitTemplateGenerator(templates("p", "x"), Files.createTempDirectory("out"), values).generate();
            fail();
        } catch (MissingVariableException e) {
            assertTrue(e.getMessage().startsWith("required variable: pu.instances | pu.partitions"));
        }
        values.setProperty("pu.instances", "2");
        try {
            new ProcessingUnitTemplateGenerator(templates("p", "x"), Files.createTempDirectory("out"), values).generate();
            fail();
        } catch (MissingVariableException e) {
            assertTrue(e.getMessage().startsWith("required variable: pu.name"));
        }
        values.setProperty("pu.partitions", "2");
        try {
            new ProcessingUnitTemplateGenerator(templates("p", "x"), Files.createTempDirectory("out"), values).generate();
            fail();
        } catch (MissingVariableException e) {
            fail("both defined is not a missing variable");
        } catch (IllegalArgumentException e) {
            assertEquals("Both pu.instances and pu.partitions are defined", e.getMessage());
        }
    }
}
