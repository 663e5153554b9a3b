package analytics;

/**
 * Another name of {@link MatomoTracker}, kept for its callers: {@code AnalyticsTracker.getInstance()} is the
 * one MatomoTracker instance.
 */
public final class AnalyticsTracker extends MatomoTracker {

    private AnalyticsTracker() {
    }
}
