package stubs;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: runs the app under Robolectric, our stand-in phone (AppSession), reading commands
 * from standard input. Optional argument, or property run.activity: the activity to start, e.g.
 * MainActivity; without it the manifest's launcher activity starts. Ends with System.exit, as
 * Robolectric leaves non-daemon threads behind.
 */
public final class RunApp {
    public static void main(String[] args) {
        if (args.length > 0 && !args[0].isBlank()) {
            System.setProperty("run.activity", args[0]);
        }
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        Result result = JUnitCore.runClasses(AppSession.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
