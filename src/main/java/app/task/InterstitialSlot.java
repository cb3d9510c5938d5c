/*
 * Delegates to AdSlot for every network except SELF. SELF's readiness comes from AdManager's
 * inventory rather than from a loaded ad.
 */
package app.task;

import android.app.Activity;

import com.galrotix.sdk.ads.model.AdData;

/**
 * A network's interstitial; the "fine_adboost" one is the SDK's own InterstitialAd over the self
 * inventory.
 */
public class InterstitialSlot extends AdSlot {
    public InterstitialSlot(AdData adData) {
        super("interstitial", adData);
    }

    public boolean isReady(String page) {
        if (SELF.equals(getName())) {
            // The self ad needs no preload. It is ready when the network is up and the inventory
            // has an interstitial for the page.
            return AdConstants.networkAvailable && AdManager.hasAd("interstitial", page);
        }
        return isReady();
    }

    @Override
    public void load() {
        // Nothing to load for the self network, because InterstitialAd fetches its ad when it is
        // shown.
        if (!SELF.equals(getName())) {
            super.load();
        }
    }

    @Override
    public boolean show(Activity activity) {
        if (!SELF.equals(getName())) {
            return super.show(activity);
        }
        if (!isReady(null)) {
            return false;
        }
        InterstitialAd selfAd = new InterstitialAd(activity, "interstitial", false);
        selfAd.setListener(new InterstitialAdListener() {
            @Override
            public void onDisplayed(AdInterface a) {
                AdCallbacks.listener.onAdShow(adData);
            }
        });
        selfAd.show();
        return true;
    }
}
