/*
 * Turns "offer" ad broadcasts into SelfAdListener callbacks for one OfferAd instance. Each action
 * is the package name, ".offer." plus an event word, then a colon and the ad tag, so only this
 * tag's events reach the receiver. register and unregister log and swallow exceptions, and
 * onReceive strips the tag before choosing the callback.
 */
package com.galrotix.sdk.adboost.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.galrotix.sdk.adboost.AdError;

import app.task.SelfAdListener;
import app.task.AdLog;
import app.task.OfferAd;

public class OfferAdReceiver extends BroadcastReceiver {

	private String packageName;
	private String adTag;
	private OfferAd ad;
	private SelfAdListener listener;
	private Context context;

	/**
	 * context must be non-null, since getPackageName is called on it here.
	 */
	public OfferAdReceiver(Context context, String adTag, OfferAd ad, SelfAdListener adListener) {
		this.adTag = adTag;
		this.context = context;
		this.packageName = context.getPackageName();
		this.ad = ad;
		this.listener = adListener;
	}

	public void register() {
		try {
			IntentFilter filter = new IntentFilter();

			// With package com.x and tag t1 the first action is com.x.offer.displayed:t1.
			filter.addAction(packageName + ".offer.displayed:" + adTag);
			filter.addAction(packageName + ".offer.dismissed:" + adTag);
			filter.addAction(packageName + ".offer.clicked:" + adTag);
			filter.addAction(packageName + ".offer.error:" + adTag);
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
		// Everything after the first colon is discarded, so com.x.offer.clicked:t1 is compared as
		// com.x.offer.clicked.
		String action = intent.getAction().split(":")[0];

		if (null == listener || action == null)
			return;

		if ((packageName + ".offer.displayed").equals(action)) {
			listener.onDisplayed(ad);
		} else if ((packageName + ".offer.dismissed").equals(action)) {
			listener.onDismissed(ad);
		} else if ((packageName + ".offer.clicked").equals(action)) {
			listener.onClicked(ad);
		} else if ((packageName + ".offer.error").equals(action)) {
			// Offer errors always map to AdError.INTERNAL_ERROR regardless of intent contents.
			listener.onError(ad, AdError.INTERNAL_ERROR);
		}
	}
}
