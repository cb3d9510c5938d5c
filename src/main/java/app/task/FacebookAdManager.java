/*
 * Eager singleton holding one Facebook NativeAd; load replaces any earlier ad and also publishes
 * the new one to the shared static AdSlotManager.nativeAd, so both refer to the same instance.
 */
package app.task;

import com.facebook.ads.NativeAd;

/**
 * Facebook's native ad for getCustomAdData.
 */
public class FacebookAdManager {
    private static FacebookAdManager instance = new FacebookAdManager();
    private NativeAd nativeAd;

    public static FacebookAdManager getInstance() {
        return instance;
    }

    public void load(String placementId) {
        nativeAd = new NativeAd(placementId);
        nativeAd.load();
        AdSlotManager.nativeAd = nativeAd;
    }

    public boolean isReady() {
        return nativeAd != null && nativeAd.isLoaded();
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }
}
