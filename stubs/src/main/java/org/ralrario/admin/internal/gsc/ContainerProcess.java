// Stand-in for the grid platform's container process: a JVM that stays up until it is killed.
package org.ralrario.admin.internal.gsc;

public class ContainerProcess {

    public static void main(String[] args) throws InterruptedException {
        Thread.sleep(Long.MAX_VALUE);
    }
}
