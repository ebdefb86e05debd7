/*
 * Prints progress as plain lines with no escape codes or timer thread, suited to output that is
 * not a terminal. Subtasks appear on their own line, indented by five spaces.
 */
package com.mileren.cli.output;

public class MonoConsole extends Console {

    public MonoConsole(String stage) {
        super(stage);
    }

    @Override
    public void error(String msg) {
        System.out.println("Error: " + msg);
    }

    @Override
    public void beginStep(String msg, String subTask) {
        System.out.println(msg);
        // A null or empty subtask is skipped here, while setSubTask prints whatever it is given.
        if(subTask != null && !subTask.isEmpty())
            System.out.println("     " + subTask );
    }

    @Override
    public void setSubTask(String subTask) {
        System.out.println("     " + subTask );
    }

    @Override
    public void rewriteStep(String msg) {
        System.out.println(msg);
    }

    @Override
    public void close() {
        super.close();
    }

}
