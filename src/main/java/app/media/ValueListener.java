package app.media;

/** Receives a progress or other value, e.g. a percentage from ZipExtractor. */
public interface ValueListener {
    void onValueChanged(float value);
}
