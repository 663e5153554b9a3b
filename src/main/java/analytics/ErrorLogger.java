package analytics;

/**
 * Another name of {@link MatomoTracker}, kept for its callers: {@code ErrorLogger.getInstance()} is the
 * one MatomoTracker instance.
 */
public final class ErrorLogger extends MatomoTracker {

    private ErrorLogger() {
    }
}
