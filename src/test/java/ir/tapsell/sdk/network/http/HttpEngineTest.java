/*
 * Exercises HttpEngine against an in-process HTTP server bound to a free loopback port. The
 * server's handler records the raw query, Content-Type, X-Caller header and body of each request,
 * then answers with the configurable code and body. Each test blocks on the returned Future and
 * checks both the HttpResponse and what the RecordingCallback captured. The cases cover GET query
 * encoding, form and JSON bodies, non-2xx replies and a refused connection.
 */
package ir.tapsell.sdk.network.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HttpEngineTest {

    private HttpServer server;
    private String url;
    /**
     * Both reply fields are read by the handler at reply time, so a test can change them between
     * requests.
     */
    private int replyCode = 200;
    private String replyBody = "first\r\nsecond";
    private String query;
    private String body;
    private String contentType;
    private String callerHeader;

    private final HttpEngine engine = HttpEngine.getInstance();
    private final RecordingCallback callback = new RecordingCallback();

    /**
     * Keeps the last arguments it saw. onResponse leaves error untouched and onError leaves body
     * untouched, so a field may still hold a value from an earlier request in the same test.
     */
    private static class RecordingCallback implements ResponseCallback {
        Integer code;
        String body;
        Throwable error;

        @Override
        public void onResponse(int code, String body) {
            this.code = code;
            this.body = body;
        }

        @Override
        public void onError(Integer code, Throwable error) {
            this.code = code;
            this.error = error;
        }
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS choose a free port; the real port is read back after start to build
        // url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            query = exchange.getRequestURI().getRawQuery();
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            callerHeader = exchange.getRequestHeaders().getFirst("X-Caller");
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                // The whole request body is drained before replying, so the POST tests can compare
                // it exactly.
                in.transferTo(received);
            }
            body = received.toString(StandardCharsets.UTF_8);
            byte[] reply = replyBody.getBytes(StandardCharsets.UTF_8);
            // Passing the exact byte count sets a fixed Content-Length; a length of 0 would switch
            // the reply to chunked encoding.
            exchange.sendResponseHeaders(replyCode, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * LinkedHashMap keeps insertion order, so the encoded form is always a before b. The values
     * hold a space and an ampersand to exercise escaping.
     */
    private static Map<String, String> params() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("a", "1 2");
        params.put("b", "x&y");
        return params;
    }

    @Test
    public void getSendsQueryAndHeadersAndReturnsBody() throws Exception {
        HttpResponse response = engine.get(url, params(),
                Collections.singletonMap("X-Caller", "racer"), callback).get();

        // The space becomes + and the & becomes %26, while the & between the pairs stays raw.
        assertEquals("a=1+2&b=x%26y", query);
        assertEquals("racer", callerHeader);
        assertEquals(Integer.valueOf(200), response.getCode());
        // The reply "first\r\nsecond" comes back as "first\nsecond\n": each line is followed by
        // \n, including the last one, which had no terminator on the wire.
        assertEquals("first\nsecond\n", response.getBody());
        assertEquals(Integer.valueOf(200), callback.code);
        assertEquals("first\nsecond\n", callback.body);
    }

    @Test
    public void postFormSendsEncodedBody() throws Exception {
        // Null headers are accepted.
        HttpResponse response = engine.postForm(url, params(), null, callback).get();

        assertEquals("a=1+2&b=x%26y", body);
        assertEquals("application/x-www-form-urlencoded", contentType);
        assertEquals(Integer.valueOf(200), response.getCode());
        assertEquals("first\nsecond\n", callback.body);
    }

    @Test
    public void postJsonSendsSerializedBody() throws Exception {
        HttpResponse response = engine.postJson(url, params(), null, callback).get();

        assertEquals("{\"a\":\"1 2\",\"b\":\"x\\u0026y\"}", body);
        assertEquals("application/json; charset=utf-8", contentType);
        assertEquals("first\nsecond\n", response.getBody());
    }

    @Test
    public void errorRepliesComeBackAsResults() throws Exception {
        // A 404 still counts as a reply, with its code and body returned and onError never called.
        replyCode = 404;
        replyBody = "missing";
        HttpResponse response = engine.get(url, null, null, callback).get();
        assertEquals(Integer.valueOf(404), response.getCode());
        assertEquals("missing\n", response.getBody());
        assertNull(callback.error);

        // Only the code changes; the body stays "missing", and the JSON string "x" is posted this
        // time.
        replyCode = 500;
        response = engine.postJson(url, "x", null, callback).get();
        assertEquals(Integer.valueOf(500), response.getCode());
        assertEquals("missing\n", callback.body);
    }

    @Test
    public void failedConnectionEndsInOnError() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once leaves a port that most likely has no
        // listener, so the connect is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        HttpResponse response = engine.get("http://127.0.0.1:" + port + "/", null, null,
                callback).get();

        // A refused connect yields no code at all, so both the response and onError see null.
        assertNotNull(response.getError());
        assertNull(response.getCode());
        assertNull(callback.code);
        assertNotNull(callback.error);
    }
}
