package com.mileren.nomad;

import com.mileren.nomad.builders.ManagerCommandLineBuilder;
import com.mileren.nomad.builders.ProcessingUnitInstanceCommandLineBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Runs inside a Nomad task: writes the launch script of its component (component=...) to the file
 * named by command=...; other key=value arguments override the task's environment.
 */
public class EntryPoint {

    public static void main(String[] args) throws Exception {
        CommandInfo commandInfo;
        try {
            commandInfo = new CommandInfo(args);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.exit(1);
            return;
        }
        CommandLineBuilder builder = commandInfo.getComponent() == Component.MANAGER
                ? new ManagerCommandLineBuilder() : new ProcessingUnitInstanceCommandLineBuilder();
        Files.write(Paths.get(commandInfo.getOutputFile()), builder.toCommandLine(commandInfo).getBytes(StandardCharsets.UTF_8));
    }
}
