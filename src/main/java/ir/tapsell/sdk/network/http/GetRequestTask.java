/*
 * Sends one HTTP GET to a base URL with URL-encoded query parameters and optional extra headers,
 * and turns the reply into an HttpResponse. call() only runs performGet(), so an executor can run
 * the task on another thread. The status code picks the normal or the error stream, and that
 * stream's lines are joined into one string. After the connection is open, success and failure
 * both close the streams through the shared HttpEngine, disconnect, notify the optional callback
 * and return a response. Only building the URL and opening the connection can throw the
 * IOException.
 */
package ir.tapsell.sdk.network.http;

import android.webkit.URLUtil;

import ir.tapsell.sdk.logging.ErrorReporter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

class GetRequestTask implements Callable<HttpResponse> {

    private final HttpEngine engine;
    private final String url;
    private final Map<String, String> params;
    private final Map<String, String> headers;
    /**
     * May be null; every use checks it first.
     */
    private final ResponseCallback callback;

    GetRequestTask(HttpEngine engine, String url,
                   Map<String, String> params,
                   Map<String, String> headers,
                   ResponseCallback callback) {
        this.engine = engine;
        this.url = url;
        this.params = params;
        this.headers = headers;
        this.callback = callback;

    }

    @Override
    public HttpResponse call() throws IOException {
        return performGet();
    }

    public HttpResponse performGet() throws IOException {
        Integer responseCode = null;
        InputStream inputStream = null;
        InputStreamReader isr = null;
        BufferedReader reader = null;
        HttpURLConnection conn = null;
        // The "?" is added even when params is null or empty, so the URL can end in a bare "?".
        // Example: base "b" with q="a&b" and n=null gives "b?q=a%26b&n=". Pairs follow the map's
        // iteration order.
        String urlWithParam = url + "?";
        if (params != null) {
            for (Iterator<Map.Entry<String, String>> it =
                 params.entrySet().iterator(); it.hasNext(); ) {
                final Map.Entry<String, String> pair = it.next();
                urlWithParam += URLEncoder.encode(pair.getKey(), "UTF-8") + "=" +
                    (pair.getValue() == null ? "" : URLEncoder.encode(pair.getValue(), "UTF-8"));
                if (it.hasNext()) {
                    urlWithParam += "&";
                }
            }
        }
        final URL getUrl = new URL(urlWithParam);


        // This system property affects every later HttpURLConnection in the process, not only this
        // one.
        System.setProperty("http.keepAlive", "false");
        if (URLUtil.isHttpsUrl(urlWithParam)) {
            conn = (HttpsURLConnection) getUrl.openConnection();
        } else {
            conn = (HttpURLConnection) getUrl.openConnection();
        }
        conn.setRequestProperty("connection", "close");

        // Caller headers are set after the default, so a caller's "connection" value replaces
        // "close".
        if (headers != null) {
            for (String key : headers.keySet()) {
                conn.setRequestProperty(key, headers.get(key));
            }
        }

        conn.setConnectTimeout(30000);
        // Connect timeout is 30 seconds, and the read timeout of 1,200,000 ms is 20 minutes.
        conn.setReadTimeout(1200000);
        conn.setDoOutput(false);
        try {
            // one retry when the first attempt to read the response code fails
            try {
                responseCode = conn.getResponseCode();
            } catch (Throwable e) {
                // If this second call also throws, control goes to the outer catch with
                // responseCode still null.
                responseCode = conn.getResponseCode();
            }
            // getErrorStream() can return null. The reader constructor then throws, and the catch
            // block handles it.
            if (responseCode >= 400)
                inputStream = conn.getErrorStream();
            else
                inputStream = conn.getInputStream();
            isr = new InputStreamReader(inputStream);
            reader = new BufferedReader(isr);

            StringBuilder stringBuilder = new StringBuilder();
            // readLine() drops line endings and each line gets '\n' back. A body "a\r\nb" yields
            // "a\nb\n", and an empty body yields "".
            for (String line = reader.readLine(); line != null;
                    line = reader.readLine()) {
                stringBuilder.append(line);
                stringBuilder.append('\n');
            }

            engine.closeStream(inputStream);
            engine.closeStream(isr);
            engine.closeStream(reader);
            engine.disconnect(conn);
            // If onResponse throws, the catch block gets nulls instead of resources already closed
            // here.
            conn = null;
            inputStream = null;
            isr = null;
            reader = null;

            String result = stringBuilder.toString();
            if (callback != null)
                callback.onResponse(responseCode, result);
            return HttpResponse.of(responseCode, result);
        } catch (Throwable t) {
            engine.closeStream(inputStream);
            engine.closeStream(isr);
            engine.closeStream(reader);
            engine.disconnect(conn);
            ErrorReporter.report(t);
            if (callback != null)
                callback.onError(responseCode, t);
            return HttpResponse.ofError(t);
        }
    }
}
