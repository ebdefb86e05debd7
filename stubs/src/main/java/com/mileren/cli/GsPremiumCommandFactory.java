// Stand-in for the grid platform's command factory: the platform's start command
// ($GS_HOME/bin/gs.sh host run-agent) for the given components, with the given JVM options in
// GS_OPTIONS_EXT.
package com.mileren.cli;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GsPremiumCommandFactory {

    public static Command serviceGrid(String components, Collection<String> options) {
        List<String> args = new ArrayList<>();
        args.add("env");
        args.add("GS_OPTIONS_EXT=\"" + String.join(" ", options).replace("\"", "\\\"") + "\"");
        args.add("\"$GS_HOME/bin/gs.sh\"");
        args.add("host");
        args.add("run-agent");
        for (String component : components.split(","))
            args.add("--" + component.trim().toLowerCase());
        return new Command(args);
    }

    public static class Command {
        private final List<String> args;

        private Command(List<String> args) {
            this.args = args;
        }

        public String toCommandLine() {
            return String.join(" ", args);
        }
    }
}
