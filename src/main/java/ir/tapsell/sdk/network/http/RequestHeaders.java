/*
 * Builds the map of identity, device and network headers that the SDK's requests carry. It gathers
 * the values from the session singleton, telephony and connectivity services, the bandwidth
 * monitor and the cache-capacity source. Device model, network type, cache percentage and a
 * key-derived nonce are computed by private helpers that buildHeaders calls once each. Header
 * names are public static fields, so callers and readers of the map use the same keys.
 */
package ir.tapsell.sdk.network.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Pair;

import ir.tapsell.sdk.SessionInfo;
import ir.tapsell.sdk.bandwidth.BandwidthMonitor;
import ir.tapsell.sdk.bandwidth.ConnectionCapacity;
import ir.tapsell.sdk.platform.PlatformInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class RequestHeaders {

    /**
     * The names are public and not final, so any code can change them before buildHeaders runs.
     * The map then uses the changed name.
     */
    public static String sdkVersionKey = "sdk-version";
    public static String sdkTypeKey = "sdk-type";
    public static String devPlatformKey = "dev-platform";
    public static String developerKeyHeader = "developer-key";
    public static String deviceModelKey = "device-model";
    public static String deviceImeiKey = "device-imei";
    public static String deviceOsKey = "device-os";
    public static String deviceOsVersionKey = "device-os-version";
    public static String appPackageNameKey = "app-package-name";
    public static String deviceClientDateKey = "device-client-date";
    public static String authorizationKey = "authorization";
    public static String secretTokenKey = "secret-token";
    public static String customerUserIdKey = "customer-user-id";
    public static String networkTypeKey = "t-network-type";
    public static String networkBandwidthKey = "t-network-bandwidth";
    public static String networkCacheCapacityKey = "t-network-cache-capacity";
    public static String userIdKey = "t-user-id";


    public static String osNameAndroid = "android";


    // percentage of the bandwidth covered by the cache, clamped to 10..100
    private static long computeCachePercent(Context context, long totalBandwidth) {
        // If getCacheCapacity returns null, this 100 is returned directly and the clamp below is
        // skipped.
        long percent = 100;
        Pair<Integer, Long> cacheCapacity = ConnectionCapacity.getCacheCapacity(context);
        if (cacheCapacity != null) {
            if (cacheCapacity.first == 0) {
                percent = 100;
            } else if (cacheCapacity.first == 2) {
                // In mode 2 the second value is used as the percent directly. 35 stays 35, and 4
                // becomes 10 after the clamp.
                percent = cacheCapacity.second;
            } else if (cacheCapacity.first == 1) {
                // The smaller of the two, as a percent of total: total 5000 with second 1000 gives
                // 20, and second 8000 is capped to 5000, giving 100. A total of 0 is fully
                // covered, giving 100.
                long coveredBandwidth = totalBandwidth;
                if (cacheCapacity.second < coveredBandwidth) {
                    coveredBandwidth = cacheCapacity.second;
                }
                percent = totalBandwidth == 0 ? 100
                        : ((coveredBandwidth * 100) / totalBandwidth);
            } else {
                // Any unknown mode yields -1, which the clamp raises to 10.
                percent = -1;
            }
            if (percent < 10) {
                percent = 10;
            } else if (percent > 100) {
                percent = 100;
            }
        }
        return percent;
    }

    /**
     * Builds a display name from manufacturer and model. Manufacturer "acme" with model "X1" gives
     * "Acme X1".
     */
    public static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix test is case-sensitive. Manufacturer "acme" with model "Acme X1" does not
        // match and gives "Acme Acme X1".
        if (model.startsWith(manufacturer)) {
            return capitalizeFirst(model);
        } else {
            return capitalizeFirst(manufacturer) + " " + model;

        }
    }


    /**
     * Upper-cases only the first character. Null or empty input gives "".
     */
    private static String capitalizeFirst(String str) {
        if (str == null || str.length() == 0) {
            return "";
        }
        char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }
    }

    /**
     * Returns a new HashMap on every call. The client-date header holds the current time in
     * milliseconds, so two calls never share a timestamp reliably.
     */
    public static Map<String, String> buildHeaders(Context context) {
        // If getDeviceId() returns null, the string concatenation below embeds the text "null".
        final String imei = ((TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();


        final String developerKey = SessionInfo.getInstance().getDeveloperKey(context);

        final String packageName = context.getPackageName();

        Map<String, String> headers = new HashMap<>();

        headers.put(sdkVersionKey, "3.0.19");
        headers.put(developerKeyHeader, developerKey);
        headers.put(deviceModelKey, getDeviceModel());
        // The nonce depends only on the developer key. The header is therefore the same on every
        // call for a given device, app and key.
        headers.put(deviceImeiKey, imei + packageName + hashedNonce(developerKey) + "direct");
        headers.put(deviceOsKey, osNameAndroid);
        headers.put(deviceOsVersionKey, String.valueOf(Build.VERSION.SDK_INT));
        headers.put(appPackageNameKey, packageName);
        headers.put(deviceClientDateKey, String.valueOf(System.currentTimeMillis()));
        // getStaticClientId ignores the context and always returns the same constant.
        headers.put(secretTokenKey, RequestHeaders.getStaticClientId(context));

        final String authorizationToken = SessionInfo.getInstance().getAuthorizationToken(context);

        headers.put(sdkTypeKey, "video-sdk");
        headers.put(networkTypeKey, getNetworkType(context));

        long totalBandwidth = BandwidthMonitor.getInstance().getTotalBandwidth();

        // The same bandwidth reading is sent here and used for the cache percentage, so both
        // headers describe one measurement.
        headers.put(networkBandwidthKey, String.valueOf(totalBandwidth));
        headers.put(networkCacheCapacityKey, String.valueOf(computeCachePercent(context, totalBandwidth)));
        headers.put(devPlatformKey, PlatformInfo.getDevPlatform());

        // Authorization, user id and customer user id are added only when non-null, so the header
        // may be missing entirely.
        if (authorizationToken != null) {
            headers.put(authorizationKey, "bearer " + authorizationToken);
        }

        String userId = SessionInfo.getInstance().getUserId(context);
        if (userId != null) {
            headers.put(userIdKey, userId);
        }

        String customerUserId = SessionInfo.getInstance().getCustomerUserId(context);
        if (customerUserId != null) {
            headers.put(customerUserIdKey, customerUserId);
        }

        return headers;
    }

    // random number seeded with the sum of the key's characters
    private static int hashedNonce(String key) {
        int hash = 0;
        if (key != null) {
            for (int i = 0; i < key.length(); i++) {
                hash += key.charAt(i);
            }
        }
        return new Random(hash).nextInt();
    }

    /**
     * Returns "none" when there is no active network, when it is not connected or connecting, or
     * for types other than Wi-Fi and the mobile variants.
     */
    private static String getNetworkType(Context context) {

        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = cm.getActiveNetworkInfo();

        String netType = "none";
        if (info != null) {
            boolean isConnected = info.isConnectedOrConnecting();
            if (isConnected) {
                int type = info.getType();
                switch (type) {

                    case ConnectivityManager.TYPE_WIFI:
                        netType = "wifi";
                        break;
                    case ConnectivityManager.TYPE_MOBILE:
                    case ConnectivityManager.TYPE_MOBILE_MMS:
                    case ConnectivityManager.TYPE_MOBILE_SUPL:
                    case ConnectivityManager.TYPE_MOBILE_DUN:
                    case ConnectivityManager.TYPE_MOBILE_HIPRI:
                        netType = "data";
                        break;
                    default:
                        netType = "none";
                }
            }
        }
        return netType;
    }


    /**
     * The context parameter is unused.
     */
    private static String getStaticClientId(Context context) {
        return "YOUR_SECRET_TOKEN";
    }
}
