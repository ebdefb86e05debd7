/*
 * Sets up a starter cluster configuration in the working directory: a .gsctl folder holding
 * gsctl.yaml copied from a bundled resource, plus cluster.yaml and services.yaml rendered from
 * StringTemplate group files. execute first fills in defaults for unset options. Unless forced, it
 * refuses to touch existing outputs. It then creates the folder, writes gsctl.yaml, and writes the
 * two YAML files last. cluster.yaml is one rendered header followed by one block per AWS component
 * and then one block per on-premise component.
 */
package com.mileren.cli;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mileren.cli.model.GSCTLObjectMapper;
import com.mileren.cli.model.GSCtlException;
import com.mileren.cli.model.GsctlYaml;
import com.mileren.cli.output.Console;
import com.mileren.cli.output.ConsoleBuilder;
import com.mileren.cli.utils.gsctl.GSCtlUtils;
import com.mileren.cli.utils.gsctl.NamesGenerator;
import com.mileren.cli.utils.gsctl.ResourceUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.mileren.cli.CliCommand;
import org.stringtemplate.v4.ST;
import org.stringtemplate.v4.STGroup;
import org.stringtemplate.v4.STGroupFile;

import picocli.CommandLine;

@CommandLine.Command(name = "init", header = "Generate initial cluster configuration folder")
public class InitCommand extends CliCommand {
    @CommandLine.Option(names = {"--cluster-name","-n"}, description = "Name of the cluster")
    private String clusterName;
    @CommandLine.Option(names = "--aws",description = "Number of aws components", defaultValue = "0")
    private int awsComponents;
    @CommandLine.Option(names = "--on-prem",description = "Number of on-premise components", defaultValue = "0")
    private int onPremComponents;
    @CommandLine.Option(names = {"--force" , "-f"}, description = "force override existing files" )
    private boolean force;

    @Override
    public void execute() throws Exception {
       try (Console console = new ConsoleBuilder("Initialization").build()) {
           console.beginStep("Initializing", "set cluster name to '" + clusterName + "'");

           // A missing or empty --cluster-name is replaced by a generated name, so every template
           // below receives a non-empty name.
           if (clusterName == null || clusterName.length() == 0) {
               clusterName = NamesGenerator.gen();

           }

           // With neither --aws nor --on-prem given, one AWS component is assumed, so cluster.yaml
           // always contains at least one component block.
           if (awsComponents == 0 && onPremComponents == 0) {
               awsComponents = 1;
           }
           Path workDir = GSCtlUtils.getWorkDir();
           Path gsctlDir = workDir.resolve(".gsctl");
           Path clusterYamlPath = workDir.resolve("cluster.yaml");
           Path servicesYamlPath = workDir.resolve("services.yaml");
           Path versionPropsPath = gsctlDir.resolve("gsctl.yaml");


           // Without --force, an existing cluster.yaml, services.yaml, .gsctl/gsctl.yaml or .gsctl
           // directory aborts before anything is written. The checks run in that order, so only
           // the first match is reported. With --force, the existing files are overwritten.
           if (!force) {


               if (clusterYamlPath.toFile().exists()) {
                   console.error("Cannot create " + clusterYamlPath.getFileName() + " - file already exists");
                   throw new Exception("Cannot create " + clusterYamlPath.getFileName() + " - file already exists");
               }
               if (servicesYamlPath.toFile().exists()) {
                   console.error("Cannot create " + servicesYamlPath.getFileName() + " - file already exists");
                   throw new Exception("Cannot create " + servicesYamlPath.getFileName() + " - file already exists");
               }
               if (versionPropsPath.toFile().exists()) {
                   console.error("Cannot create gsctl.yaml - file already exists");
                   throw new Exception("Cannot create gsctl.yaml -file already exists");
               }
               if (gsctlDir.toFile().exists()) {
                   console.error("Cannot create " + gsctlDir.getFileName() + " config folder - directory already exists");
                   throw new Exception("Cannot create " + gsctlDir.getFileName() + " config folder - directory already exists");
               }

           }

           // The isDirectory test lets a forced run reuse an existing .gsctl folder. mkdir creates
           // a single level, so workDir itself must already exist.
           if (!gsctlDir.toFile().isDirectory() && !gsctlDir.toFile().mkdir()) {
               console.error("Could not create " + gsctlDir.getFileName() + " directory in " + workDir.toAbsolutePath());
               throw new Exception("Could not create " + gsctlDir.getFileName() + " directory in " + workDir.toAbsolutePath());
           }

           // gsctl.yaml is written before any template is rendered, so a later failure can leave
           // .gsctl/gsctl.yaml in place without cluster.yaml or services.yaml.
           exportGsctlYaml(versionPropsPath);

           String clusterYaml = getClusterYamlAsString(clusterName, 3);
           // Only the first AWS component gets masters. For example, --aws 2 renders index 1 with
           // masters=3 and index 2 with masters=0. The on-premise template is never given a
           // masters value.
           int masters = 3;
           for (int i = 1; i < awsComponents + 1; i++) {
               if (i > 1) {
                   masters = 0;
               }
               String aws = getAwsAsString(clusterName, i, masters);
               clusterYaml = clusterYaml.concat(aws);
           }
           // On-premise indices start again at 1, independent of the AWS count.
           for (int i = 1; i < onPremComponents + 1; i++) {
               String op = getOnPremiseAsString(clusterName, i);
               clusterYaml = clusterYaml.concat(op);
           }

           String servicesYaml = getServicesYamlAsString();
           console.setSubTask("creating cluster and services file");

           // Files.write with no options creates or truncates each file. getBytes uses the
           // platform default charset.
           Files.write(workDir.resolve("services.yaml"), servicesYaml.getBytes());
           Files.write(workDir.resolve("cluster.yaml"), clusterYaml.getBytes());
        }
    }

    /**
     * Loads the bundled gsctl.yaml into a GsctlYaml object and serialises it with the shared
     * mapper to the target path, replacing any existing file.
     */
    private void exportGsctlYaml(Path versionPropsPath) throws IOException, GSCtlException {
        GsctlYaml gsctlYaml = ResourceUtil.getGsctlYamlFromResource(ResourceUtil.class, "gsctl.yaml");
        ObjectMapper mapper = GSCTLObjectMapper.getMapper();
        mapper.writeValue(versionPropsPath.toFile(), gsctlYaml);
    }

    /**
     * Each render helper loads the group file anew and fills one named template. The header gets
     * the cluster name and the manager count passed in, which execute fixes at 3.
     */
    private String getClusterYamlAsString(String name, int gsManagers) {
        STGroup group = new STGroupFile("com/mileren/cli/cluster.stg");
        ST clusterYaml = group.getInstanceOf("clusterYaml");
        clusterYaml.add("name", name);
        clusterYaml.add("gsManagers", gsManagers);
        return clusterYaml.render();
    }

    private String getAwsAsString(String name, int index, int masters) {
        STGroup group = new STGroupFile("com/mileren/cli/cluster.stg");
        ST aws = group.getInstanceOf("aws");
        aws.add("name", name);
        aws.add("index", index);
        aws.add("masters", masters);
        // hybrid is true when the total component count exceeds one, counted after the AWS default
        // is applied. For example, --aws 1 --on-prem 1 gives true, while --aws 1 alone gives
        // false.
        aws.add("hybrid", awsComponents + onPremComponents > 1);
        return aws.render();
    }

    private String getOnPremiseAsString(String name, int index) {
        STGroup group = new STGroupFile("com/mileren/cli/cluster.stg");
        ST onPremise = group.getInstanceOf("onPremise");
        onPremise.add("name", name);
        onPremise.add("index", index);
        onPremise.add("hybrid", awsComponents + onPremComponents > 1);
        return onPremise.render();
    }

    /**
     * Renders the servicesYaml template without any attributes, so services.yaml does not depend
     * on the options.
     */
    private String getServicesYamlAsString() {
        STGroup group = new STGroupFile("com/mileren/cli/model/service/servicesYaml.stg");
        ST servicesYaml = group.getInstanceOf("servicesYaml");
        return servicesYaml.render();
    }
}
