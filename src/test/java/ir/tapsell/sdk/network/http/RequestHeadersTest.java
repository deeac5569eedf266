/*
 * Checks RequestHeaders.buildHeaders on a Robolectric device whose network, storage, traffic
 * counter, telephony id and session preferences are set by hand. Each test starts from a connected
 * Wi-Fi network with equal cache and bandwidth, then varies one input: the stored session values,
 * the cache-to-bandwidth ratio, the active network, or the manufacturer and model.
 */
package ir.tapsell.sdk.network.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RequestHeadersTest {

    private Application context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        setNetwork(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        setCacheAndBandwidth(100, 100);
    }

    // the cache room is a number of StatFs blocks; the bandwidth is in the same blocks
    private void setCacheAndBandwidth(int cacheBlocks, int bandwidthBlocks) {
        // Free and available blocks both equal cacheBlocks, so getAvailableBytes returns
        // cacheBlocks * BLOCK_SIZE; the total of 100000 blocks only has to exceed them.
        ShadowStatFs.registerStats(context.getCacheDir(), 100000, cacheBlocks, cacheBlocks);
        // Scaling by the same block size makes the cache-to-bandwidth ratio equal cacheBlocks /
        // bandwidthBlocks.
        ShadowTrafficStats.setTotalRxBytes(bandwidthBlocks * ShadowStatFs.BLOCK_SIZE);
    }

    private void setNetwork(int type, NetworkInfo.State state) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The detailed state is always CONNECTED and availability always true, so only the type
        // and the coarse state differ between calls.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, state));
    }

    private void storeSession(String key, String value) {
        // Uses the file name and keys that SessionInfo reads. commit is synchronous, so the value
        // is stored before buildHeaders runs.
        context.getSharedPreferences("tapsell_session", Context.MODE_PRIVATE)
                .edit().putString(key, value).commit();
    }

    @Test
    public void buildHeadersFromDeviceSessionAndNetwork() {
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId("4242");
        storeSession("developer_key", "dev-key");
        storeSession("authorization_token", "tok");
        storeSession("user_id", "u1");
        storeSession("customer_user_id", "c1");
        setCacheAndBandwidth(200, 1000);

        Map<String, String> headers = RequestHeaders.buildHeaders(context);

        assertEquals("3.0.19", headers.get("sdk-version"));
        assertEquals("video-sdk", headers.get("sdk-type"));
        assertEquals("android", headers.get("device-os"));
        // Matches the API level the Robolectric runtime emulates here.
        assertEquals("35", headers.get("device-os-version"));
        assertEquals(RequestHeaders.getDeviceModel(), headers.get("device-model"));
        assertEquals("com.AlnoVik.HighwayRacer", headers.get("app-package-name"));
        // Only the ends of device-imei are pinned: the device id joined to the package name at the
        // front, and "direct" at the back.
        assertTrue(headers.get("device-imei").startsWith("4242com.AlnoVik.HighwayRacer"));
        assertTrue(headers.get("device-imei").endsWith("direct"));
        assertEquals("YOUR_SECRET_TOKEN", headers.get("secret-token"));
        assertEquals("dev-key", headers.get("developer-key"));
        assertEquals("wifi", headers.get("t-network-type"));
        // The bandwidth header is the raw received-byte count, here 1000 blocks' worth.
        assertEquals(String.valueOf(1000 * ShadowStatFs.BLOCK_SIZE),
                headers.get("t-network-bandwidth"));
        // 200 cache blocks over 1000 bandwidth blocks is 20 percent, reported as "20".
        assertEquals("20", headers.get("t-network-cache-capacity"));
        assertEquals("android", headers.get("dev-platform"));
        assertEquals("bearer tok", headers.get("authorization"));
        assertEquals("u1", headers.get("t-user-id"));
        assertEquals("c1", headers.get("customer-user-id"));
    }

    @Test
    public void cacheCapacityIsClampedBetween10And100() {
        // 5000/1000 is 500 percent, capped at 100, and 50/1000 is 5 percent, raised to 10. With
        // zero bandwidth the header is "100" and no division error surfaces.
        setCacheAndBandwidth(5000, 1000);
        assertEquals("100", RequestHeaders.buildHeaders(context).get("t-network-cache-capacity"));
        setCacheAndBandwidth(50, 1000);
        assertEquals("10", RequestHeaders.buildHeaders(context).get("t-network-cache-capacity"));
        setCacheAndBandwidth(50, 0);
        assertEquals("100", RequestHeaders.buildHeaders(context).get("t-network-cache-capacity"));
    }

    @Test
    public void optionalSessionHeadersAreLeftOutWhenNotStored() {
        Map<String, String> headers = RequestHeaders.buildHeaders(context);
        // The three optional headers are absent when unset, yet developer-key stays present with a
        // null value.
        assertFalse(headers.containsKey("authorization"));
        assertFalse(headers.containsKey("t-user-id"));
        assertFalse(headers.containsKey("customer-user-id"));
        assertTrue(headers.containsKey("developer-key"));
        assertEquals(null, headers.get("developer-key"));
    }

    @Test
    public void networkTypeIsWifiDataOrNone() {
        // TYPE_MOBILE_HIPRI counts as data. Ethernet is neither Wi-Fi nor mobile and gives none,
        // and so do a disconnected Wi-Fi network and no active network at all.
        setNetwork(ConnectivityManager.TYPE_MOBILE_HIPRI, NetworkInfo.State.CONNECTED);
        assertEquals("data", RequestHeaders.buildHeaders(context).get("t-network-type"));
        setNetwork(ConnectivityManager.TYPE_ETHERNET, NetworkInfo.State.CONNECTED);
        assertEquals("none", RequestHeaders.buildHeaders(context).get("t-network-type"));
        setNetwork(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
        assertEquals("none", RequestHeaders.buildHeaders(context).get("t-network-type"));
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("none", RequestHeaders.buildHeaders(context).get("t-network-type"));
    }

    @Test
    public void deviceModelNamesTheManufacturerOnce() {
        // The manufacturer is capitalized and put in front once; a model that already starts with
        // it is not doubled.
        ShadowBuild.setManufacturer("abc");
        ShadowBuild.setModel("Z1");
        assertEquals("Abc Z1", RequestHeaders.getDeviceModel());
        ShadowBuild.setModel("abc Z1");
        assertEquals("Abc Z1", RequestHeaders.getDeviceModel());
    }
}
