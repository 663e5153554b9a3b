/*
 * Sends a named command with a query string: type exposure and query value=1 become a request to
 * baseUrl/exposure?value=1, and the type also serves as the task key.
 */
package app.task;

import remotecamera2.RemoteCameraDevice;

public class ParamCommandTask extends JsonFetchTask {

    private final String type;
    private final String query;

    public ParamCommandTask(RemoteCameraDevice source, String baseUrl, String type, String query, CommandCallback<String> callback) {
        super(source, baseUrl, callback);
        this.type = type;
        this.query = query;
    }

    @Override
    protected String getPath() {
        return String.format("%s?%s", type, query);
    }

    @Override
    public String getKey() {
        return type;
    }
}
