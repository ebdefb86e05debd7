/*
 * Lists and selects the product type through a product-type command group with ls and use
 * subcommands. Each subcommand uses local gsctl state when no cluster is started and no address
 * was given, and the client from getClient() otherwise. ls prints one product per line and
 * prefixes the current one with "* ", shown in green when picocli detects ANSI support.
 */
package com.mileren.cli.config;

import com.mileren.cli.ProxyCommand;
import com.mileren.cli.model.GSCtlException;
import com.mileren.cli.utils.gsctl.GSCtlUtils;
import com.mileren.gsctl.server.config.product.ListProductResponse;
import com.mileren.gsctl.server.config.product.UseProductCommandRemote;
import com.mileren.gsctl.server.config.product.UseProductRequest;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Arrays;

import org.mileren.cli.CliCommand;
import org.mileren.cli.CliExecutor;
import org.mileren.cli.CommandsSet;
import org.mileren.cli.SubCommandContainer;

import picocli.CommandLine;

@CommandLine.Command(name = "product-type",
        header = "Configure MileRen product type")
public class ProductCommandProxy extends CliCommand implements SubCommandContainer {

    @Override
    public CommandsSet getSubCommands() {
        CommandsSet commandsSet = new CommandsSet();
        commandsSet.add(new ProductListCommand());
        commandsSet.add(new ProductUseCommand());
        return commandsSet;
    }

    @Override
    protected void execute() {
    }

    @CommandLine.Command(name = "ls", header = "List available MileRen products")
    public static class ProductListCommand extends ProxyCommand {
        @Override
        protected void execute() throws Exception {
            ListProductResponse res;
            // Offline path: the current product comes from GSCtlUtils.getProductType() and the
            // choices from GSCtlUtils.listProducts(), wrapped in a list to fit the response type.
            if (!GSCtlUtils.isClusterStarted() && !isAddressProvided()) {
                res = new ListProductResponse(GSCtlUtils.getProductType(), Arrays.asList(GSCtlUtils.listProducts()));
            } else {
                res = getClient().listProducts();
            }
            String product = res.getProduct();
            // A case-insensitive match marks the current product. Unlike the version and artifact
            // listings there is no fallback line after the loop, so a current product missing from
            // the list leaves no entry marked.
            for (String name : res.getProducts()) {
                if (name.equalsIgnoreCase(product)) {
                    System.out.print("* ");
                    if (CommandLine.Help.Ansi.AUTO.enabled()) {
                        System.out.println(CliExecutor.formatAnsi("@|green " + name + "|@"));
                    } else {
                        System.out.println(name);
                    }
                } else {
                    System.out.println(name);
                }
            }
        }
    }

    @CommandLine.Command(name = "use", header = "Set MileRen product product to use")
    public static class ProductUseCommand extends ProxyCommand {

        @CommandLine.Parameters(index = "0", description = "Mileren product to use")
        private String product;


        @Override
        protected void execute() throws IOException, URISyntaxException, GSCtlException {

            UseProductRequest request = new UseProductRequest(product);
            // Offline updates require the gsctl YAML file to exist; otherwise a GSCtlException is
            // thrown and the request is never run.
            if (!GSCtlUtils.isClusterStarted() && !isAddressProvided()) {
                if (!GSCtlUtils.getGsctlYamlFile().toFile().exists()) {
                    throw new GSCtlException("Could not detect cluster. Make sure cluster is initialized or created");
                }
                new UseProductCommandRemote().execute(request);
            } else {
                // The remote path sends the request to the server first and then runs it through
                // UseProductCommandRemote as well.
                getClient().useProduct(request);
                new UseProductCommandRemote().execute(request);
            }
        }
    }
}
