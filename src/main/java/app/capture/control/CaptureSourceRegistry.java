/*
 * Keeps one process-wide list of capture sources. The lazily created instance wires a local finder
 * and a remote finder to addSource, starts both, then appends a stored remote camera directly,
 * without the duplicate check or the broadcast. addSource ignores device ids already present,
 * compared case-insensitively. It announces each new one with a NOTIFICATION_CAPTURESOURCE_ADDED
 * broadcast, which CaptureSourceSelector listens for.
 */
package app.capture.control;

import android.content.Context;

import com.welvilin.stopmotionstudio.capture.CaptureSource;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import app.camerax.LocalSourceFinder;
import app.media.AppContextHolder;
import app.media.AppLogger;
import app.media.BroadcastHelper;
import remotecamera2.RemoteCameraDiscovery;
import remotecamera2.StoredRemoteCamera;

public class CaptureSourceRegistry {
    private static CaptureSourceRegistry instance;
    private final List<CaptureSource> sources = new ArrayList<>();
    /**
     * Taken from the holder when the instance is created and used as the broadcast context.
     */
    Context appContext = AppContextHolder.getInstance().getContext();

    // Add managed sources here.
    private final CaptureSourceFinder primaryFinder = new LocalSourceFinder();
    private final CaptureSourceFinder secondaryFinder;

    private CaptureSourceRegistry() {
        primaryFinder.setListener(new CaptureSourceFinder.SourceListener() {
            @Override
            public void onSourceFound(CaptureSource source) {
                addSource(source);
            }
        });
        primaryFinder.start();

        secondaryFinder = new RemoteCameraDiscovery();
        secondaryFinder.setListener(new CaptureSourceFinder.SourceListener() {
            @Override
            public void onSourceFound(CaptureSource source) {
                addSource(source);
            }
        });
        secondaryFinder.start();

        StoredRemoteCamera storedRemoteCamera = new StoredRemoteCamera();
        sources.add(storedRemoteCamera);
    }

    /**
     * For example, a source reporting id "ABC" is dropped when one with id "abc" is already
     * listed.
     */
    private void addSource(CaptureSource source) {
        for (CaptureSource s: sources) {
            if (source.getDeviceId().equalsIgnoreCase(s.getDeviceId())) {
                AppLogger.logError("We already know that source. Don't add.");
                return;
            }
        }

        sources.add(source);

        // Only the id travels in the broadcast, under "source id"; receivers look the source up
        // again with findSource.
        BroadcastHelper.sendBroadcastWithData(appContext, "NOTIFICATION_CAPTURESOURCE_ADDED", new Hashtable<String, Object>() {{
                put("source id", source.getDeviceId());
        }});
    }

    public static CaptureSourceRegistry getInstance() {
        if (instance == null) {
            instance = new CaptureSourceRegistry();
        }

        return instance;
    }

    /**
     * Logs every comparison and returns null when no id matches.
     */
    public CaptureSource findSource(String sourceId) {
        for (CaptureSource source: sources) {
            AppLogger.logErrorf("%s - %s", source.getDeviceId(), sourceId);
            if (source.getDeviceId().equalsIgnoreCase(sourceId)) {
                return source;
            }
        }

        return null;
    }

    /**
     * Returns the live list, not a copy, so later additions show up in it.
     */
    public List<CaptureSource> getSources() {
        return sources;
    }
}
