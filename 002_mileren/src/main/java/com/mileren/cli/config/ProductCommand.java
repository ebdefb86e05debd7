/*
 * Provides product-type ls and use subcommands over the shared workDir. ls reads the current type
 * and the names from GSCtlUtils.listProducts, printing each name and marking the current one with
 * an asterisk, in green when ANSI output is enabled. use requires the .gsctl directory and a name
 * present in that list, then stores the name with GSCtlUtils.setProduct.
 */
package com.mileren.cli.config;

import com.mileren.cli.model.GSCtlException;
import com.mileren.cli.utils.GSCtlUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.mileren.cli.CliCommand;
import org.mileren.cli.CliExecutor;
import org.mileren.cli.CommandsSet;
import org.mileren.cli.SubCommandContainer;

import picocli.CommandLine;

@CommandLine.Command(name = "product-type",
        header = "Configure MileRen product type")
public class ProductCommand extends CliCommand implements SubCommandContainer {
    /**
     * Empty relative path, resolved against the process's working directory; both inner command
     * classes read it from their enclosing instance.
     */
    protected Path workDir = Paths.get("");

    @Override
    public CommandsSet getSubCommands() {
        CommandsSet commandsSet = new CommandsSet();
        commandsSet.add(new ProductListCommand());
        commandsSet.add(new ProsuctUseCommand());
        return commandsSet;
    }

    @Override
    protected void execute() {
        //no-op
    }

    @CommandLine.Command(name = "ls", header = "List available MileRen products")
    public class ProductListCommand extends CliCommand {
        @Override
        protected void execute() throws Exception {
            String product = GSCtlUtils.getProductType(workDir);
            for (String name : GSCtlUtils.listProducts()) {
                // Case-insensitive, so a stored "Foo" marks the listed "foo"; if no name matches,
                // no line gets the marker.
                if (name.equalsIgnoreCase(product)){
                    System.out.print("* ");
                    if (CommandLine.Help.Ansi.AUTO.enabled()){
                        System.out.println(CliExecutor.formatAnsi("@|green " + name + "|@"));
                    }
                    else{
                        System.out.println(name);
                    }
                }
                else{
                    System.out.println(name);
                }
            }

        }
    }

    @CommandLine.Command(name = "use", header = "Set MileRen product product to use")
    public class ProsuctUseCommand extends CliCommand {

        @CommandLine.Parameters(
                index = "0",
                description = "Mileren product to use")
        private String product;

        @Override
        protected void execute() throws GSCtlException, IOException {
            // The directory check runs first, so a missing .gsctl is reported before the product
            // name is validated.
            if (!GSCtlUtils.getGsctlDir(workDir).toFile().exists()) {
                throw new GSCtlException("Unable to find .gsctl dir, please init cluster before setting product type");
            }
            // Exact, case-sensitive membership: with "foo" listed, "Foo" is rejected here even
            // though ls matches names without regard to case.
            if (!Arrays.asList(GSCtlUtils.listProducts()).contains(product)) {
                throw new GSCtlException("Unable to find MileRen product " + product + ", please use 'product ls' to see all available products");
            }
            GSCtlUtils.setProduct(workDir, product);
        }
    }
}
