/*
 * Draws step progress on one terminal line using ANSI escapes. beginStep closes any running step
 * with a green OK line, then starts a one-second task that redraws the line with moving dots,
 * elapsed time, the message and the subtask. error prints a red FAILED line instead, and close
 * stops the timer, ends the step and shows the cursor again. The public methods and the redraw
 * share message, subTask and progressPosition, and all are synchronized so the timer thread and
 * callers never interleave output. The constructor hides the cursor, so close must run for it to
 * come back.
 */
package com.mileren.cli.output;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.mileren.cli.CliExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnsiConsole extends Console {

    private static final Logger logger = LoggerFactory.getLogger(AnsiConsole.class);

    /**
     * One thread runs the periodic redraw; there is at most one scheduled redraw at a time.
     */
    private final ScheduledExecutorService scheduler;
    private int progressPosition = 0;
    private long stepStartTime = 0;
    private String message;
    private String subTask;
    private ScheduledFuture<?> scheduledFuture;
    /**
     * Control Sequence Introducer, the prefix of each ANSI escape used here.
     */
    private final String CSI = "\u001B[";
    private final String h1 = CSI + "0G"; //move to column 0
    private final String el = CSI + "2K"; //erase current line
    private int cols;

    public AnsiConsole(String stage) {
        super(stage);
        System.out.print(CSI + "?25l");//hide cursor
        scheduler = Executors.newScheduledThreadPool(1);
        // Width is read once; a resized terminal is not noticed.
        cols = TermInfo.columns();
    }

    @Override
    public synchronized void error(String msg) {
        // The error text is added to the running step text, so a step "Deploying" that fails with
        // "timeout" prints "Deploying, timeout".
        if (message == null)
            message = msg;
        else
            message += ", " + msg;
        final String prompt = CliExecutor.formatAnsi(" [ @|red FAILED|@ ]");
        System.out.println(trimEnd(prompt + " " + message));
        // With message cleared, the redraw task prints nothing and no OK line follows for this
        // step.
        message = null;
    }

    @Override
    public synchronized void beginStep(String msg, String subTask) {
        // Printing OK for the previous step first keeps each finished step on its own line.
        endStep();
        stepStartTime = System.currentTimeMillis();
        this.message = msg;
        this.subTask = subTask;
        // Delay 0 draws the line at once, then once per second.
        scheduledFuture = scheduler.scheduleAtFixedRate(this::notifyProgress, 0, 1, TimeUnit.SECONDS);
    }

    @Override
    public synchronized void setSubTask(String subTask) {
        this.subTask = subTask;
        notifyProgress();
    }

    @Override
    public synchronized void rewriteStep(String msg) {
        this.message = msg;
        this.subTask = null;
        notifyProgress();
    }

    private void endStep(String finalText) {
        progressPosition = 0;
        subTask = null;
        if (scheduledFuture != null) {
            // cancel(true) may interrupt a redraw that is in progress.
            scheduledFuture.cancel(true);
            scheduledFuture = null;
        }
        // OK is printed only while a step is active, so calling this twice, or after error, prints
        // nothing.
        if (message != null) {
            final String prompt = CliExecutor.formatAnsi(" [ @|green OK|@ ]" + timePassed());
            System.out.println(trimEnd(prompt + " " + finalText));
            message = null;
        }
    }

    private void endStep() {
        progressPosition = 0;
        subTask = null;
        if (scheduledFuture != null) {
            scheduledFuture.cancel(true);
            scheduledFuture = null;
        }
        if (message != null) {
            final String prompt = CliExecutor.formatAnsi(" [ @|green OK|@ ]" + timePassed());
            System.out.println(trimEnd(prompt + " " + message));
            message = null;
        }
    }

    private String subTask() {
        if (subTask == null || subTask.isEmpty())
            return "";
        return " [" + subTask + "]";
    }

    private synchronized void notifyProgress() {
        if (message != null) {
            // The position cycles 1, 2, 3, 4, 0, giving one to four dots and then none.
            progressPosition = ++progressPosition % 5;
            String msg = progressString() + " " + message + subTask();
            System.out.print(trimEnd(msg));
        }
    }

    private String progressString() {
        StringBuilder b = new StringBuilder(" [@|green ");
        // Each of four slots shows a dot below progressPosition and a space otherwise; position 2
        // gives "..  ".
        for (int i = 0; i < 4; i++) {
            if (i < progressPosition)
                b.append(".");
            else
                b.append(" ");
        }
        b.append("|@]").append(timePassed());
        return CliExecutor.formatAnsi(b.toString());
    }

    private String trimEnd(String msg) {
        //need to subtract the non-printable part (invisible) if existing
        if(cols <= msg.length()){
            // Cutting at cols-4 and adding " ..." keeps the line at exactly cols characters; with
            // 140 columns, a 200-character line becomes 136 characters plus " ...".
            msg = msg.substring(0,cols-4) + " ...";
        }
        // Moving to column 0 and erasing the line lets each redraw overwrite the one before it.
        return   h1 + el + msg;
    }

    @Override
    public synchronized void close() {
        scheduler.shutdownNow();
        try {
            // Waits up to 30 seconds for a running redraw to finish before the final OK line is
            // printed.
            scheduler.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.error("Failed to stop progress scheduler", e);
        }
        endStep();
        System.out.print(CSI + "?25h");//show cursor
    }

    private String timePassed() {
        int sp = secondsPassed();
        int mp = sp / 60;
        sp = sp % 60;
        // Minutes, then seconds padded to two digits; 125 seconds gives "  2:05 ".
        return String.format("  %01d:%02d ", mp, sp);
    }

    private int secondsPassed() {
        return (int) (System.currentTimeMillis() - stepStartTime) / 1000;
    }

    /**
     * Demo run that starts three steps, shows long and changed subtasks, then fails the last step
     * and closes.
     */
    public static void main(String[] args) throws InterruptedException {
        String CSI = "\u001b[";
        Console c = new AnsiConsole("Test");
        c.beginStep("Working on that", "sub1");
        Thread.sleep(20 * 1000);
        c.beginStep("working on this", "sub2 very long message that should be handled well on deleted  dfds sdfasd fasdf asdf asdfasd fasdf asdf asdfasd fasd fasd f asdf asdfasd fasdfasd f asdfasdf asdf asd f asdf asdf asdf asdf asdf asdf asdf asdf asdf asdf asdf adsf asdf asdf a");
        Thread.sleep(12 * 1000);
        c.setSubTask("a shorter" +
                "essage that should be handled well on deleted");
        Thread.sleep(12 * 1000);
        c.setSubTask("yet handled well on deleted");
        Thread.sleep(12 * 1000);
        c.beginStep("I didn't do that in the past", "sub3");
        Thread.sleep(5 * 1000);
        c.error("oops");
        c.close();
        System.out.print(CSI + "?25h");//show cursor
    }
}
