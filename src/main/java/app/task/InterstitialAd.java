/*
 * Builds and shows the self interstitial when show is called. show registers the receiver, fetches
 * one self ad and lays out a vertical column: the title, the picture and, in the exit form, a
 * message with two buttons. It then hands the dialog to SelfAdScreen. Every click ends in a
 * broadcast through send and a dismiss, so the listener hears of events only through the receiver.
 * adData is kept after show because trackImpression reads it; it stays null when there was no ad.
 */
package app.task;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrotix.sdk.R;
import com.galrotix.sdk.adboost.model.SelfAdData;
import com.galrotix.sdk.adboost.model.SelfImageInfo;
import com.galrotix.sdk.adboost.receiver.ExitReceiver;

/**
 * The SDK's own interstitial: a self ad (title and picture; a click opens the promoted app) in a
 * full-screen dialog. The exit form adds the buttons Exit and No. Its screen broadcasts
 * "<package>.interstitial.<event>:<tag>", which its ExitReceiver turns into listener calls.
 */
public class InterstitialAd implements AdInterface {
    private final Context context;
    private final String tag;
    private final boolean exit;
    /**
     * Read when show runs, so it must be set before show is called.
     */
    private InterstitialAdListener listener;
    private ExitReceiver receiver;
    private SelfAdData adData;

    /** context: the activity to show over. */
    public InterstitialAd(Context context, String tag, boolean exit) {
        this.context = context;
        this.tag = tag;
        this.exit = exit;
    }

    public void setListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void show() {
        // The Runnable goes to the Forwarder along with the listener and unregisters the receiver.
        // It reads the field when it runs, so it uses the receiver assigned on this line.
        receiver = new ExitReceiver(context, tag, this, new SelfAdScreen.Forwarder(listener, new Runnable() {
            @Override
            public void run() {
                receiver.unregister();
            }
        }));
        // Registered before anything is sent, so even the error broadcast below has a receiver
        // listening.
        receiver.register();
        adData = AdManager.getAdData("interstitial", null);
        // With no ad the plain form gives up with an error broadcast. The exit form still shows,
        // with only its message and buttons.
        if (adData == null && !exit) {
            send("error");
            return;
        }
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.BLACK);
        if (adData != null) {
            TextView title = new TextView(context);
            title.setText(adData.title);
            layout.addView(title);
            ImageView image = new ImageView(context);
            // The image of type "l" is picked at random, so two shows of one ad may differ.
            SelfImageInfo info = adData.getRandomImageByType("l");
            if (info != null) {
                // Remembered so that trackImpression reports the picture actually shown.
                adData.res = info.imgurl;
                ImageLoader.getInstance().load(AdConstants.buildUrl(AdConstants.resourceHost, info.imgurl), image);
            }
            // Height 0 with weight 1 lets the picture take all the height left over by the title
            // and the exit rows.
            layout.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            // Shared by the title and the picture. It hands the ad to ClickHandler, broadcasts
            // "clicked", then closes the dialog.
            View.OnClickListener click = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClickHandler.handle(context, adData, "interstitial");
                    send("clicked");
                    dialog.dismiss();
                }
            };
            title.setOnClickListener(click);
            image.setOnClickListener(click);
        }
        if (exit) {
            TextView msg = new TextView(context);
            msg.setText(R.string.galrotix_exit_msg);
            layout.addView(msg);
            layout.addView(button(dialog, R.string.galrotix_exit, "exit.clicked"));
            layout.addView(button(dialog, R.string.galrotix_no, "no.clicked"));
        }
        dialog.setContentView(layout);
        SelfAdScreen.show(dialog, this, context, "interstitial", tag);
    }

    private Button button(final Dialog dialog, int text, final String event) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send(event);
                dialog.dismiss();
            }
        });
        return button;
    }

    private void send(String event) {
        SelfAdScreen.send(context, "interstitial", event, tag);
    }

    @Override
    public void trackImpression() {
        // Without an ad, as in an exit form with nothing to promote, no impression is logged or
        // reported.
        if (adData != null) {
            AdLog.logAd(AdConstants.SDK_TAG, "interstitial", null, "show==>" + adData.pkgname);
            if (DebugFlags.enabled) {
                // The server report goes out only when DebugFlags.enabled is set; the log line
                // above is written regardless.
                ReportHelper.report("interstitial", adData.res, ReportHelper.showEvent, null, adData.pkgname);
            }
        }
    }

}
