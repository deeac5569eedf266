package ir.tapsell.sdk.network.http;

/**
 * The result of one request: a code and body, or the error that ended it.
 */
public class HttpResponse {

    private final Integer code;
    private final String body;
    private final Throwable error;

    private HttpResponse(Integer code, String body, Throwable error) {
        this.code = code;
        this.body = body;
        this.error = error;
    }

    public static HttpResponse of(int code, String body) {
        return new HttpResponse(code, body, null);
    }

    public static HttpResponse ofError(Throwable error) {
        return new HttpResponse(null, null, error);
    }

    public Integer getCode() {
        return code;
    }

    public String getBody() {
        return body;
    }

    public Throwable getError() {
        return error;
    }
}
