package analytics;

/**
 * Another name of {@link MatomoTracker}, kept for its callers: {@code ErrorReporter.getInstance()} is the
 * one MatomoTracker instance.
 */
public final class ErrorReporter extends MatomoTracker {

    private ErrorReporter() {
    }
}
