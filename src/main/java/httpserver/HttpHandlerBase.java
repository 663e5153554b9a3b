package httpserver;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import app.media.AppLogger;
import fi.iki.elonen.NanoHTTPD;

/**
 * An HTTP server on NanoHTTPD whose requests go to {@link #handleRequest}. NanoHTTPD runs each
 * request on a thread of its own, so a handler may block; start() and stop() come from NanoHTTPD.
 * A handler that returns null or throws answers 500.
 */
public abstract class HttpHandlerBase extends NanoHTTPD {

    /** Listens on every interface. */
    public HttpHandlerBase(int port) {
        super(port);
    }

    /** Listens on the given address only; port 0 takes a free port (see getListeningPort()). */
    public HttpHandlerBase(String hostname, int port) {
        super(hostname, port);
    }

    public abstract HttpResponse handleRequest(HttpSession session);

    @Override
    public Response serve(IHTTPSession session) {
        Response response = null;
        try {
            response = handleRequest(new HttpSession(session));
        } catch (RuntimeException e) {
            AppLogger.logException(e);
        }
        if (response == null) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Internal Server Error");
        }
        return response;
    }

    /** The request as a handler sees it. */
    public static class HttpSession {
        private final IHTTPSession session;

        HttpSession(IHTTPSession session) {
            this.session = session;
        }

        public String getUri() {
            return session.getUri();
        }

        /**
         * The query without "?", or null when the request has none. NanoHTTPD 2.3.1 keeps the query
         * of the previous request on a kept-alive connection when a request has none; its parameter
         * map is new for every request, so an empty one means no query.
         */
        public String getQueryParameterString() {
            return session.getParameters().isEmpty() ? null : session.getQueryParameterString();
        }
    }

    public static class HttpResponse extends Response {

        public enum ResponseStatus implements IStatus {
            OK(200, "OK");

            private final int code;
            private final String description;

            ResponseStatus(int code, String description) {
                this.code = code;
                this.description = description;
            }

            @Override
            public String getDescription() {
                return code + " " + description;
            }

            @Override
            public int getRequestStatus() {
                return code;
            }
        }

        /** Streams the data with chunked transfer. */
        public HttpResponse(ResponseStatus status, String mimeType, InputStream data) {
            super(status, mimeType, data, -1);
        }

        /** 200 with the text as HTML in UTF-8, like NanoHTTPD.newFixedLengthResponse(String). */
        public HttpResponse(String body) {
            this(body.getBytes(StandardCharsets.UTF_8));
        }

        private HttpResponse(byte[] body) {
            super(ResponseStatus.OK, MIME_HTML + "; charset=UTF-8", new ByteArrayInputStream(body), body.length);
        }
    }
}
