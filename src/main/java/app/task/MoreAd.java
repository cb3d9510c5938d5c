/*
 * Holds the overridable hooks kind, page, register and unregister, which OfferAd replaces, so show
 * runs the same sequence for both screens. That sequence registers a receiver around the listener
 * and fetches that kind's inventory. It then either broadcasts an error or starts the page and
 * logs the impressions.
 */
package app.task;

import android.content.Context;
import android.content.Intent;

import com.galrotix.sdk.adboost.model.SelfAdData;
import com.galrotix.sdk.adboost.receiver.MoreAdReceiver;

import java.util.List;

/**
 * The "more games" screen: opens the More page over the self inventory's ads of type "more"; a
 * tap there opens the promoted app. The page broadcasts "<package>.more.<event>:<tag>", which its
 * MoreAdReceiver turns into SelfAdListener calls.
 */
public class MoreAd implements AdInterface {
    protected final Context context;
    protected final String tag;
    private MoreAdReceiver receiver;
    private List<SelfAdData> ads;

    /** context: the activity to show over. */
    public MoreAd(Context context, String tag) {
        this.context = context;
        this.tag = tag;
    }

    protected String kind() {
        return "more";
    }

    /**
     * OfferAd overrides this and keeps its own receiver, so the field here stays null for offers.
     */
    protected void register(SelfAdListener listener) {
        receiver = new MoreAdReceiver(context, tag, this, listener);
        receiver.register();
    }

    protected void unregister() {
        receiver.unregister();
    }

    public void show(final SelfAdListener listener) {
        // Registered first so that the error broadcast below reaches the listener.
        register(new SelfAdScreen.Forwarder(listener, new Runnable() {
            @Override
            public void run() {
                unregister();
            }
        }));
        ads = AdManager.getAdList(kind());
        if (ads.isEmpty()) {
            send("error");
            return;
        }
        // The page reads its tag from this extra and fetches the ad list again itself.
        context.startActivity(new Intent(context, page()).putExtra("tag", tag));
        // Logged right after the start request, not when the page appears. It relies on ads, so it
        // works only after show has run.
        trackImpression();
    }

    protected Class<? extends MorePage> page() {
        return MorePage.class;
    }

    private void send(String event) {
        SelfAdScreen.send(context, kind(), event, tag);
    }

    @Override
    public void trackImpression() {
        for (SelfAdData data : ads) {
            AdLog.logAd(AdConstants.SDK_TAG, kind(), null, "show==>" + data.pkgname);
        }
    }
}
