/*
 * Changes only the hooks that MoreAd calls, so the same show sequence registers an
 * OfferAdReceiver, fetches "offer" ads and starts OfferPage.
 */
package app.task;

import android.content.Context;

import com.galrotix.sdk.adboost.receiver.OfferAdReceiver;

/**
 * The offers screen: like MoreAd, the Offers page over the self inventory's ads of type "offer",
 * with ".offer.*" broadcasts and an OfferAdReceiver.
 */
public class OfferAd extends MoreAd {
    /**
     * MoreAd's own receiver field is private, so register and unregister are both overridden to
     * use this one.
     */
    private OfferAdReceiver receiver;

    public OfferAd(Context context, String tag) {
        super(context, tag);
    }

    @Override
    protected String kind() {
        return "offer";
    }

    @Override
    protected Class<? extends MorePage> page() {
        return OfferPage.class;
    }

    @Override
    protected void register(SelfAdListener listener) {
        receiver = new OfferAdReceiver(context, tag, this, listener);
        receiver.register();
    }

    @Override
    protected void unregister() {
        receiver.unregister();
    }
}
