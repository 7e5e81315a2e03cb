package com.norravo.p2p;

import android.util.Log;

/**
 * The options for P2P connection
 */
public class PublishOptions {
    /**
     * Zero means no limit has been set; the setter never stores zero, so zero only appears before
     * a successful call.
     */
    private int maxVideoBw = 0;
    private int maxAudioBw = 0;
    private static final String TAG = "Lorvito-P2PPublishOptions";

    /**
     * Get maximum video bandwidth.
     *
     * @return
     * Maximum video bandwidth in kbps.
     */
    public int getMaximumVideoBandwidth() {
        return maxVideoBw;
    }

    /**
     * Set maximum video bandwidth.
     *
     * @param kbps
     * Maximum video bandwidth in kbps.
     */
    public void setMaximumVideoBandwidth(int kbps) {
        // Values outside 30..10000 kbps are logged and ignored, keeping the previous value; e.g.
        // setting 20 after 500 leaves 500.
        if (kbps < 30) {
            Log.w(TAG, "Maximum video bandwidth cannot smaller than 30k.");
            return;
        }

        if (kbps > 10000) {
            Log.w(TAG, "Maximum video bandwidth cannot bigger than 10M.");
            return;
        }

        maxVideoBw = kbps;
    }

    /**
     * Get maximum audio bandwidth.
     *
     * @return
     * Maximum audio bandwidth in kbps.
     */
    public int getMaximumAudioBandwidth() {
        return maxAudioBw;
    }

    /**
     * Set maximum audio bandwidth.
     *
     * @param kbps
     * Maximum audio bandwidth in kbps.
     */    public void setMaximumAudioBandwidth(int kbps) {
        // Values outside 5..600 kbps are logged and ignored, so the stored value stays zero or the
        // last accepted one.
        if (kbps < 5) {
            Log.w(TAG, "Maximum audio bandwidth cannot smaller than 5k.");
            return;
        }

        if (kbps > 600) {
            Log.w(TAG, "Maximum audio bandwidth cannot bigger than 600k.");
            return;
        }

        maxAudioBw = kbps;
    }
}
