/*
 * Initializes AppContext with the application when the process starts, before any activity runs.
 */
package com.galrotix.sdk;

import android.app.Application;

import app.task.AppContext;

/**
 * SDK 的 Application：进程启动时准备 SDK 的上下文与存储
 */
public class BaseApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		AppContext.init(this);
	}
}
