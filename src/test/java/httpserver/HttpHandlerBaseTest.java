package httpserver;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpHandlerBaseTest {

    /** Answers the decoded query; /null returns no response, /throw throws. */
    static class EchoHandler extends HttpHandlerBase {
        EchoHandler() {
            super("127.0.0.1", 0);
        }

        @Override
        public HttpResponse handleRequest(HttpSession session) {
            Map<String, List<String>> params = decodeParameters(session.getQueryParameterString());
            switch (session.getUri()) {
                case "/null": return null;
                case "/throw": return new HttpResponse(params.get("missing").get(0));
                case "/bytes": return new HttpResponse(HttpResponse.ResponseStatus.OK, "image/jpeg",
                        new ByteArrayInputStream(new byte[] {1, 2, 3}));
                default: return new HttpResponse(new java.util.TreeMap<>(params).toString());
            }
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

    @Test
    public void decodesTheQueryAndAnswersText() throws Exception {
        assertEquals("{Height=[2.5], Width=[1, 3], x y=[a&b]}", body(get("/any?Width=1&Height=2.5&Width=3&x%20y=a%26b")));
        assertEquals("{}", body(get("/status")));
    }

    @Test
    public void streamsData() throws Exception {
        HttpURLConnection con = get("/bytes");
        assertEquals("image/jpeg", con.getContentType());
        assertEquals(3, con.getInputStream().readAllBytes().length);
    }

    @Test
    public void nullResponseAndExceptionAnswer500() throws Exception {
        assertEquals(500, get("/null").getResponseCode());
        assertEquals(500, get("/throw").getResponseCode());
        assertEquals(200, get("/after").getResponseCode());
    }
}
