// Stand-in for com.google.android.gms.ads.formats.NativeAppInstallAd (Google Mobile Ads): a placeholder native ad.
package com.google.android.gms.ads.formats;

import adnetwork.PlaceholderAd;

public class NativeAppInstallAd extends PlaceholderAd {
    /**
     * Built directly from an ad unit id here, while in Google Mobile Ads this class is abstract
     * and its ads come from an AdLoader.
     */
    public NativeAppInstallAd(String adUnitId) {
        super("admob", "native", adUnitId);
    }
}
