/*
 * A singleton holding the latest install and content native ads for one unit id; each load
 * replaces both objects, so earlier ones are dropped even when they had loaded.
 */
package app.task;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

/**
 * AdMob's native ads (app install and content) for getCustomAdData.
 */
public class AdmobAdManager {
    private static AdmobAdManager instance = new AdmobAdManager();
    private NativeAppInstallAd installAd;
    private NativeContentAd contentAd;

    public static AdmobAdManager getInstance() {
        return instance;
    }

    public void load(String adUnitId) {
        installAd = new NativeAppInstallAd(adUnitId);
        installAd.load();
        contentAd = new NativeContentAd(adUnitId);
        contentAd.load();
    }

    public boolean isReady() {
        // Ready when either kind has filled; callers can use hasInstallAd to choose which getter
        // to read.
        return hasInstallAd() || (contentAd != null && contentAd.isLoaded());
    }

    public boolean hasInstallAd() {
        return installAd != null && installAd.isLoaded();
    }

    public NativeAppInstallAd getInstallAd() {
        return installAd;
    }

    public NativeContentAd getContentAd() {
        return contentAd;
    }
}
