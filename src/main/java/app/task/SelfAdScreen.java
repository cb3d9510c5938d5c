/*
 * Helpers shared by the SDK's own ad screens. show wires a dialog so that showing it records an
 * impression and broadcasts "displayed", and closing it broadcasts "dismissed". send builds each
 * broadcast action from the package, the screen kind, the event and a tag, so only that screen's
 * receiver matches it. Forwarder is what such a receiver calls: it passes each event to the app's
 * listener and runs the unregister callback once the screen ends, whether by dismissal or by
 * error.
 */
package app.task;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.galrotix.sdk.adboost.AdError;

/**
 * What the SDK's own ad screens share: the broadcast "<package>.<kind>.<event>:<tag>", which the
 * screen's receiver turns into listener calls, and a dialog that reports displayed and dismissed.
 */
class SelfAdScreen {

    static void send(Context context, String kind, String event, String tag) {
        // Worked example: package "a.b", kind "more", event "displayed" and tag "t1" give the
        // action "a.b.more.displayed:t1". The tag keeps two screens of the same kind apart.
        Intent intent = new Intent(context.getPackageName() + "." + kind + "." + event + ":" + tag);
        // Setting the package limits delivery to receivers inside this app.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    static void show(Dialog dialog, final AdInterface ad, final Context context, final String kind, final String tag) {
        // Both listeners are attached before dialog.show(), so the first show already triggers the
        // impression and the "displayed" broadcast.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                ad.trackImpression();
                send(context, kind, "displayed", tag);
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                send(context, kind, "dismissed", tag);
            }
        });
        dialog.show();
    }

    /**
     * Passes a screen receiver's calls on to the listener (the exit buttons only to an
     * InterstitialAdListener) and runs unregister once the screen is closed.
     */
    static class Forwarder extends InterstitialAdListener {
        private final SelfAdListener listener;
        private final Runnable unregister;

        Forwarder(SelfAdListener listener, Runnable unregister) {
            this.listener = listener;
            this.unregister = unregister;
        }

        @Override
        public void onDisplayed(AdInterface ad) {
            if (listener != null) listener.onDisplayed(ad);
        }

        @Override
        public void onClicked(AdInterface ad) {
            if (listener != null) listener.onClicked(ad);
        }

        @Override
        public void onNoClicked(AdInterface ad) {
            // The exit-button events exist only on InterstitialAdListener, so a plain
            // SelfAdListener never hears them. A null listener fails the instanceof test and is
            // skipped too.
            if (listener instanceof InterstitialAdListener) ((InterstitialAdListener) listener).onNoClicked(ad);
        }

        @Override
        public void onExitClicked(AdInterface ad) {
            if (listener instanceof InterstitialAdListener) ((InterstitialAdListener) listener).onExitClicked(ad);
        }

        @Override
        public void onDismissed(AdInterface ad) {
            // unregister runs before the listener and has no null check, so a Forwarder must be
            // built with a non-null Runnable. It runs on both dismissal and error, so the receiver
            // is removed whichever way the screen ends.
            unregister.run();
            if (listener != null) listener.onDismissed(ad);
        }

        @Override
        public void onError(AdInterface ad, AdError error) {
            unregister.run();
            if (listener != null) listener.onError(ad, error);
        }
    }
}
