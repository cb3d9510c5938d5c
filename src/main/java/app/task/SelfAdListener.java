/*
 * Base class for callbacks about the SDK's own ads. Every method has an empty body, so a subclass
 * overrides only the events it needs and the rest are dropped. onAdClicked belongs to the ad view
 * and onClicked to the ad screens.
 */
package app.task;

import android.view.View;

import com.galrotix.sdk.adboost.AdError;

/**
 * Events of the SDK's own ads. SelfAdView reports onAdLoaded/onAdError/onAdClicked; the more,
 * offer and interstitial screens report the others through their receivers.
 */
public abstract class SelfAdListener {
    public void onAdLoaded(AdInterface ad, View adView) {
    }

    public void onAdError(AdInterface ad, AdError error) {
    }

    public void onAdClicked(AdInterface ad) {
    }

    public void onDisplayed(AdInterface ad) {
    }

    public void onDismissed(AdInterface ad) {
    }

    public void onClicked(AdInterface ad) {
    }

    public void onError(AdInterface ad, AdError error) {
    }
}
