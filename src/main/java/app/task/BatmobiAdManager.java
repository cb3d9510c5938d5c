/*
 * Eager singleton holding one Batmobi native ad: load creates and starts a new Ad for the
 * placement, replacing any earlier one, and isReady is false until that ad reports it has loaded.
 */
package app.task;

import com.mnt.Ad;

/**
 * Batmobi's native ad for getCustomAdData.
 */
public class BatmobiAdManager {
    private static BatmobiAdManager instance = new BatmobiAdManager();
    private Ad nativeAd;

    public static BatmobiAdManager getInstance() {
        return instance;
    }

    public void load(String placementId) {
        nativeAd = new Ad(placementId);
        nativeAd.load();
    }

    public boolean isReady() {
        return nativeAd != null && nativeAd.isLoaded();
    }

    public Ad getNativeAd() {
        return nativeAd;
    }
}
