/*
 * Static entry point the game calls for the SDK lifecycle and for ad placement. onCreate must run
 * first: it records the activity, registers receivers and starts a background fetch, and that
 * fetch's main-thread callback parses the config and initializes slots and tasks. onResume and
 * onPause track the foreground activity and trigger the switch-in interstitial. The show methods
 * for interstitial, banner, native and icon share static fields recording what is on screen, which
 * the mutex checks read, and each falls back to a task view when no ad is available. Views are
 * added to the activity's content FrameLayout, so these calls belong on the main thread.
 */
package com.galrotix.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galrotix.sdk.adboost.model.SelfAdData;
import com.galrotix.sdk.adboost.receiver.MonitorReceiver;
import com.galrotix.sdk.ads.model.AdData;
import com.galrotix.sdk.ads.view.AdView;
import com.galrotix.sdk.task.TaskAgent;
import com.galrotix.sdk.task.receiver.TaskReceiver;
import com.galrotix.sdk.task.ui.TaskShowMsg;

import java.util.HashMap;
import java.util.Map;

import app.task.AdCallbacks;
import app.task.AdConfig;
import app.task.AdConstants;
import app.task.AdInterface;
import app.task.SelfAdListener;
import app.task.AdLog;
import app.task.AdManager;
import app.task.AdSlotManager;
import app.task.AdSlot;
import app.task.AdStrategy;
import app.task.AppContext;
import app.task.BannerRefreshTask;
import app.task.BaseRule;
import app.task.ClickHandler;
import app.task.Constants;
import app.task.HttpClient;
import app.task.ImageLoader;
import app.task.InterstitialAd;
import app.task.InterstitialAdListener;
import app.task.MoreAd;
import app.task.NativeSlot;
import app.task.OfferAd;
import app.task.RandomUtil;
import app.task.TaskCache;
import app.task.TaskManager;
import app.task.TaskPoolManager;

/**
 * SDK 对游戏的接口
 */
public class SDKAgent {
	/**
	 * Storage key where onCreate keeps the latest non-empty server response; a failed or empty
	 * fetch leaves the previous value in place.
	 */
	private static final String APP_DATA_KEY = "last_app_data";
	/**
	 * Tag set on the icon view so hideIcon can find it in the decor view without holding a
	 * reference.
	 */
	private static final String ICON_TAG = "sdk_icon";
	/** 各页面已展示的插屏数 */
	private static final Map<String, Integer> interstitialCounts = new HashMap<>();
	/**
	 * elapsedRealtime of the last interstitial or task fallback shown; 0 means none yet, which
	 * skips the gap check.
	 */
	private static long lastInterstitialTime;
	/**
	 * Last interstitial slot shown; it is kept after closing, so isShowing tells whether it is
	 * still on screen for the mutex checks.
	 */
	private static AdSlot interstitialShown;
	/**
	 * Current banner ad view or null; after showBanner at most one of bannerView and
	 * bannerTaskView is set, because both are cleared first.
	 */
	private static AdView bannerView;
	private static View bannerTaskView;
	/**
	 * Native slot currently displayed, read by the interstitial mutex and cleared by hideNative.
	 */
	private static NativeSlot nativeShown;
	/**
	 * Task view used in place of a native ad; hideNative removes it.
	 */
	private static View nativeTaskView;
	/**
	 * Set by onPause and cleared by onResume, so the switch-in interstitial appears only on a
	 * resume that follows a pause, never on the first resume.
	 */
	private static boolean paused;
	/** 已注册安装与网络接收器的 Application：每个进程只注册一次，每个广播只处理一次 */
	private static Context receiversContext;

	/**
	 * showVideo calls this listener directly, so it must be set before any video is shown.
	 */
	public static void setAdListener(AdListener listener) {
		AdCallbacks.listener = listener;
	}

	public static void setLevel(int level) {
		AdConstants.level = level;
	}

	/**
	 * 游戏在首页时打开：从后台回到游戏时展示 switchin 插屏
	 */
	public static void setHomeShowInterstitial(boolean show) {
		TaskPoolManager.setInterstitialFlag(show);
	}

	/**
	 * SDK 启动：记录当前 Activity，注册安装与网络广播的接收器，设置网络与广告开关，后台向服务器请求应用数据，
	 * 存为 last_app_data 后解析广告配置并初始化任务。请求失败时使用上次保存的数据。
	 */
	public static void onCreate(final Activity activity) {
		// Both references start as this activity; onPause later moves only topActivity.
		AppContext.currentActivity = activity;
		AppContext.topActivity = activity;
		// 清单中的接收器收不到这两个系统广播（安装从 targetSdk 26 起，网络从 24 起），在运行时注册
		if (receiversContext != activity.getApplicationContext()) {
			// Recorded before registering, so later activities of the same process match it and
			// skip registration.
			receiversContext = activity.getApplicationContext();
			IntentFilter installs = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
			// ACTION_PACKAGE_ADDED carries a package: URI, so without this scheme the filter
			// matches no install broadcast.
			installs.addDataScheme("package");
			receiversContext.registerReceiver(new TaskReceiver(), installs);
			receiversContext.registerReceiver(new MonitorReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
		// Read once here at startup.
		AdConstants.networkAvailable = isNetworkAvailable(activity);
		AdConstants.adsEnabled = true;
		// Base for self-ad picture paths, which SelfImageInfo.imgurl is resolved under.
		AdConstants.resourceHost = "http://" + Constants.host + "/res";
		// Network I/O runs off the main thread; parsing and initialization are posted back to the
		// main handler afterwards.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String data = HttpClient.getInstance().get("http://" + Constants.host + "/appdata.json");
					// A null or empty response is not stored, so the previously saved data stays
					// in effect.
					if (data != null && data.length() > 0) {
						AppContext.storage.setString(APP_DATA_KEY, data);
					}
				} catch (Exception e) {
					AdLog.error("SDKAgent app data request failed, the stored data is used", e);
				}
				// Posted even after a failed request, so config parsing still runs on whatever
				// data is stored.
				AppContext.handler.post(new Runnable() {
					@Override
					public void run() {
						// Config is parsed first, then the ad slots and task data are initialized.
						AdConfig.parseConfig();
						AdSlotManager.init();
						TaskManager.getInstance().initTaskData(AppContext.context);
					}
				});
			}
		}).start();
	}

	public static void onResume(Activity activity) {
		AppContext.currentActivity = activity;
		AppContext.topActivity = activity;
		TaskShowMsg.rewardsCompleteTaskByApp(activity);
		// Example: home flag on, the user leaves and comes back; paused is true, so
		// showInterstitial("switchin", 0) runs at once, still subject to the page limit and gap
		// checks.
		if (paused && TaskPoolManager.isInterstitialFlag()) {
			showInterstitial("switchin", 0);
		}
		paused = false;
	}

	/**
	 * 暂停后仍保留当前 Activity：任务在其它应用中完成时，奖励回调要用到它
	 */
	public static void onPause(Activity activity) {
		AppContext.topActivity = activity;
		paused = true;
	}

	/**
	 * Views are removed first so no banner or native view outlives the activity.
	 */
	public static void onDestroy(Activity activity) {
		hideBanner(activity);
		hideNative(activity);
		// References are cleared only when they point to this activity, so destroying an older
		// activity leaves the current one intact.
		if (AppContext.currentActivity == activity) {
			AppContext.currentActivity = null;
			AppContext.topActivity = null;
		}
	}

	/**
	 * True only when the page is enabled in config and at least one priced video source exists.
	 */
	public static boolean hasVideo(String page) {
		return AdConfig.getInstance().isAdAvailable("video", page) && !AdSlotManager.getPricedAds("video", page).isEmpty();
	}

	/**
	 * 播放视频；关闭视频时广告回调 onAdLoadSucceeded 通知游戏
	 */
	public static void showVideo(String page) {
		AdData data = AdStrategy.getInstance().getAdData("video", page, false);
		// Missing data or a slot that fails to show is reported to the game's listener as no ad
		// found.
		if (data == null || !AdSlotManager.videoSlots.get(data.name).show(AppContext.currentActivity)) {
			AdCallbacks.listener.onAdNoFound(data);
		}
	}

	/**
	 * 礼包广告按配置在插屏与视频间选择：1 插屏，0 视频，-1 都不可用
	 */
	public static boolean hasInterstitialGift(String page) {
		String type = giftAdType();
		// True only when the chosen type is enabled and has a priced source for this page.
		return type != null && !AdSlotManager.getPricedAds(type, page).isEmpty();
	}

	public static void showInterstitialGift(String page) {
		String type = giftAdType();
		if (type == null) {
			return;
		}
		AdData data = AdStrategy.getInstance().getAdData(type, page, "interstitial".equals(type));
		AdSlot slot = data == null ? null : "interstitial".equals(type) ? AdSlotManager.interstitialSlots.get(data.name) : AdSlotManager.videoSlots.get(data.name);
		if (slot != null && slot.show(AppContext.currentActivity)) {
			// showCount goes up only after a successful show.
			AdStrategy.getInstance().showCount++;
		}
	}

	/**
	 * Maps the ratio result to a type name: 1 gives interstitial and 0 gives video. Any other
	 * value, a disabled type, or a NumberFormatException from the lookup yields null, and callers
	 * then do nothing.
	 */
	private static String giftAdType() {
		try {
			int adType = AdStrategy.getAdTypeByRatio();
			String type = adType == 1 ? "interstitial" : adType == 0 ? "video" : null;
			return type != null && AdStrategy.isAdTypeEnabled(type) ? type : null;
		} catch (NumberFormatException e) {
			AdLog.error(e);
			return null;
		}
	}

	/**
	 * This default path keeps the interstitial gap check.
	 */
	public static void showInterstitial(String page, int delay) {
		showInterstitial(page, delay, true);
	}

	/**
	 * 按插屏延迟配置展示：位置 startPos 小于配置的开始位置时不展示，位置权重（百分比）决定是否展示，
	 * 页面的延迟时间（秒）加到 delay 上。useGap 为 false 时不检查插屏间隔。
	 */
	public static void showInterstitial(boolean useGap, int startPos, String page, int delay) {
		// Example: startPosition 3, posWeights {"5":"30"}, delayTimes {"level":"2"}. startPos 2
		// returns at once. startPos 5 continues only when RandomUtil.nextInt(100) is below 30, and
		// page "level" with delay 1 then waits 3 seconds.
		BaseRule rule = AdStrategy.getInstance().baseRule;
		// Without a base rule every position is shown and delay is used unchanged.
		if (rule != null) {
			if (startPos < rule.startPosition) {
				return;
			}
			String weight = rule.posWeights == null ? null : rule.posWeights.get(String.valueOf(startPos));
			if (weight != null && RandomUtil.nextInt(100) >= Integer.parseInt(weight)) {
				return;
			}
			String delayTime = rule.delayTimes == null ? null : rule.delayTimes.get(page);
			if (delayTime != null) {
				delay += Integer.parseInt(delayTime);
			}
		}
		showInterstitial(page, delay, useGap);
	}

	/**
	 * 每页最多展示配置的个数（未配置的页面不展示），两次插屏至少间隔 ad_gap 秒，原生广告展示时互斥；
	 * 没有插屏广告时展示插屏位置的任务
	 */
	private static void showInterstitial(final String page, int delay, boolean useGap) {
		int limit = AdStrategy.getInstance().getAdLimitCount("interstitial", page);
		Integer shown = interstitialCounts.get(page);
		// Example: limit 2 for "level". A null count and a count of 1 both pass; after the second
		// show the count is 2 and later calls return. A page with no count and a limit of 0 or
		// less is never shown.
		if (shown != null && shown >= limit || shown == null && limit <= 0) {
			AdLog.debug("interstitial limit reached on " + page);
			return;
		}
		// elapsedRealtime keeps counting through sleep and ignores wall-clock changes. With a gap
		// of 30, a call 20 seconds after the last show returns.
		if (useGap && lastInterstitialTime > 0 && SystemClock.elapsedRealtime() - lastInterstitialTime < AdConfig.getInstance().getAdGap("interstitial") * 1000L) {
			return;
		}
		// Two interstitials never stack; the native check applies only when
		// nativeInterstitialMutex is nonzero.
		if (AdConfig.getInstance().nativeInterstitialMutex != 0 && nativeShown != null && nativeShown.isShowing()
				|| interstitialShown != null && interstitialShown.isShowing()) {
			return;
		}
		// The ad is chosen when the runnable runs, after any delay, so it uses the slots available
		// at that moment.
		Runnable show = new Runnable() {
			@Override
			public void run() {
				AdData data = AdStrategy.getInstance().getAdData("interstitial", page, true);
				// A chosen ad that isAdOpen rejects falls through to the task path, as does a
				// missing slot.
				AdSlot slot = data == null || !AdConfig.getInstance().isAdOpen("interstitial", page, data) ? null : AdSlotManager.interstitialSlots.get(data.name);
				boolean shown = slot != null && slot.show(AppContext.currentActivity);
				if (shown) {
					interstitialShown = slot;
				} else if (TaskManager.getInstance().hasTaskData("sdk_inter")) {
					// 没有广告时展示插屏位置的任务
					TaskManager.getInstance().showTaskInterstitial(null, page);
					shown = true;
				}
				// Both the ad and the task fallback count toward the page limit and restart the
				// gap.
				if (shown) {
					Integer count = interstitialCounts.get(page);
					interstitialCounts.put(page, count == null ? 1 : count + 1);
					lastInterstitialTime = SystemClock.elapsedRealtime();
				}
			}
		};
		// Delay is in seconds; 0 or a negative value shows synchronously on the caller's thread.
		if (delay > 0) {
			AppContext.handler.postDelayed(show, delay * 1000L);
		} else {
			show.run();
		}
	}

	public static void showBanner(Activity activity) {
		showBanner(activity, Gravity.BOTTOM);
	}

	/**
	 * 在 Activity 的内容区加入 banner，立即加载并按 ad_gap 刷新；没有 banner 广告时展示 banner 位置的任务，
	 * 样式同 banner_style；插屏展示时互斥
	 */
	public static void showBanner(Activity activity, int gravity) {
		// Checked before hiding, so while an interstitial is on screen any existing banner stays
		// in place.
		if (AdConfig.getInstance().bannerInterstitialMutex != 0 && interstitialShown != null && interstitialShown.isShowing()) {
			return;
		}
		// Removes the previous banner so only one is attached.
		hideBanner(activity);
		FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
		// The task banner is used only when there is no priced banner source and task data exists;
		// if its view cannot be created, the ad banner is shown instead.
		if (AdSlotManager.getPricedAds("banner", null).isEmpty() && TaskManager.getInstance().hasTaskData("sdk_banner")) {
			TaskPoolManager.setBannerFirstShowTask(true);
			bannerTaskView = TaskManager.getInstance().createBannerView(AdConfig.getInstance().bannerStyle, null);
			if (bannerTaskView != null) {
				// Copies the view's own size; CENTER_HORIZONTAL is ORed in, so BOTTOM becomes
				// bottom-centre.
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(bannerTaskView.getLayoutParams());
				params.gravity = gravity | Gravity.CENTER_HORIZONTAL;
				content.addView(bannerTaskView, params);
				return;
			}
		}
		bannerView = new AdView(activity, gravity);
		content.addView(bannerView);
		// Showing is set before the first refresh task is posted, because the refresh loop reloads
		// only while the view is showing.
		AdView.setShowing(bannerView, true);
		AdView.getRefreshHandler(bannerView).post(new BannerRefreshTask(bannerView));
	}

	public static void hideBanner(Activity activity) {
		if (bannerView != null) {
			// Clearing the flag and every callback on the refresh handler stops the reload loop
			// before the view is detached.
			AdView.setShowing(bannerView, false);
			AdView.getRefreshHandler(bannerView).removeCallbacksAndMessages(null);
			bannerView.removeAllViews();
			((ViewGroup) bannerView.getParent()).removeView(bannerView);
			bannerView = null;
		}
		if (bannerTaskView != null && bannerTaskView.getParent() != null) {
			((ViewGroup) bannerTaskView.getParent()).removeView(bannerTaskView);
		}
		bannerTaskView = null;
	}

	/**
	 * Three sources in order: priced network ads, the ready self ad under AdSlot.SELF, or native
	 * task data.
	 */
	public static boolean hasNative(String page) {
		return AdConfig.getInstance().isAdAvailable("native", page) && !AdSlotManager.getPricedAds("native", page).isEmpty()
				|| AdConfig.getInstance().isSelfAdEnabled("native", page) && AdSlotManager.nativeSlots.get(AdSlot.SELF).isReady()
				|| TaskManager.getInstance().hasTaskData("sdk_native");
	}

	/**
	 * 在 (x, y) 处展示 width x height 的原生广告（x 为负时水平居中）；没有广告时展示原生位置的任务；
	 * banner 展示时互斥
	 */
	public static void showNative(Activity activity, int width, int height, int x, int y, String page) {
		// Refuses only while a banner of either kind is attached; with the flag at 0 both may
		// coexist.
		if (AdConfig.getInstance().bannerNativeMutex != 0 && (bannerView != null || bannerTaskView != null)) {
			return;
		}
		hideNative(activity);
		AdData data = AdStrategy.getInstance().getAdData("native", page, true);
		NativeSlot slot = data == null ? null : AdSlotManager.nativeSlots.get(data.name);
		// The slot places itself at the given geometry; the task view is created only when it
		// fails.
		if (slot != null && slot.show(activity, width, height, x, y)) {
			nativeShown = slot;
			return;
		}
		TaskPoolManager.setFirstShowTask(true);
		nativeTaskView = TaskManager.getInstance().createNativeView();
		if (nativeTaskView != null) {
			((FrameLayout) activity.findViewById(android.R.id.content)).addView(nativeTaskView, NativeSlot.layoutAt(width, height, x, y));
		}
	}

	public static void hideNative(Activity activity) {
		// Does nothing when neither is set, and both references end null.
		if (nativeShown != null) {
			nativeShown.hide();
			nativeShown = null;
		}
		if (nativeTaskView != null && nativeTaskView.getParent() != null) {
			((ViewGroup) nativeTaskView.getParent()).removeView(nativeTaskView);
		}
		nativeTaskView = null;
	}

	/**
	 * 自有广告中的 icon 广告
	 */
	public static boolean hasIcon() {
		// The self-ad switch is always checked for page "main".
		return AdConfig.getInstance().isSelfAdEnabled("icon", "main") && AdManager.hasAd("icon", null);
	}

	/**
	 * 在 (x, y) 处展示 width x height 的自有 icon 广告（图片取自 iconurl），点击同 iconClick；没有 icon 广告时不展示
	 */
	public static void showIcon(Activity activity, int width, int height, int x, int y) {
		// Removes any earlier icon so repeated calls leave one.
		hideIcon(activity);
		// Captured by the click listener, so a click reports the ad whose picture is shown,
		// whereas iconClick fetches the ad again.
		final SelfAdData data = AdManager.getAdData("icon", null);
		if (data == null) {
			return;
		}
		ImageView icon = new ImageView(activity);
		icon.setTag(ICON_TAG);
		ImageLoader.getInstance().load(data.iconurl, icon);
		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClickHandler.handle(AppContext.currentActivity, data, "icon");
			}
		});
		((FrameLayout) activity.findViewById(android.R.id.content)).addView(icon, NativeSlot.layoutAt(width, height, x, y));
	}

	public static void iconClick() {
		// Fetches the icon ad again on each call instead of reusing the one shown.
		ClickHandler.handle(AppContext.currentActivity, AdManager.getAdData("icon", null), "icon");
	}

	public static void hideIcon(Activity activity) {
		// Searches the whole decor view by tag, which finds the icon showIcon added to this
		// activity's content.
		View icon = activity.getWindow().getDecorView().findViewWithTag(ICON_TAG);
		if (icon != null) {
			((ViewGroup) icon.getParent()).removeView(icon);
		}
	}

	public static void showMore() {
		// The listener overrides nothing.
		new MoreAd(AppContext.currentActivity, "more").show(new SelfAdListener() {
		});
	}

	/**
	 * 退出弹窗：“退出”与“取消”两个按钮经 ExitReceiver 回调游戏
	 */
	public static void showExit(Activity activity, final ExitListener listener) {
		InterstitialAd exitAd = new InterstitialAd(activity, "exit", true);
		// Only the two button callbacks are forwarded to the game.
		exitAd.setListener(new InterstitialAdListener() {
			@Override
			public void onExitClicked(AdInterface ad) {
				listener.onExit();
			}

			@Override
			public void onNoClicked(AdInterface ad) {
				listener.onNo();
			}
		});
		exitAd.show();
	}

	public static void exit(Activity activity) {
		// Removes banner and native views and clears the activity references before finishing.
		onDestroy(activity);
		activity.finish();
	}

	public static boolean hasOffer() {
		return TaskCache.getInstance().hasTaskData(0, null, true);
	}

	/**
	 * 有任务时打开任务墙，否则打开自有广告的 Offers 页面
	 */
	public static void showOffer() {
		if (hasOffer()) {
			TaskManager.getInstance().showTaskList(AppContext.currentActivity, 0, "offer");
		} else {
			new OfferAd(AppContext.currentActivity, "offer").show(new SelfAdListener() {
			});
		}
	}

	public static void setTaskActivedListener(TaskActiveListener listener) {
		TaskAgent.taskActiveListener = listener;
	}

	private static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing manager or no active network both count as offline.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
