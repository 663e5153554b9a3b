package app.audio;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import app.media.AppLogger;

import properties.CanvasValue;
import properties.PropertyMap;

/**
 * A sound attached to a frame. Times are in milliseconds. The clip plays from start to stop of its
 * file, at volume (0..1), beginning at its frame's time. A stop of -1 means the end of the file.
 * Name, file, duration, type, start, stop and volume go out through toBundle() and come back
 * through the PropertyMap constructor; path, uri and order are transient.
 */
public class AudioClip {

    public enum ClipType {
        Recording,
        SoundEffect,
        BackgroundMusic
    }

    private String name;
    private String file;
    private String path;
    private Uri uri;
    private long duration;
    private ClipType type;
    private int start = 0;
    private int stop = -1;
    private float volume = 1.0f;
    private int order = 0;

    public AudioClip(String name, String file, long durationMs, ClipType type) {
        this.name = name;
        this.file = file;
        this.duration = durationMs;
        this.type = type;
    }

    public AudioClip(PropertyMap bundle) {
        this.name = bundle.hasKey(KEY_NAME) ? bundle.get(KEY_NAME).toString() : null;
        this.file = bundle.hasKey(KEY_FILE) ? bundle.get(KEY_FILE).toString() : null;
        if (bundle.hasKey(KEY_DURATION)) {
            this.duration = ((CanvasValue) bundle.get(KEY_DURATION)).longValue();
        }
        this.type = ClipType.SoundEffect;
        if (bundle.hasKey(KEY_TYPE)) {
            int t = ((CanvasValue) bundle.get(KEY_TYPE)).intValue();
            if (t >= 0 && t < ClipType.values().length) {
                this.type = ClipType.values()[t];
            }
        }
        if (bundle.hasKey(KEY_START)) {
            this.start = ((CanvasValue) bundle.get(KEY_START)).intValue();
        }
        if (bundle.hasKey(KEY_STOP)) {
            this.stop = ((CanvasValue) bundle.get(KEY_STOP)).intValue();
        }
        if (bundle.hasKey(KEY_VOLUME)) {
            this.volume = ((CanvasValue) bundle.get(KEY_VOLUME)).floatValue();
        }
    }

    public PropertyMap toBundle() {
        PropertyMap bundle = new PropertyMap();
        if (name != null) {
            bundle.putValue(KEY_NAME, name);
        }
        if (file != null) {
            bundle.putValue(KEY_FILE, file);
        }
        // getDuration looks the length up while the path still points at the source file, so the
        // saved clip carries its real length.
        bundle.putValue(KEY_DURATION, getDuration());
        bundle.putValue(KEY_TYPE, type.ordinal());
        bundle.putValue(KEY_START, start);
        bundle.putValue(KEY_STOP, stop);
        bundle.putValue(KEY_VOLUME, volume);
        return bundle;
    }

    /**
     * The length of the whole file. A clip built with 0 looks the length up in the file at its
     * path once; AudioMuxer.convertToPcm sets it from the decoded samples.
     */
    public long getDuration() {
        if (duration <= 0 && path != null) {
            duration = readDuration(path);
        }
        return duration;
    }

    static long readDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return value == null ? 0 : Long.parseLong(value);
        } catch (Exception e) {
            AppLogger.logException(e);
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                AppLogger.logException(e);
            }
        }
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * The end of the played range. -1 ("end") is answered with the file's length where that is
     * known, so that stop - start is the played length.
     */
    public int getStop() {
        if (stop == -1 && getDuration() > 0) {
            return (int) getDuration();
        }
        return stop;
    }

    public void setStop(int stop) {
        this.stop = stop;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFile() {
        return file;
    }

    public String getFileName() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public ClipType getType() {
        return type;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    private static final String KEY_NAME     = "NAME";
    private static final String KEY_FILE     = "FILE";
    private static final String KEY_DURATION = "DURATION";
    private static final String KEY_TYPE     = "TYPE";
    private static final String KEY_START    = "START";
    private static final String KEY_STOP     = "STOP";
    private static final String KEY_VOLUME   = "VOLUME";
}
