// Stand-in for the grid platform's process bootstrap.
package com.mileren.start;

public class SystemBoot {

    public static void addShutdownHook(Thread hook) {
        Runtime.getRuntime().addShutdownHook(hook);
    }
}
