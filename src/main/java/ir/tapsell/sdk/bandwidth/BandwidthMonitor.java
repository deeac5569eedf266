package ir.tapsell.sdk.bandwidth;

import android.net.TrafficStats;

public class BandwidthMonitor {

    private static final BandwidthMonitor instance = new BandwidthMonitor();

    private BandwidthMonitor() {
    }

    public static BandwidthMonitor getInstance() {
        return instance;
    }

    /**
     * Bytes received over all networks since boot, or -1 where the device does not count them.
     */
    public long getTotalBandwidth() {
        return TrafficStats.getTotalRxBytes();
    }
}
