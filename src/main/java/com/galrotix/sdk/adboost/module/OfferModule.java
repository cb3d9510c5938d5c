/*
 * Lets script code on the offer home page read the page's list data and task detail data as
 * strings and trigger its navigation actions. Methods that need a target parse the string argument
 * as an integer; the others ignore it. Each method forwards to exactly one page method.
 */
package com.galrotix.sdk.adboost.module;

import com.galrotix.sdk.base.utils.jsbridge.JsModule;

import app.task.OfferPage;

public class OfferModule implements JsModule {

	public OfferModule() {

	}

	@Override
	public String getModuleName() {
		return "offer";
	}

	public static String getOfferDatas(OfferPage offerPage, String data) {
		return offerPage.getData().toString();
	}

	/**
	 * 首页界面去广告
	 */
	public static void gotoMarket(OfferPage offerPage, String data) {
		// parseInt runs before the page is reached, so a non-numeric data string throws
		// NumberFormatException and the page is never called.
		offerPage.gotoMarket(Integer.parseInt(data));
	}

	/**
	 * 首页退出任务页面
	 */
	public static void exit(OfferPage offerPage, String data) {
		offerPage.exit();
	}

	/**
	 * 首页去任务详情界面
	 */
	public static void gotoTaskDetial(OfferPage offerPage, String data) {
		// Same integer rule as gotoMarket: "2" passes 2 to gotoTaskDetail.
		offerPage.gotoTaskDetail(Integer.parseInt(data));
	}

	/**
	 * 获取任务详情的数据
	 */
	public static String getTaskDetailData(OfferPage offerPage, String data) {
		// The detail data comes from the offer page itself, not from a separate detail page.
		return offerPage.getTaskDetailData().toString();
	}

	/**
	 * 首页去关注界面
	 */
	public static void gotoFollow(OfferPage offerPage, String data) {
		offerPage.follow();
	}

	/**
	 * 首页去任务
	 */
	public static void gotoOffer(OfferPage offerPage, String data) {
		offerPage.gotoOffer();
	}

}
