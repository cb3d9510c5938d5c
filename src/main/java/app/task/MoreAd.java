package app.task;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galrotix.sdk.adboost.model.SelfAdData;
import com.galrotix.sdk.adboost.receiver.MoreAdReceiver;

import java.util.List;

/**
 * The "more games" screen: the self inventory's ads of type "more" as a list; a tap opens the
 * promoted app. The screen broadcasts "<package>.more.<event>:<tag>", which its MoreAdReceiver
 * turns into AdListener2 calls.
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

    protected void register(AdListener2 listener) {
        receiver = new MoreAdReceiver(context, tag, this, listener);
        receiver.register();
    }

    protected void unregister() {
        receiver.unregister();
    }

    public void show(final AdListener2 listener) {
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
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        for (final SelfAdData data : ads) {
            TextView row = new TextView(context);
            row.setText(data.title + "\n" + data.sdesc);
            row.setPadding(20, 20, 20, 20);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClickHandler.handle(context, data, kind());
                    send("clicked");
                }
            });
            list.addView(row);
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        dialog.setContentView(scroll);
        SelfAdScreen.show(dialog, this, context, kind(), tag);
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
