/*
 * Static shortcuts over the shared LogManager instance, so callers can log without holding a
 * reference. Each level has three overloads; the shorter ones fill details and source with empty
 * strings and pass down to the three-argument form, which calls the manager method of the same
 * level.
 */
package com.seltarix.client.logger;

public class Logger {

    // Convenience methods for different log levels
    public static void debug(String message, String details, String source) {
        // getInstance builds the manager on first use with its defaults, so logging before
        // initialize writes under the working directory's Logs folder.
        LogManager.getInstance().debug(message, details, source);
    }

    public static void debug(String message) {
        // Empty strings make the formatted file line leave out the details and source parts.
        debug(message, "", "");
    }

    public static void debug(String message, String details) {
        debug(message, details, "");
    }

    public static void info(String message, String details, String source) {
        LogManager.getInstance().info(message, details, source);
    }

    public static void info(String message) {
        info(message, "", "");
    }

    public static void info(String message, String details) {
        info(message, details, "");
    }

    public static void warning(String message, String details, String source) {
        LogManager.getInstance().warning(message, details, source);
    }

    public static void warning(String message) {
        warning(message, "", "");
    }

    public static void warning(String message, String details) {
        warning(message, details, "");
    }

    public static void error(String message, String details, String source) {
        LogManager.getInstance().error(message, details, source);
    }

    public static void error(String message) {
        error(message, "", "");
    }

    public static void error(String message, String details) {
        error(message, details, "");
    }

    public static void critical(String message, String details, String source) {
        LogManager.getInstance().critical(message, details, source);
    }

    public static void critical(String message) {
        critical(message, "", "");
    }

    public static void critical(String message, String details) {
        critical(message, details, "");
    }
}
