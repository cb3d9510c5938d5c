// Stand-in for com.facebook.ads.NativeAd (Facebook Audience Network): a placeholder native ad.
package com.facebook.ads;

import adnetwork.PlaceholderAd;

public class NativeAd extends PlaceholderAd {
    public NativeAd(String placementId) {
        super("facebook", "native", placementId);
    }
}
