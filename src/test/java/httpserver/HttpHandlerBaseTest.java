/*
 * Runs a real HttpHandlerBase on the loopback address and checks how it decodes query strings.
 * EchoHandler answers each request with its decoded parameters printed as a sorted map. Each test
 * starts a fresh server, sends plain HttpURLConnection GETs to the port it reports, and reads the
 * body back as UTF-8.
 */
package httpserver;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpHandlerBaseTest {

    /** Answers the decoded query. */
    static class EchoHandler extends HttpHandlerBase {
        EchoHandler() {
            // Port 0 lets the system choose a free port; get() reads the real one back through
            // getListeningPort.
            super("127.0.0.1", 0);
        }

        @Override
        public HttpResponse handleRequest(HttpSession session) {
            // TreeMap sorts the keys, so the printed body doesn't depend on the order the
            // parameters arrive in.
            return new HttpResponse(new TreeMap<>(decodeParameters(session.getQueryParameterString())).toString());
        }
    }

    private EchoHandler server;

    @Before
    public void start() throws Exception {
        server = new EchoHandler();
        server.start();
    }

    @After
    public void stop() {
        // Stops the server after each test so its port is released.
        server.stop();
    }

    private HttpURLConnection get(String pathAndQuery) throws Exception {
        URL url = new URL("http://127.0.0.1:" + server.getListeningPort() + pathAndQuery);
        return (HttpURLConnection) url.openConnection();
    }

    private static String body(HttpURLConnection con) throws Exception {
        try (InputStream in = con.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Each request's own query, decoded; none on a kept-alive connection after one with a query. */
    @Test
    public void decodesTheQueryOfEachRequest() throws Exception {
        // Keys sort as Height, Width, x y because uppercase letters come before lowercase; the
        // repeated Width keeps both values in request order, %20 becomes a space in the key, and
        // %26 becomes a literal & in the value instead of splitting it.
        assertEquals("{Height=[2.5], Width=[1, 3], x y=[a&b]}", body(get("/any?Width=1&Height=2.5&Width=3&x%20y=a%26b")));
        // A request with no query must print an empty map, with nothing carried over from the
        // query before.
        assertEquals("{}", body(get("/status")));
    }
}
