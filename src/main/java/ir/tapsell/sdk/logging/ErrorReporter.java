/*
 * Logs a throwable at error level, printing "null" for a missing message.
 */
package ir.tapsell.sdk.logging;

import android.util.Log;

public class ErrorReporter {

    private static final String TAG = "ErrorReporter";

    public static void report(Throwable t) {
        Log.e(TAG, String.valueOf(t.getMessage()), t);
    }
}
