/*
 * Sends one HTTP POST whose body is the params map encoded as an application/x-www-form-urlencoded
 * string, and turns the reply into an HttpResponse. call() only runs performPost(). The body is
 * written first and then the status code is read, with one retry. That code picks the normal or
 * the error stream, and its lines are joined into a string. Streams are closed and the connection
 * is dropped through the shared HttpEngine, and the optional callback hears the result. Failures
 * after setup come back as HttpResponse.ofError instead of being thrown.
 */
package ir.tapsell.sdk.network.http;

import android.webkit.URLUtil;

import ir.tapsell.sdk.logging.ErrorReporter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

class PostFormTask implements Callable<HttpResponse> {

    private final HttpEngine engine;
    private final String url;
    private final Map<String, String> params;
    private final Map<String, String> headers;
    private final ResponseCallback callback;


    PostFormTask(HttpEngine engine, String url, Map<String, String> params,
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
        return performPost();
    }

    public HttpResponse performPost() throws IOException {
        Integer responseCode = null;
        InputStream inputStream = null;
        InputStreamReader isr = null;
        BufferedReader reader = null;
        PrintWriter writer = null;
        OutputStream os = null;
        HttpURLConnection conn = null;
        // With null params the body stays empty, so a zero-length POST is sent.
        String urlParam = "";
        if (params != null) {
            for (Iterator<Map.Entry<String, String>> it =
                 params.entrySet().iterator(); it.hasNext(); ) {
                final Map.Entry<String, String> pair = it.next();
                // URLEncoder turns a space into '+'. The map {a="x y", b=null} gives "a=x+y&b=",
                // in the map's iteration order.
                urlParam += URLEncoder.encode(pair.getKey(), "UTF-8") + "=" +
                    (pair.getValue() == null ? "" : URLEncoder.encode(pair.getValue(), "UTF-8"));
                if (it.hasNext()) {
                    urlParam += "&";
                }
            }
        }
        final URL postUrl = new URL(url);


        // This property affects every later HttpURLConnection in the process, not only this one.
        System.setProperty("http.keepAlive", "false");
        if (URLUtil.isHttpsUrl(url)) {
            conn = (HttpsURLConnection) postUrl.openConnection();
        } else {
            conn = (HttpURLConnection) postUrl.openConnection();
        }
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("connection", "close");
        conn.setRequestProperty("User-Agent", "Android-Agent");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Caller headers come after the defaults above, so a caller can replace Content-Type,
        // Accept or User-Agent.
        if (headers != null) {
            for (String key : headers.keySet()) {
                conn.setRequestProperty(key, headers.get(key));
            }
        }
        // URL-encoded text is all ASCII, so its byte count equals its character count whatever the
        // default charset. The writer must then send exactly this many bytes. The mode has to be
        // set before the connection opens, which happens at getOutputStream() below.
        conn.setFixedLengthStreamingMode(urlParam.getBytes().length);
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(1200000);
        try {
            // A failure while writing the body is reported and swallowed. The code still goes on
            // to read a response, and any error from that lands in the outer catch.
            try {
                os = conn.getOutputStream();
                writer = new PrintWriter(os);

                writer.write(urlParam);
                writer.flush();
            } catch (Throwable t) {
                ErrorReporter.report(t);
            } finally {
                // os is closed before the PrintWriter that wraps it. The writer is closed again
                // after a successful read.
                engine.closeStream(os);
                engine.closeStream(writer);
            }
            // one retry when the first attempt to read the response code fails
            try {
                responseCode = conn.getResponseCode();
            } catch (Throwable e) {
                // If this second attempt also throws, the outer catch runs with responseCode still
                // null.
                responseCode = conn.getResponseCode();
            }
            // Codes of 400 and above carry their body on the error stream. A null error stream
            // makes the reader constructor throw, and the catch handles it.
            if (responseCode >= 400)
                inputStream = conn.getErrorStream();
            else
                inputStream = conn.getInputStream();
            isr = new InputStreamReader(inputStream);
            reader = new BufferedReader(isr);
            StringBuilder stringBuilder = new StringBuilder();
            // readLine() drops line endings and each line gets '\n' back, so "a\r\nb" becomes
            // "a\nb\n".
            for (String line = reader.readLine(); line != null;
                 line = reader.readLine()) {
                stringBuilder.append(line);
                stringBuilder.append('\n');
            }
            engine.closeStream(inputStream);
            engine.closeStream(isr);
            engine.closeStream(reader);
            engine.closeStream(writer);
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
