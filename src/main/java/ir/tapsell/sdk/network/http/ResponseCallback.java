package ir.tapsell.sdk.network.http;

public interface ResponseCallback {

    void onResponse(int code, String body);

    /**
     * The code is null when none was read.
     */
    void onError(Integer code, Throwable error);
}
