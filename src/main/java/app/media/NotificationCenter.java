package app.media;

/**
 * Another name of {@link BroadcastHelper}, kept for its callers: the same observers and the same
 * posts (registerObserver, unregisterObserver, postNotification...).
 */
public final class NotificationCenter extends BroadcastHelper {

    private NotificationCenter() {
    }
}
