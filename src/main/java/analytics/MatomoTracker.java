/*
 * Builds tracking hits for events and errors and sends each one as an HTTP GET request to a
 * matomo.php endpoint on a background task. Callers get a shared instance from getInstance and
 * must call configure with a context and site id first, because send drops every hit while the
 * tracker id is null. The public track and log methods pass their data to sendEvent, which fills
 * the event fields. That goes to send, which adds visitor, device and custom-variable fields, and
 * then to buildUrl, which encodes everything against the server URL read at construction. Visitor
 * fields are computed on first use and cached in instance fields.
 */
package analytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;

import app.media.AppLogger;
import app.media.AppUtils;
import app.media.DeviceInfo;
import app.media.PreferenceStore;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;

public class MatomoTracker {
    /** The default report server; a class-path file "analytics.properties" may name another. */
    private static final String DEFAULT_SERVER_URL = "https://report.example/";

    /**
     * buildUrl resolves its relative spec against this value. A base ending in a slash keeps its
     * path, while a base without one loses its last path segment.
     */
    private final String serverUrl;

    protected MatomoTracker() {
        this.serverUrl = readServerUrl();
    }

    /**
     * The "analytics.url" of an "analytics.properties" on the class path (the tests ship one that
     * points at this machine), else the default server.
     */
    private static String readServerUrl() {
        // try-with-resources closes the stream, and a missing file gives a null stream, so the
        // default is used.
        try (InputStream in = MatomoTracker.class.getClassLoader().getResourceAsStream("analytics.properties")) {
            if (in != null) {
                Properties p = new Properties();
                p.load(in);
                // A file that exists but has no analytics.url entry also gives the default.
                return p.getProperty("analytics.url", DEFAULT_SERVER_URL);
            }
        } catch (Exception e) {
            // Read or parse failures are logged and swallowed, which leaves the default as the
            // result.
            AppLogger.logException(e);
        }
        return DEFAULT_SERVER_URL;
    }

    /**
     * These are caches that the getters below fill on first use; context and trackerId are set
     * only through configure.
     */
    private String appName;
    private String trackerId;
    private String userId;
    private String resolution;
    private String userAgent;
    private String language;
    private Context context;

    /**
     * Appends each entry as key=value&, with only the value URL-encoded as UTF-8, in HashMap
     * iteration order, which is not fixed. The result is resolved against serverUrl, for example
     * matomo.php?rec=1&idsite=3. Returns null when the base URL is malformed.
     */
    private URL buildUrl(HashMap<String, String> parameters) {
        URL url;
        StringBuilder buffer = new StringBuilder("matomo.php?");

        for (String key : parameters.keySet()) {
            String value = parameters.get(key);
            try {
                buffer.append(String.format("%s=%s&", key, URLEncoder.encode(value, "utf-8")));
            } catch (UnsupportedEncodingException e) {
                AppLogger.logException(e);
            }
        }

        // Drops the last character: the trailing & when there is at least one pair, or the ?
        // itself for an empty map, which leaves plain matomo.php.
        String encodedParameters = buffer.substring(0, buffer.length() - 1);
        try {
            URL matomoUrl = new URL(this.serverUrl);
            url = new URL(matomoUrl, encodedParameters);
        } catch (MalformedURLException e) {
            AppLogger.logError("Failed to generate a valid GA url.");
            url = null;
        }
        return url;
    }

    private String getAppVersion() {
        return "7.2.9";
    }

    /**
     * @return The application name
     */
    private String getAppName() {
        // A labelRes of 0 means the label is stored as a plain string instead of a resource id.
        // Needs the context that configure sets.
        if (this.appName == null) {
            ApplicationInfo appi = this.context.getApplicationInfo();
            int stringId = appi.labelRes;
            this.appName = (stringId == 0 ? appi.nonLocalizedLabel.toString() : context.getString(stringId));
        }

        return this.appName;
    }

    private static MatomoTracker instance;

    public static MatomoTracker getInstance() {
        if (instance == null) {
            instance = new MatomoTracker();
        }

        return instance;
    }

    private String getResolution() {
        if (this.resolution == null) {
            // Reads the system Resources display metrics rather than the app's; Locale.US keeps
            // ASCII digits, giving for example 1080x1920.
            int width = Resources.getSystem().getDisplayMetrics().widthPixels;
            int height = Resources.getSystem().getDisplayMetrics().heightPixels;

            this.resolution = String.format(Locale.US, "%dx%d", width, height);
        }

        return this.resolution;
    }

    private String getUserId() {
        // Reuses the id stored in preferences; only when none is stored does it generate a UUID
        // and write it back, so later launches send the same visitor id.
        if (this.userId == null) {
            this.userId = PreferenceStore.getInstance().readStringOrNull("caanalytics.uniqueUserIdentifier");
            if (this.userId == null) {
                this.userId = AppUtils.generateUuid();
                AppLogger.logErrorf("New GA user with identifier: %s", this.userId);
                PreferenceStore.getInstance().writeString("caanalytics.uniqueUserIdentifier", this.userId);
            }
        }
        return this.userId;
    }

    private String getUserAgent() {
        if (this.userAgent == null) {
            String dname = DeviceInfo.getDeviceName();

            // Only the Android release and the device name vary; the rest of the browser-style
            // string is constant.
            this.userAgent = "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE
                    + "; " + dname + " Build/LMY48B; wv) AppleWebKit/537.36 (KHTML, like Gecko) "
                    + "Version/4.0 Chrome/43.0.2357.65 Mobile Safari/537.36";
        }
        return this.userAgent;
    }

    private String getLanguage() {
        if (this.language == null) {
            // getDisplayLanguage gives the language name in the default locale, such as English,
            // not an ISO code.
            this.language = Locale.getDefault().getDisplayLanguage();
        }
        return this.language;
    }

    /**
     * Supplies the rand value for each hit, in the range 0 to 99999.
     */
    private final Random random = new Random();

    /**
     * Must run before any tracking; until then, send logs an error and discards each hit.
     */
    public void configure(Context context, String trackerId) {
        this.init(context, trackerId);
    }

    private void init(Context context, String trackerId) {
        this.context = context;
        this.trackerId = trackerId;
    }

    public void trackScreen(String ScreenName) {
    }

    public void setCustomDimension(String key, int dimension) {

    }

    public void setCustomVariable(String key, String variable) {

    }

    private void send(String hitType, HashMap<String, String> data) {

        if (this.trackerId == null) {
            AppLogger.logError("You must set your tracker ID UA-XXXXX-XX with configureTrackerWithID()");
            return;
        }
        // These four values become the _cvar block, for example {"1":["os","28"],...}. Slot
        // numbers follow HashMap iteration order, so the slot each key gets is not fixed.
        HashMap<String, String> customVariables = new HashMap<String, String>();
        customVariables.put("av", getAppVersion());
        customVariables.put("an", getAppName());
        customVariables.put("os", String.valueOf(Build.VERSION.SDK_INT));
        customVariables.put("dv", Build.MANUFACTURER);

        StringBuilder builder = new StringBuilder("{");
        int i = 0;
        for (String key : customVariables.keySet()) {
            String value = customVariables.get(key);
            ++i;
            builder.append("\"" + i + "\":[\"" + key + "\",\"" + value + "\"]");
            // A comma follows every entry except the last, because i equals the key count only on
            // the final pass.
            if (i < customVariables.keySet().size()) {
                builder.append(",");
            }
        }
        builder.append("}");
        String cvarString = builder.toString();

        HashMap<String, String> callParameters = new HashMap<String, String>();
        callParameters.put("idsite", this.trackerId);
        callParameters.put("_id", getUserId());
        callParameters.put("ua", getUserAgent());
        callParameters.put("lang", getLanguage());
        callParameters.put("res", getResolution());
        callParameters.put("rec", "1");
        callParameters.put("rand", String.valueOf(this.random.nextInt(1000 * 100)));
        callParameters.put("_cvar", cvarString);

        // data is added first so that the call parameters overwrite any event entry with the same
        // key.
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.putAll(data);
        parameters.putAll(callParameters);

        URL url = buildUrl(parameters);

        MatomoTracker.TrackingTask trackingTask = new MatomoTracker.TrackingTask();
        // The request runs off the calling thread; send returns at once and ignores the task's
        // result.
        trackingTask.execute(url);
    }

    /**
     * label is sent only when it is non-null, and value only when it is non-null and not NaN, so
     * logError's NaN never produces e_v. Category and action are put on every call.
     */
    private void sendEvent(String category, String action, String label, Double value) {
        // Build params.
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("e_c", category);
        parameters.put("e_a", action);
        if (label != null) {
            parameters.put("e_n", "" + label);
        }
        if (value != null && !value.isNaN()) {
            parameters.put("e_v", "" + value);
        }

        this.send("event", parameters);
    }

    public void trackEvent(String action) {
        this.sendEvent("Event", action, null, null);
    }

    public void trackEventCount(String action, int count) {
        // The int is widened to a double, so a count of 3 is sent as e_v=3.0.
        this.sendEvent("Event", action, null, (double) count);
    }

    public void trackException(String description, Exception e) {
        this.logError(description, e);
    }

    /**
     * With an exception, the label becomes the full printed stack trace. If printing the trace
     * throws, the message-based label set first is kept. Both branches send category Error with
     * the description as the action.
     */
    public void logError(String description, Exception e) {
        String label = null;
        Double value = Double.NaN;
        if (e != null) {
            label = (e.getMessage() + " - " + e.getStackTrace());
            try {
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                label = errors.toString();
                // A trace of 2,000 characters keeps characters 0 through 498.
                if (label.length() > 499) {
                    label = label.substring(0, 499);
                }
            } catch (Exception e2) {
                AppLogger.logException(e2);
            }
            this.sendEvent("Error", description, label, value);
        } else {
            this.sendEvent("Error", description, null, value);
        }
    }

    /**
     * Opens the hit URL, reads and discards the reply, and returns a fixed string; failures are
     * only logged.
     */
    class TrackingTask extends AsyncTask<URL, Integer, String> {
        @Override
        protected String doInBackground(URL... params) {
            try {
                // Only the first URL given to execute is used.
                URL url = params[0];
                HttpURLConnection client = (HttpURLConnection) url.openConnection();
                try {
                    client.setRequestMethod("GET");
                    // Timeouts are in milliseconds: 10 s for reading and 15 s for connecting.
                    client.setReadTimeout(10000);
                    client.setConnectTimeout(15000);
                    client.setDoOutput(true);
                    client.connect();
                    // The reply is read from url.openStream() and every line is discarded; the
                    // loop only consumes the response.
                    try (BufferedReader r = new BufferedReader(new InputStreamReader(url.openStream()))) {
                        String line;
                        while ((line = r.readLine()) != null) {
                        }
                    }
                } finally {
                    // finally releases the connection even when reading throws.
                    client.disconnect();
                }

            } catch (Exception e) {
                // Failed to send event;
                AppLogger.logException(e);
            }
            return "Task Completed.";
        }
    }

}
