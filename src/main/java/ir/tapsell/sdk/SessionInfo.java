/*
 * Reads the stored session values (developer key, authorization token, user id and customer user
 * id) from one private preferences file through a single eagerly created instance. Every getter
 * goes through read with the Context it is given, so a fresh lookup happens on each call.
 */
package ir.tapsell.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The session's values, each read from the app's shared preferences file "tapsell_session";
 * null when none is stored.
 */
public class SessionInfo {

    private static final String PREFERENCES_NAME = "tapsell_session";
    private static final String DEVELOPER_KEY = "developer_key";
    private static final String AUTHORIZATION_TOKEN = "authorization_token";
    private static final String USER_ID = "user_id";
    private static final String CUSTOMER_USER_ID = "customer_user_id";

    private static final SessionInfo instance = new SessionInfo();

    private SessionInfo() {
    }

    public static SessionInfo getInstance() {
        return instance;
    }

    public String getDeveloperKey(Context context) {
        return read(context, DEVELOPER_KEY);
    }

    public String getAuthorizationToken(Context context) {
        return read(context, AUTHORIZATION_TOKEN);
    }

    public String getUserId(Context context) {
        return read(context, USER_ID);
    }

    public String getCustomerUserId(Context context) {
        return read(context, CUSTOMER_USER_ID);
    }

    /**
     * Nothing is cached here, so a value committed to the same file is returned by the next call.
     */
    private String read(Context context, String key) {
        SharedPreferences preferences =
                context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // The null default is what makes a missing key come back as null; getString throws
        // ClassCastException if the key holds a non-string value.
        return preferences.getString(key, null);
    }
}
