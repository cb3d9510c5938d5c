/*
 * Holds slots for one native ad from several networks: Google content or app-install ads, a
 * Facebook NativeAd, or an Ad from com.mnt, plus an adType string. Setters fill each slot
 * independently, and nothing clears the others when one is set. getNativeData asks AdStrategy once
 * per requested item and keeps only non-null replies.
 */
package com.galrotix.sdk.ads.model;

import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.mnt.Ad;

import java.util.ArrayList;
import java.util.List;

import app.task.AdStrategy;

/**
 * 批量获取原生的数据
 */
public class CustomAdData {
	// native
	private String adType;
	private NativeContentAd contentAd;
	private NativeAppInstallAd installAd;
	// facebook
	private NativeAd nativeAd;
	
	private Ad bmNativeAd;

	/**
	 * Each call passes "native" first and null last; count 3 with one null reply yields two
	 * entries, and count 0 or less returns an empty list.
	 */
	public static List<CustomAdData> getNativeData(String adType, int count) {
		List<CustomAdData> list = new ArrayList<CustomAdData>();
		for (int i = 0; i < count; i++) {
			CustomAdData data = AdStrategy.getInstance().getCustomAdData("native", adType, null);
			if (data != null)
				list.add(data);
		}
		return list;
	}

	/**
	 * getAdtype and setAdtype read and write the adType field.
	 */
	public String getAdtype() {
		return adType;
	}

	public NativeContentAd getContentAd() {
		return contentAd;
	}

	public NativeAppInstallAd getInstallAd() {
		return installAd;
	}

	public NativeAd getNativeAd() {
		return nativeAd;
	}

	public Ad getBmNativeAd() {
		return bmNativeAd;
	}

	public void setAdtype(String adtype) {
		this.adType = adtype;
	}

	public void setContentAd(NativeContentAd contentAd) {
		this.contentAd = contentAd;
	}

	public void setInstallAd(NativeAppInstallAd installAd) {
		this.installAd = installAd;
	}

	public void setNativeAd(NativeAd nativeAd) {
		this.nativeAd = nativeAd;
	}

	public void setBmNativeAd(Ad bmNativeAd) {
		this.bmNativeAd = bmNativeAd;
	}

}
