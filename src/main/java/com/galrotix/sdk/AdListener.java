/*
 * Game-side ad callbacks: subclasses must handle load success, no ad found and errors, while the
 * loaded and shown callbacks default to doing nothing.
 */
package com.galrotix.sdk;

import com.galrotix.sdk.ads.model.AdBase;

/**
 * 游戏的广告回调
 */
public abstract class AdListener {

	public void onAdLoaded(AdBase adBase) {
	}

	public void onAdShow(AdBase adBase) {
	}

	public abstract void onAdLoadSucceeded(AdBase adBase);

	public abstract void onAdNoFound(AdBase adBase);

	public abstract void onAdError(AdBase adBase, String msg, Exception e);
}
