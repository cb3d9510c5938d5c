/*
 * Exposes a task detail page to script callers as a bridge module; each static method takes the
 * page and a string argument, forwards to one page method, and ignores the string.
 */
package com.galrotix.sdk.adboost.module;

import com.galrotix.sdk.base.utils.jsbridge.JsModule;

import app.task.TaskDetailPage;

public class DetailModule implements JsModule {

	public DetailModule() {

	}

	@Override
	public String getModuleName() {
		return "offer";
	}

	/**
	 * js调用java退出任务详情页
	 */
	public static void exit(TaskDetailPage mainPage, String data) {
		mainPage.exit();
	}

	/**
	 * 获取任务详情的数据
	 */
	public static String getTaskDetailData(TaskDetailPage taskPage, String data) {
		// Returns the page data's toString form, so a null from getData throws a
		// NullPointerException here.
		return taskPage.getData().toString();
	}

	/**
	 * 关注页面
	 */
	public static void gotoFollow(TaskDetailPage taskPage, String data) {
		taskPage.follow();
	}

	/**
	 * 任务详情页面点击去任务，退出详情页
	 */
	public static void gotoOffer(TaskDetailPage taskPage, String data) {
		// Going to the task uses the same exit call as the exit method, so the detail page closes
		// either way.
		taskPage.exit();
	}
}
