/*
 * Base record of an ad's type and source name, the object passed to every AdListener callback.
 */
package com.galrotix.sdk.ads.model;

/**
 * 广告基础数据：类型与平台名
 */
public class AdBase {
	public String type; // 广告类型，如 banner、interstitial
	public String name; // 广告平台名
	protected StringBuffer builder;

	public AdBase(String type, String name) {
		this.type = type;
		this.name = name;
	}
}
