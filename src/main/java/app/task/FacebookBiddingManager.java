/*
 * Wraps an InterstitialSlot as a PricedAd: setSlot fixes the bid from the slot's ad ids, load
 * starts loading only a slot that is not yet ready, and isLoaded reports readiness; the name is
 * always "fbidding" and the layer null.
 */
package app.task;

/**
 * Facebook bidding for interstitials: the "fbidding" slot, loaded only on demand. Its bid is the
 * best configured price of that slot's ad ids; nothing happens while it is 0.
 */
public class FacebookBiddingManager implements PricedAd {
    private static FacebookBiddingManager instance = new FacebookBiddingManager();
    private InterstitialSlot slot;
    private float bidPrice;

    public static FacebookBiddingManager getInstance() {
        return instance;
    }

    void setSlot(InterstitialSlot slot) {
        this.slot = slot;
        // Reset first so a new slot never keeps the previous slot's price; starting from 0 also
        // keeps negative prices out. Example: prices 0.8 and 1.5 give 1.5.
        bidPrice = 0;
        if (slot != null && slot.adData.adIds != null) {
            for (AdPriceItem item : slot.adData.adIds) {
                bidPrice = Math.max(bidPrice, item.price);
            }
        }
    }

    public float getBidPrice() {
        return bidPrice;
    }

    public boolean isLoaded() {
        return slot != null && slot.isReady();
    }

    public void load() {
        if (slot != null && !slot.isReady()) {
            slot.load();
        }
    }

    public String getAdName() {
        return getName();
    }

    @Override
    public String getName() {
        return "fbidding";
    }

    @Override
    public String getLayer() {
        return null;
    }

    @Override
    public Float getPrice() {
        return bidPrice;
    }
}
