// Stand-in for com.mnt.Ad (the Batmobi SDK's native ad): a placeholder native ad.
package com.mnt;

import adnetwork.PlaceholderAd;

public class Ad extends PlaceholderAd {
    public Ad(String placementId) {
        super("batmobi", "native", placementId);
    }
}
