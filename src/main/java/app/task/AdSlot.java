/*
 * Wraps one PlaceholderAd, or a SelfAdView for the self network, and listens to its events. load
 * tries the price items in adIds order and keeps the first one that reports loaded; readiness,
 * view handout and show all depend on the ad it kept. Placeholder events update the showing flag
 * and are forwarded to AdCallbacks.
 */
package app.task;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.galrotix.sdk.adboost.AdError;
import com.galrotix.sdk.ads.model.AdData;

import java.util.Collections;
import java.util.List;

import adnetwork.PlaceholderAd;

/**
 * One network's ad of one type, built from an AdStrategy.adDataMap entry. A platform slot loads
 * its ad ids best price first (then the plain id) and keeps the first that fills, with that id's
 * layer and price; the "fine_adboost" slot serves the SDK's own ads. Events go to AdCallbacks.
 */
public class AdSlot implements PricedAd, PlaceholderAd.Listener {
    public static final String SELF = "fine_adboost";

    final String type;
    final AdData adData;
    PlaceholderAd ad;
    private String layer;
    private float price;
    private SelfAdView selfAdView;
    private View selfView;
    private boolean showing;

    AdSlot(String type, AdData adData) {
        this.type = type;
        this.adData = adData;
    }

    @Override
    public String getName() {
        return adData.name;
    }

    @Override
    public String getLayer() {
        return layer;
    }

    @Override
    public Float getPrice() {
        // Autoboxed from the float field, so it is never null; it is 0 when nothing is loaded.
        return price;
    }

    /** Nothing is ready without the network. */
    public boolean isReady() {
        if (!AdConstants.networkAvailable) {
            return false;
        }
        if (SELF.equals(getName())) {
            // A self ad counts as ready only while its view has not yet been taken by getView.
            return selfView != null;
        }
        return ad != null && ad.isLoaded();
    }

    /** True between the ad's show and its dismissal. */
    public boolean isShowing() {
        return showing;
    }

    public void load() {
        if (SELF.equals(getName())) {
            loadSelf();
            return;
        }
        List<AdPriceItem> ids = adData.adIds;
        // Without a price list, the plain adId is tried once on the default layer at price 0.
        if (ids == null) {
            AdPriceItem item = new AdPriceItem();
            item.adId = adData.adId;
            item.layer = "default";
            ids = Collections.singletonList(item);
        }
        for (AdPriceItem item : ids) {
            PlaceholderAd next = new PlaceholderAd(getName(), type, item.adId);
            next.setListener(this);
            // isLoaded is checked straight after load, so an item counts only if it has filled by
            // then; otherwise the next item is tried.
            next.load();
            if (next.isLoaded()) {
                ad = next;
                // The default layer is stored as null, so callers see no layer for the unpriced
                // fallback.
                layer = "default".equals(item.layer) ? null : item.layer;
                price = item.price;
                return;
            }
        }
        // When every item fails, layer and price are cleared so that no pair from an earlier fill
        // is reported, and a single no-fill is sent for the whole slot.
        ad = null;
        layer = null;
        price = 0;
        AdCallbacks.listener.onAdNoFound(adData);
    }

    private void loadSelf() {
        final SelfAdView view = new SelfAdView();
        view.setStyle("native".equals(type) ? AdStyle.NATIVE : AdStyle.BANNER);
        view.setListener(new SelfAdListener() {
            @Override
            public void onAdLoaded(AdInterface a, View adView) {
                // The view and its owner are kept only on a fill; getView later needs selfAdView
                // to record the impression.
                selfAdView = view;
                selfView = adView;
                AdCallbacks.listener.onAdLoaded(adData);
            }

            @Override
            public void onAdError(AdInterface a, AdError error) {
                AdLog.logAd(AdConstants.SDK_TAG, type, null, SELF + " " + error);
                AdCallbacks.listener.onAdNoFound(adData);
            }

            @Override
            public void onAdClicked(AdInterface a) {
                AdLog.logAd(AdConstants.SDK_TAG, type, null, SELF + " clicked");
            }
        });
        view.load(AppContext.mApp);
    }

    /** The loaded ad as a view (banner adapter, native); uses it up. Null when none is loaded. */
    public View getView() {
        if (SELF.equals(getName())) {
            View view = selfView;
            // Cleared before returning, so each self view is handed out once and isReady stays
            // false until the next load.
            selfView = null;
            if (view != null) {
                selfAdView.trackImpression();
            }
            return view;
        }
        return ad == null || !ad.isLoaded() ? null : ad.getView(AppContext.mApp);
    }

    /** Shows the loaded ad full screen (interstitial, video), then loads the next one. */
    public boolean show(Activity activity) {
        if (!isReady()) {
            return false;
        }
        Dialog dialog = ad.show(activity);
        // Reloads straight after showing so the slot refills; the return value only tells whether
        // a dialog was created.
        load();
        return dialog != null;
    }

    @Override
    public void onAdEvent(PlaceholderAd source, String event) {
        AdLog.logAd(AdConstants.SDK_TAG, type, null, getName() + " " + event);
        if (PlaceholderAd.LOADED.equals(event)) {
            AdCallbacks.listener.onAdLoaded(adData);
        } else if (PlaceholderAd.SHOWN.equals(event)) {
            showing = true;
            // BannerLoadTask reports the banner's show itself
            if (!"banner".equals(type)) {
                AdCallbacks.listener.onAdShow(adData);
            }
        } else if (PlaceholderAd.DISMISSED.equals(event)) {
            showing = false;
        } else if (PlaceholderAd.COMPLETED.equals(event)) {
            AdCallbacks.listener.onAdLoadSucceeded(adData);
        }
    }
}
