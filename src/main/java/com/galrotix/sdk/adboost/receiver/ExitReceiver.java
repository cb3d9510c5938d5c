/*
 * Relays interstitial ad events, sent as broadcasts, to an InterstitialAdListener for one ad
 * instance. Each action is the package name, an event suffix, a colon and the ad tag, so a
 * receiver only hears its own tag. Events are delivered only between register and unregister, and
 * both of those log and swallow any exception. onReceive strips the tag and picks the listener
 * callback by event suffix.
 */
package com.galrotix.sdk.adboost.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.galrotix.sdk.adboost.AdError;

import app.task.AdLog;
import app.task.InterstitialAd;
import app.task.InterstitialAdListener;

public class ExitReceiver extends BroadcastReceiver {

	/**
	 * Read once from the context so register and onReceive build matching action strings.
	 */
	private String packageName;
	private Context context;
	private String adTag;
	private InterstitialAd ad;
	private InterstitialAdListener listener;

	/**
	 * context must not be null, since getPackageName is called on it here before any other check.
	 */
	public ExitReceiver(Context context, String adTag, InterstitialAd ad, InterstitialAdListener adListener) {
		this.context = context;
		this.adTag = adTag;
		this.packageName = context.getPackageName();
		this.ad = ad;
		this.listener = adListener;

	}

	public void register() {

		try {
			IntentFilter filter = new IntentFilter();
			// For package com.x and tag t1 this action is com.x.interstitial.displayed:t1; the six
			// actions differ only in the event word.
			filter.addAction(packageName + ".interstitial.displayed:" + adTag);
			filter.addAction(packageName + ".interstitial.dismissed:" + adTag);
			filter.addAction(packageName + ".interstitial.clicked:" + adTag);
			filter.addAction(packageName + ".interstitial.no.clicked:" + adTag);
			filter.addAction(packageName + ".interstitial.exit.clicked:" + adTag);
			filter.addAction(packageName + ".interstitial.error:" + adTag);
			if (context != null) {
				context.registerReceiver(this, filter);
			}
		} catch (Exception e) {
			AdLog.error("register error ", e);
		}
	}

	public void unregister() {
		try {
			if (context != null) {
				context.unregisterReceiver(this);
			}
		} catch (Exception e) {
			AdLog.error("unregister error ", e);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Splitting on the colon drops the tag: com.x.interstitial.clicked:t1 becomes
		// com.x.interstitial.clicked, which the chain below compares against.
		String action = intent.getAction().split(":")[0];

		// With no listener every event is a no-op.
		if (null == listener || action == null)
			return;

		if ((packageName + ".interstitial.displayed").equals(action)) {
			listener.onDisplayed(ad);
		} else if ((packageName + ".interstitial.dismissed").equals(action)) {
			listener.onDismissed(ad);
		} else if ((packageName + ".interstitial.clicked").equals(action)) {
			listener.onClicked(ad);
		} else if ((packageName + ".interstitial.no.clicked").equals(action)) {
			listener.onNoClicked(ad);
		} else if ((packageName + ".interstitial.exit.clicked").equals(action)) {
			listener.onExitClicked(ad);
		} else if ((packageName + ".interstitial.error").equals(action)) {
			// Every error broadcast is reported as AdError.INTERNAL_ERROR; nothing else is read
			// from the intent.
			listener.onError(ad, AdError.INTERNAL_ERROR);
		}
	}
}
