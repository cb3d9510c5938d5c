/*
 * Wraps a network's AdData as an AdSlot of type "banner"; everything else comes from AdSlot.
 */
package app.task;

import com.galrotix.sdk.ads.model.AdData;

/**
 * A network's banner; also the banner adapter BannerLoadTask reads (isReady, getView, getName).
 */
public class BannerSlot extends AdSlot {
    public BannerSlot(AdData adData) {
        super("banner", adData);
    }
}
