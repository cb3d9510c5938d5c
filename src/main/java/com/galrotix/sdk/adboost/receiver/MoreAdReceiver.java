/*
 * Turns broadcasts about a "more" ad into SelfAdListener callbacks for one MoreAd instance. Action
 * names join the package name, a ".more." event word and a colon plus the ad tag, so receivers for
 * different tags stay apart. Broadcasts sent before register or after unregister are not
 * delivered; onReceive drops the tag and chooses the callback by event.
 */
package com.galrotix.sdk.adboost.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.galrotix.sdk.adboost.AdError;

import app.task.SelfAdListener;
import app.task.AdLog;
import app.task.MoreAd;

/**
 * Routes ".more.*" broadcasts for one ad tag to an SelfAdListener. register and unregister log any
 * exception and swallow it.
 */
public class MoreAdReceiver extends BroadcastReceiver {

	private String packageName;
	private String adTag;
	private MoreAd ad;
	private SelfAdListener listener;
	private Context context;

	/**
	 * context must be non-null, because its package name is read here.
	 */
	public MoreAdReceiver(Context context, String adTag, MoreAd ad, SelfAdListener adListener) {
		this.adTag = adTag;
		this.context = context;
		this.packageName = context.getPackageName();
		this.ad = ad;
		this.listener = adListener;
	}

	public void register() {
		try {
			IntentFilter filter = new IntentFilter();
			// Four events are listened for; unlike the interstitial receiver there are no
			// no.clicked or exit.clicked actions.
			filter.addAction(packageName + ".more.displayed:" + adTag);
			filter.addAction(packageName + ".more.dismissed:" + adTag);
			filter.addAction(packageName + ".more.clicked:" + adTag);
			filter.addAction(packageName + ".more.error:" + adTag);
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
		// For com.x.more.error:t1 the split keeps com.x.more.error, which selects onError; an
		// unmatched event calls nothing.
		String action = intent.getAction().split(":")[0];

		if (null == listener || action == null)
			return;

		if ((packageName + ".more.displayed").equals(action)) {
			listener.onDisplayed(ad);
		} else if ((packageName + ".more.dismissed").equals(action)) {
			listener.onDismissed(ad);
		} else if ((packageName + ".more.clicked").equals(action)) {
			listener.onClicked(ad);
		} else if ((packageName + ".more.error").equals(action)) {
			// No error code comes from the broadcast; INTERNAL_ERROR is always passed.
			listener.onError(ad, AdError.INTERNAL_ERROR);
		}
	}
}
