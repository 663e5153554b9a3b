/*
 * Runs a remote camera command as an HTTP GET to baseUrl plus a slash and a path, parses the UTF-8
 * reply as a JSON object, and hands its text to the callback, or null on any failure. isCompleted
 * drives the request and returns whether it succeeded. Subclasses change the endpoint through
 * getPath or replace isCompleted altogether.
 */
package app.task;

import app.capture.control.CameraCommand;
import app.media.AppLogger;
import remotecamera2.RemoteCameraDevice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonFetchTask extends CameraCommand {

    protected RemoteCameraDevice source;
    protected String baseUrl;
    protected String path = "";
    protected CommandCallback<String> callback;

    public JsonFetchTask(RemoteCameraDevice source, String baseUrl, CommandCallback<String> callback) {
        this.source = source;
        this.baseUrl = baseUrl;
        this.callback = callback;
    }

    /**
     * Reads one char at a time; the BufferedReader supplied by fetchJson keeps this from hitting
     * the stream for each character.
     */
    private static String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();
        int cp;
        while ((cp = rd.read()) != -1) {
            sb.append((char) cp);
        }
        return sb.toString();
    }

    private static JSONObject fetchJson(String url) throws IOException, JSONException {
        URLConnection con = new URL(url).openConnection();
        // Connecting and each read wait at most 3000 ms before an exception ends the fetch.
        con.setConnectTimeout(3000);
        con.setReadTimeout(3000);
        String jsonText;
        try (InputStream is = con.getInputStream();
             BufferedReader rd = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            jsonText = readAll(rd);
        }
        return new JSONObject(jsonText);
    }

    @Override
    public boolean isValid() {
        return super.isValid();
    }

    @Override
    public boolean isCompleted() {
        return fetch(getPath());
    }



    protected boolean fetch(String path) {
        try {
            var data = fetchJson(baseUrl + "/" + path);
            if (callback != null) callback.accept(data.toString());
            return true;
        } catch (Exception e) {
            AppLogger.logException(e);
            if (callback != null) callback.accept(null);
        }
        return false;
    }

    /**
     * Empty by default, so an unmodified task requests baseUrl followed by a bare slash.
     */
    protected String getPath() {
        return path;
    }
}
