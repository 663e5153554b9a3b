package app.media;

/**
 * Interface that makes an object a cancelable operation.
 */
public interface Cancelable {
    /**
     * Requests a stop. The implementer decides when to honour it, e.g. ZipExtractor stops after
     * the current entry.
     */
    void onCancel();
}
