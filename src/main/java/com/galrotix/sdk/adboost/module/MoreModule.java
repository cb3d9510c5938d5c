/*
 * Lets script code on the more page read its data as a string, send a numeric argument to the
 * page's gotoMarket, or close the page.
 */
package com.galrotix.sdk.adboost.module;

import com.galrotix.sdk.base.utils.jsbridge.JsModule;

import app.task.MorePage;

public class MoreModule implements JsModule {

	public MoreModule() {

	}

	@Override
	public String getModuleName() {
		return "more";
	}

	/**
	 * 获取更多页面的数据
	 */
	public static String getMoreDatas(MorePage morePage, String data) {
		return morePage.getData().toString();
	}

	/**
	 * more 界面去广告
	 */
	public static void gotoMarket(MorePage morePage, String data) {
		// data must be a decimal integer string: "3" passes 3, while null or "abc" makes parseInt
		// throw NumberFormatException.
		morePage.gotoMarket(Integer.parseInt(data));
	}

	public static void exit(MorePage morePage, String data) {
		morePage.exit();
	}

}
