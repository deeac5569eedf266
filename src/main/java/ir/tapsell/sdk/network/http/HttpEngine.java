/*
 * Runs HTTP requests off the calling thread. Each public method packs its arguments and the engine
 * itself into a task, submits it to one shared pool, and returns the Future. Callers can block on
 * that Future for the HttpResponse or wait for the ResponseCallback. The package-private helpers
 * accept null and ignore close failures, so they can be called on whatever a request managed to
 * open.
 */
package ir.tapsell.sdk.network.http;

import java.io.Closeable;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs each request as a task on its executor and hands back the task's Future.
 */
public class HttpEngine {

    private static final HttpEngine instance = new HttpEngine();

    /**
     * A cached pool makes threads on demand and reuses idle ones, so concurrent requests do not
     * queue behind each other.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private HttpEngine() {
    }

    public static HttpEngine getInstance() {
        return instance;
    }

    public Future<HttpResponse> get(String url, Map<String, String> params,
                                    Map<String, String> headers, ResponseCallback callback) {
        return executor.submit(new GetRequestTask(this, url, params, headers, callback));
    }

    public Future<HttpResponse> postForm(String url, Map<String, String> params,
                                         Map<String, String> headers, ResponseCallback callback) {
        return executor.submit(new PostFormTask(this, url, params, headers, callback));
    }

    public Future<HttpResponse> postJson(String url, Object body,
                                         Map<String, String> headers, ResponseCallback callback) {
        return executor.submit(new PostJsonTask(this, url, body, headers, callback));
    }

    void closeStream(Closeable stream) {
        if (stream == null) {
            return;
        }
        try {
            // An IOException from close is swallowed, so releasing a stream cannot throw out of
            // the helper.
            stream.close();
        } catch (IOException ignored) {
        }
    }

    void disconnect(HttpURLConnection conn) {
        if (conn != null) {
            conn.disconnect();
        }
    }
}
