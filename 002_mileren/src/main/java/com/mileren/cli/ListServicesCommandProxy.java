/*
 * Asks the API for services, passing the --filter value, which is null when the option is absent.
 * Built-in services are printed as "name: value" lines, followed by a "Services:" heading with the
 * remaining services indented by a tab.
 */
package com.mileren.cli;

import com.mileren.gsctl.server.service.ListServicesResponse;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

@CommandLine.Command(name = "list-services", header = "List available services")
public class ListServicesCommandProxy extends ProxyCommand {

    private static final Logger logger = LoggerFactory.getLogger(ListServicesCommandProxy.class);
    @CommandLine.Option(names = {"--filter","-f"}, description = "Filter by service name")
    private String filter;

    @Override
    protected void execute() throws Exception {
        ListServicesResponse res = getClient().listServices(filter);

        // Built-in entries come before the heading and are not indented, which visually separates
        // them from the filtered service list.
        for (Map.Entry<String, String> entry : res.getBuiltInServices().entrySet()) {
            System.out.println(entry.getKey() + ": " + entry.getValue());
        }
        System.out.println("Services:");
        for(Map.Entry<String,String> entry: res.getServices().entrySet()){
            System.out.println("\t"+entry.getKey()+": "+entry.getValue());
        }
    }

}
