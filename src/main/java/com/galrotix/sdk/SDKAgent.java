package com.galrotix.sdk;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galrotix.sdk.task.TaskAgent;
import com.galrotix.sdk.task.ui.TaskShowMsg;

import app.task.AdConfig;
import app.task.AdConstants;
import app.task.AdLog;
import app.task.AppContext;
import app.task.Constants2;
import app.task.HttpClient;
import app.task.TaskCache;
import app.task.TaskManager;

/**
 * SDK 对游戏的接口
 */
public class SDKAgent {
	private static final String APP_DATA_KEY = "last_app_data";

	/**
	 * SDK 启动：记录当前 Activity，设置网络与广告开关，后台向服务器请求应用数据，
	 * 存为 last_app_data 后解析广告配置并初始化任务。请求失败时使用上次保存的数据。
	 */
	public static void onCreate(final Activity activity) {
		AppContext.currentActivity = activity;
		AppContext.topActivity = activity;
		AdConstants.networkAvailable = isNetworkAvailable(activity);
		AdConstants.adsEnabled = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String data = HttpClient.getInstance().get("http://" + Constants2.host + "/appdata.json");
					if (data != null && data.length() > 0) {
						AppContext.storage.setString(APP_DATA_KEY, data);
					}
				} catch (Exception e) {
					AdLog.error("SDKAgent app data request failed, the stored data is used", e);
				}
				AppContext.handler.post(new Runnable() {
					@Override
					public void run() {
						AdConfig.parseConfig();
						TaskManager.getInstance().initTaskData(AppContext.context);
					}
				});
			}
		}).start();
	}

	public static void onResume(Activity activity) {
		AppContext.currentActivity = activity;
		AppContext.topActivity = activity;
		TaskShowMsg.rewardsCompleteTaskTaskByApp(activity);
	}

	/**
	 * 暂停后仍保留当前 Activity：任务在其它应用中完成时，奖励回调要用到它
	 */
	public static void onPause(Activity activity) {
		AppContext.topActivity = activity;
	}

	public static void onDestroy(Activity activity) {
		if (AppContext.currentActivity == activity) {
			AppContext.currentActivity = null;
			AppContext.topActivity = null;
		}
	}

	public static boolean hasOffer() {
		return TaskCache.getInstance().hasTaskData(0, null, true);
	}

	public static void showOffer() {
		TaskManager.getInstance().showTaskList(AppContext.currentActivity, 0, "offer");
	}

	public static void setTaskActivedListener(TaskActiveListener listener) {
		TaskAgent.taskActiveListener = listener;
	}

	private static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
