/*
 * Keeps two process-wide settings in volatile fields, so a change made on one thread is seen at
 * once by others. Debug lines go to the chosen stream only while enabled, but warn ignores both
 * settings.
 */
package unnamed;

import java.io.PrintStream;

/**
 * Minimal logging: debug output is off by default, warnings always go to stderr.
 */
public class Log {

    private static volatile boolean enabled = false;
    private static volatile PrintStream out = System.err;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean b) {
        enabled = b;
    }

    public static void setOutput(PrintStream ps) {
        out = ps;
    }

    public static void debug(String fmt, Object... args) {
        // The format string is only expanded when debugging is on, so disabled debug calls do no
        // formatting.
        if (enabled) {
            out.println("[debug] " + String.format(fmt, args));
        }
    }

    public static void warn(String fmt, Object... args) {
        // setOutput has no effect here: warnings always go to stderr.
        System.err.println("[warning] " + String.format(fmt, args));
    }
}
