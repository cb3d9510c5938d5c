// Stand-in for com.google.android.gms.ads.formats.NativeContentAd (Google Mobile Ads): a placeholder native ad.
package com.google.android.gms.ads.formats;

import adnetwork.PlaceholderAd;

public class NativeContentAd extends PlaceholderAd {
    /**
     * Built from an ad unit id here, while in Google Mobile Ads this class is abstract and comes
     * from an AdLoader.
     */
    public NativeContentAd(String adUnitId) {
        super("admob", "native", adUnitId);
    }
}
