/*
 * Exposes static handlers that a web page calls through the JavaScript bridge module named
 * "offer". Each handler takes the hosting activity and one string argument from the page, and
 * passes the work to OfferModuleManager, TaskManager, TaskCache or TaskPoolManager. Getter
 * handlers return a JSON string, and the void handlers trigger navigation, copying or task
 * execution. Exceptions are caught and printed, so a failed getter returns its default, either ""
 * or null. The only shared state is startTime: gotoTaskDetial sets it, and getTaskDetailData reads
 * it to log how long the detail page took to load.
 */
package com.galrotix.sdk.task.jsmodule;

import android.app.Activity;
import android.text.TextUtils;

import com.galrotix.sdk.base.utils.jsbridge.JsModule;
import com.galrotix.sdk.task.ui.TaskShowMsg;
import com.galrotix.sdk.task.ui.WebActivity;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import app.task.AdLog;
import app.task.AppContext;
import app.task.FileUtils;
import app.task.OfferModuleManager;
import app.task.TaskActionManager;
import app.task.TaskInfo;
import app.task.TaskCache;
import app.task.TaskResources;
import app.task.TaskManager;
import app.task.TaskPoolManager;
import app.task.TaskUtils;

public class OfferModule implements JsModule {

	private static final String TAG = "Task_OfferModule";
	/**
	 * Epoch milliseconds of the last handled task click. If getTaskDetailData runs before any
	 * click, the logged load time is the full current epoch value.
	 */
	private static long startTime = 0;

	@Override
	public String getModuleName() {
		return "offer";
	}

	public static String getOfferDatas(WebActivity activity, String data) {
		AdLog.info(TAG + " Fantasy 1");
		// Returned unchanged when the manager yields no JSON or throws, so the page receives ""
		// rather than null.
		String headJson = "";

		try {
			JSONObject taskListJson = OfferModuleManager.getInstance()
					.getActivityTaskJson(activity);
			if (taskListJson != null) {
				headJson = taskListJson.toString();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return headJson;
	}

	public static void gotoMarket(WebActivity activity, String data) {
		AdLog.info(TAG + " Fantasy 2");
	}

	public static void exit(WebActivity activity, String data) {
		try {
			AdLog.info(TAG + " Fantasy 3");
			// A null activity throws NullPointerException here, and the catch only prints it.
			activity.finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void gotoTaskDetial(WebActivity activity, String taskId) {
		AdLog.info(TAG + " Fantasy 4");
		// A null activity or an empty id is ignored, and startTime is then left at its previous
		// value.
		if (activity != null && !TextUtils.isEmpty(taskId)) {
			startTime = System.currentTimeMillis();
			OfferModuleManager.getInstance().handleTaskClick(activity, taskId);
		}
	}

	public static String getTaskDetailData(WebActivity activity, String data) {
		AdLog.info(TAG + " Fantasy 5, js loading time :"
				+ (System.currentTimeMillis() - startTime) + " ms");
		// Stays null when loadTaskDetailTemplate returns null, because toString then throws
		// NullPointerException. Only that exception is caught, so any other exception reaches the
		// caller.
		String headJson = null;

		try {
			headJson = OfferModuleManager.getInstance()
					.loadTaskDetailTemplate(activity).toString();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		return headJson;
	}

	public static void gotoFollow(WebActivity activity, String data) {
		AdLog.info(TAG + " Fantasy 6");
	}

	public static void startAction(WebActivity activity, String taskId) {

		try {
			AdLog.info(TAG + " Fantasy 7");
			if (activity != null && !TextUtils.isEmpty(taskId)) {
				OfferModuleManager.getInstance().startTaskDirectly(activity,
						taskId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void gotoOffer(WebActivity activity, String data) {

		try {
			AdLog.info(TAG + " Fantasy 8:" + data);
			OfferModuleManager.getInstance().closeTaskDetail(activity);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void identifyingCode(WebActivity activity, String data) {
		try {
			AdLog.info(TAG + "验证码:" + data);
			// CopyTask is created and executed on the UI thread, capturing the activity and the
			// page data.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					CopyTask task = new CopyTask(activity, data);
					task.execute(0);
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void showRuleDetailCallBack(WebActivity activity, String data) {
		if (activity != null) {
			// Only sets the flag on the activity; a null activity is ignored.
			activity.isShowRuleDialog = true;
		}
	}

	public static void copyToClipboard(WebActivity activity, String taskId) {
		try {
			if (!TextUtils.isEmpty(taskId)) {
				// If no task is stored under this id, or it has no current branch, a
				// NullPointerException skips the copy, the message and the tracking, and the catch
				// logs it. On success the steps run in order: copy to the clipboard, show the
				// toast, then track.
				TaskInfo taskBean = TaskCache.getInstance()
						.findStoredTaskById(taskId);
				String detailCopy = taskBean.getCurTaskBranch()
						.getDetail_copy();

				AdLog.info(TAG + " Fantasy copy");
				FileUtils.copyToClipboard(activity, detailCopy);
				new TaskShowMsg().showMsg(activity, TaskResources.getCopySuccessMessage());
				TaskUtils.trackCopyData(activity, taskBean);
			}

		} catch (Exception e) {
			AdLog.info(TAG + "复制内容出错!");
			e.printStackTrace();
		}
	}

	public static String getHeadAttribute(WebActivity activity, String data) {
		String headJson = "";

		try {
			// Unchecked cast of the cached entry; a non-map value throws ClassCastException, and
			// the method returns "".
			Map<String, Object> headAttr = (Map<String, Object>) AppContext.cache
					.get("headAttribute");
			JSONObject attr = new JSONObject();
			// Without cached attributes, the header falls back to the resource title and a fixed
			// red colour; the key spellings must match what the page reads.
			if (headAttr == null) {
				attr.put("headTitle", TaskResources.getHeadTitle());
				attr.put("backgroudColor", "#DC2625");
			} else {
				Set<String> keys = headAttr.keySet();
				for (String key : keys) {
					// Only this key's value is passed through FileUtils.loadImageData, and the
					// result is stored under the same key. A non-string value throws and empties
					// the result.
					if (key.equals("backgroudimg")) {
						String value = (String) headAttr.get(key);
						String bgImg = FileUtils.loadImageData(value);
						attr.put(key, bgImg);
						AdLog.info(TAG + " task title bg img:" + bgImg);
					} else {
						attr.put(key, headAttr.get(key));
					}
				}

			}

			// These are put after the cached keys, so they replace any cached entries with the
			// same names.
			attr.put("earnRewards", TaskResources.getEarnRewardsText());
			attr.put("copyButton", TaskResources.getCopyButtonText());
			attr.put("headDetail", TaskResources.getHeadDetail());
			headJson = attr.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return headJson;
	}

	public static String getShowLocationTaskData(Activity activity, String data) {
		String taskData = "";

		try {

			TaskInfo task = TaskPoolManager.getPendingTask();

			if (task == null) {
				AdLog.info(TAG + " getShowLocationTaskData, task is null");
			} else {
				AdLog.info(TAG + " getShowLocationTaskData, page:"
						+ task.getInterstitialPage() + " enterType:"
						+ task.getEnterType());

				// The interstitial home handling runs only when the pending task's enter type
				// equals "102".
				if ("102".equals(task.getEnterType())) {
					OfferModuleManager.getInstance().handleInterstitialHome(
							task);
				}

				JSONObject json = task.getTaskJson();
				if (json != null) {
					taskData = json.toString();
				}

				AdLog.info(TAG + " getShowLocationTaskData taskId:"
						+ task.getId() + " data:" + taskData + " page:"
						+ task.getInterstitialPage());
			}

		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		return taskData;
	}

	public static void startExcuteTask(Activity activity, String msg) {

		// An empty message does nothing at all; the dialog is not closed either.
		boolean isMsgEmpty = TextUtils.isEmpty(msg);

		try {
			if (!isMsgEmpty) {
				AdLog.info(TAG + " startExcuteTask showLocation msg:" + msg);
				TaskInfo task = OfferModuleManager.getInstance()
						.parseTaskFromMessage(msg);
				if (task != null) {
					AdLog.info(TAG + " task is null,taskId:" + task.getId());
				} else {
					AdLog.info(TAG + " task is null");
				}

				// Runs even when parsing returned null, before the finished check.
				OfferModuleManager.getInstance().handleInterstitialState(task);

				TaskManager.getInstance().closeDialog();

				if (TaskManager.getInstance().isTaskFinished(task)) {
					AdLog.info(TAG + " is complete or close task");
				} else {

					// If the banner rule ran, nothing else is opened. Otherwise the task opens
					// either in a web view, marked single-show first, or through TaskManager with
					// its own enter type.
					boolean isExecuted = OfferModuleManager.getInstance()
							.showBannerRuleIfNeeded(activity, task);

					if (!isExecuted) {
						if (task.getTaskContentBean().isRunByWebView()) {
							AdLog.info(TAG + " execute rule task by web");
							task.setSingleShow(true);
							new TaskActionManager().openWebViewTask(activity,
									task);
						} else {
							TaskManager.getInstance().openTaskWeb(activity,
									task, task.getEnterType());
						}
					}

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
