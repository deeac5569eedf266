/*
 * Sends one HTTP POST whose body is an object serialized to JSON with the project's custom Gson,
 * and turns the reply into an HttpResponse. call() only runs performPostJson(). The body is
 * written in its own guarded step, then the status code is read with one retry. That code picks
 * the normal or the error stream, and its lines are joined into a string. Cleanup goes through the
 * shared HttpEngine and the optional callback hears the result. Serialization, URL parsing and
 * opening the connection run before any try block, so their exceptions leave the method.
 */
package ir.tapsell.sdk.network.http;

import android.webkit.URLUtil;

import ir.tapsell.sdk.logging.ErrorReporter;
import ir.tapsell.sdk.utils.GsonHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

class PostJsonTask implements Callable<HttpResponse> {

    private final HttpEngine engine;
    private final String url;
    private final Object body;
    private final Map<String, String> headers;
    private final ResponseCallback callback;

    PostJsonTask(HttpEngine engine, String url,
                 Object body,
                 Map<String, String> headers,
                 ResponseCallback callback) {
        this.engine = engine;
        this.url = url;
        this.body = body;
        this.headers = headers;
        this.callback = callback;
    }

    @Override
    public HttpResponse call() throws IOException {
        return performPostJson();
    }

    public HttpResponse performPostJson() throws IOException {
        Integer responseCode = null;
        InputStream inputStream = null;
        InputStreamReader isr = null;
        BufferedReader reader = null;
        // Serialization runs before any connection is opened. If it throws, the exception leaves
        // the method without reaching the callback.
        String jsonBodyString = GsonHelper.getCustomGson().toJson(body);
        HttpURLConnection conn = null;
        final URL postUrl = new URL(url);
        // This property affects every later HttpURLConnection in the process.
        System.setProperty("http.keepAlive", "false");
        if (URLUtil.isHttpsUrl(url)) {
            conn = (HttpsURLConnection) postUrl.openConnection();
        } else {
            conn = (HttpURLConnection) postUrl.openConnection();
        }
        conn.setRequestProperty("connection", "close");
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        conn.setRequestProperty("User-Agent", "Android-Agent");
        conn.setRequestProperty("Accept", "application/json");
        // Caller headers are applied last, so they can replace the JSON Content-Type or Accept set
        // above.
        if (headers != null) {
            for (String key : headers.keySet()) {
                conn.setRequestProperty(key, headers.get(key));
            }
        }
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(1200000);
        OutputStream os = null;

        // Write failures are reported and swallowed here, and reading the response still follows.
        // No fixed length is set, so the body size is not declared up front.
        try {
            os = conn.getOutputStream();
            os.write(jsonBodyString.getBytes());
            os.flush();
        } catch (Throwable t) {
            ErrorReporter.report(t);
        } finally {
            engine.closeStream(os);
        }
        try {
            // one retry when the first attempt to read the response code fails
            try {
                responseCode = conn.getResponseCode();
            } catch (Throwable e) {
                // If this retry also throws, the outer catch runs with responseCode still null.
                responseCode = conn.getResponseCode();
            }
            // Codes of 400 and above use the error stream. If that is null, the reader constructor
            // throws into the catch.
            if (responseCode >= 400)
                inputStream = conn.getErrorStream();
            else
                inputStream = conn.getInputStream();
            isr = new InputStreamReader(inputStream);
            reader = new BufferedReader(isr);

            StringBuilder stringBuilder = new StringBuilder();
            // Each line gets its '\n' back after readLine() strips the ending, and an empty body
            // gives "".
            for (String line = reader.readLine(); line != null;
                 line = reader.readLine()) {
                stringBuilder.append(line);
                stringBuilder.append('\n');
            }
            engine.closeStream(inputStream);
            engine.closeStream(isr);
            engine.closeStream(reader);
            engine.disconnect(conn);
            // If onResponse throws, the catch block sees nulls instead of resources already closed
            // here.
            conn = null;
            inputStream = null;
            isr = null;
            reader = null;
            String result = stringBuilder.toString();
            if (callback != null)
                callback.onResponse(responseCode, result);
            return HttpResponse.of(responseCode, result);
        } catch (Throwable e) {
            engine.closeStream(inputStream);
            engine.closeStream(isr);
            engine.closeStream(reader);
            engine.disconnect(conn);
            if (callback != null)
                callback.onError(responseCode, e);
            return HttpResponse.ofError(e);
        }
    }
}
