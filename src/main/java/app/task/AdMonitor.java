/*
 * Handles connectivity broadcasts: it works out whether a network is connected, stores that in
 * AdConstants, and, only when the device goes from offline to online, asks AdSlotManager to load
 * every ad type.
 */
package app.task;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Keeps AdConstants.networkAvailable up to date from connectivity broadcasts; loads the ads that
 * are missing once the network is back.
 */
public class AdMonitor {
    @SuppressWarnings("deprecation")
    public static void handle(Context context, Intent intent) {
        if (intent == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        boolean available = info != null && info.isConnected();
        // Computed before the flag is overwritten; computing it afterwards would never see the
        // offline-to-online change.
        boolean regained = available && !AdConstants.networkAvailable;
        AdConstants.networkAvailable = available;
        AdLog.debug("network available: " + available);
        if (regained) {
            // requestAd returns early while networkAvailable is false, so the flag has to be set
            // above before these requests are made.
            for (String type : new String[]{"banner", "interstitial", "native", "video"}) {
                AdSlotManager.requestAd(type);
            }
        }
    }
}
