/*
 * Joins the command-line actions into the start.actions system property, runs StartRun through
 * JUnit, prints every failure with its stack trace, and exits with 0 on success or 1 otherwise.
 */
package com.obvarix.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The program's start: runs GameActivity under Robolectric (the Android host) and prints what the
 * screen holds after each action given on the command line.
 * Actions: back, wait MS (see StartRun for the rest).
 */
public class Start {
    public static void main(String[] args) {
        // Joined with spaces; StartRun splits them again on whitespace.
        System.setProperty("start.actions", String.join(" ", args));
        Result result = JUnitCore.runClasses(StartRun.class);
        for (Failure f : result.getFailures()) {
            System.out.println("start failed: " + f.getMessage());
            f.getException().printStackTrace(System.out);
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
