/*
 * Holds one default-configured Gson, which is thread-safe and shared by all callers.
 */
package ir.tapsell.sdk.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonHelper {

    private static final Gson customGson = new GsonBuilder().create();

    public static Gson getCustomGson() {
        return customGson;
    }
}
