package app.media;

/**
 * Application helper class to log error/messages
 */
public class AppLogger {

    /**
     * Log an error message
     * @param message the message to show in log
     */
    public static void logErrorf(String message, Object... args) {
    }

    /**
     * Log an error message
     * @param message the message to show in log
     */
    public static void logError(String message) {
    }

    /**
     * Log an debug message
     * @param message the message to show in log
     */
    public static void logDebugf(String message, Object... args) {
    }


    /**
     * Log a message
     * @param message the message to show in log
     */
    public static void log(String message) {
    }

    /**
     * Log a debug message
     * @param message the message to show in log
     */
    public static void debug(String message, Object... args) {
    }

    /**
     * Log an exception
     * @param exception the exception
     */
    public static void logException(Throwable exception) {
    }

}
