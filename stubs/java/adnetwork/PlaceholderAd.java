// Stand-in for the outside ad networks' SDKs (AdMob, Facebook Audience Network, Batmobi, Vungle and
// the others the ad config names), which can't be had here. A load fills with a placeholder ad for
// the configured ad id (no id, no fill); the ad shows as a plain view or dialog naming the network
// and reports loaded/nofill/shown/clicked/dismissed/completed to its listener.
package adnetwork;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class PlaceholderAd {
    public static final String LOADED = "loaded";
    public static final String NO_FILL = "nofill";
    public static final String SHOWN = "shown";
    public static final String CLICKED = "clicked";
    public static final String DISMISSED = "dismissed";
    public static final String COMPLETED = "completed";

    public interface Listener {
        void onAdEvent(PlaceholderAd ad, String event);
    }

    public final String network;
    public final String format;
    public final String adId;
    private Listener listener;
    private boolean loaded;

    public PlaceholderAd(String network, String format, String adId) {
        this.network = network;
        this.format = format;
        this.adId = adId;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void load() {
        loaded = adId != null && adId.trim().length() > 0;
        report(loaded ? LOADED : NO_FILL);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public String getText() {
        return network + " " + format + " ad " + adId;
    }

    /** The ad as a view (banner, native); it reports shown when attached and dismissed when detached. Uses up the ad. */
    public View getView(Context context) {
        loaded = false;
        TextView view = placeholder(context);
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View v) {
                report(SHOWN);
            }

            public void onViewDetachedFromWindow(View v) {
                report(DISMISSED);
            }
        });
        return view;
    }

    /** A plain view naming the network and ad; a click reports clicked. */
    private TextView placeholder(Context context) {
        TextView view = new TextView(context);
        view.setText(getText());
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0xFF3A6EA5);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                report(CLICKED);
            }
        });
        return view;
    }

    /** The ad as a full-screen dialog (interstitial, video); closing a video completes it. Uses up the ad. */
    public Dialog show(Activity activity) {
        if (!loaded) {
            return null;
        }
        loaded = false;
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView view = placeholder(activity);
        dialog.setContentView(view);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface d) {
                report(SHOWN);
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface d) {
                if ("video".equals(format)) {
                    report(COMPLETED);
                }
                report(DISMISSED);
            }
        });
        dialog.show();
        return dialog;
    }

    private void report(String event) {
        if (listener != null) {
            listener.onAdEvent(this, event);
        }
    }
}
