package ir.tapsell.sdk.bandwidth;

import android.content.Context;
import android.os.StatFs;
import android.util.Pair;

public class ConnectionCapacity {

    // kind 1: the second value is a size in bytes, to be related to the total bandwidth
    private static final int KIND_BYTES = 1;

    /**
     * The room for the app's cache: the bytes available on the file system of its cache folder.
     */
    public static Pair<Integer, Long> getCacheCapacity(Context context) {
        StatFs statFs = new StatFs(context.getCacheDir().getPath());
        return new Pair<>(KIND_BYTES, statFs.getAvailableBytes());
    }
}
