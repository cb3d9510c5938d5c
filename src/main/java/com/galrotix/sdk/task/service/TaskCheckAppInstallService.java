/*
 * Background service that, given a package name in the "packageNameKey" extra, looks for the
 * running task targeting that package. A task with zero experience time is checked immediately
 * through TaskManager. Otherwise a thread running AppInstallChecker is started, and a
 * SystemDialogReceiver listens for ACTION_CLOSE_SYSTEM_DIALOGS. The public static accessors expose
 * the private counters, the log tag, the sleep and the release step to those helpers. Every path
 * that finds nothing to check asks TaskManager to stop this service.
 */
package com.galrotix.sdk.task.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.text.TextUtils;

import java.util.List;

import app.task.AdLog;
import app.task.AppInstallChecker;
import app.task.SystemDialogReceiver;
import app.task.TaskInfo;
import app.task.TaskInfo.TaskState;
import app.task.TaskOffer;
import app.task.TaskManager;
import app.task.TaskPoolManager;
import app.task.TaskUtils;

public class TaskCheckAppInstallService extends Service {

	private Thread checkThread;
	private String logTag = "TaskCheckAppInstallService";
	private int waitCount = 0;
	private int maxWaitCount = 12;
	private BroadcastReceiver systemDialogReceiver;

	// Accessors used by the check thread and the dialog receiver
	public static int getWaitCount(TaskCheckAppInstallService service) {
		return service.waitCount;
	}

	/**
	 * Returns the value just stored, not the previous one.
	 */
	public static int setWaitCount(TaskCheckAppInstallService service,
			int waitCount) {
		service.waitCount = waitCount;
		return waitCount;
	}

	public static void callReleaseTaskState(TaskCheckAppInstallService service,
			Context context) {
		service.releaseTaskState(context);
	}

	public static int getMaxWaitCount(TaskCheckAppInstallService service) {
		return service.maxWaitCount;
	}

	public static String getLogTag(TaskCheckAppInstallService service) {
		return service.logTag;
	}

	public static void callSleepBriefly(TaskCheckAppInstallService service) {
		service.sleepBriefly();
	}

	// Returns the count before it is incremented
	public static int incrementWaitCount(TaskCheckAppInstallService service) {
		return service.waitCount++;
	}

	@Override
	public void onCreate() {

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {

			// A null intent, which a sticky restart can deliver, carries no package to check, so
			// the service is stopped.
			if (intent != null) {
				String pkgName = intent.getStringExtra("packageNameKey");
				AdLog.info(logTag + " onStartCommand pkgName:" + pkgName);
				startCheckForPackage(getApplicationContext(), pkgName);
			} else {
				releaseTaskState(getApplicationContext());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void startCheckForPackage(Context context, String packageName) {
		try {
			if (TextUtils.isEmpty(packageName)) {
				AdLog.info(logTag + " packageName is null");
				releaseTaskState(context);
			} else {
				// The counter restarts at 0 for every new package check.
				waitCount = 0;
				TaskInfo task = findRunningTask(packageName);

				if (task == null) {
					AdLog.info(logTag + " task is null");
					releaseTaskState(context);
				} else {

					TaskOffer taskContentBean = task.getTaskContentBean();
					String targetAppName = taskContentBean.getTarget_id();

					long exprienceTime = task.getCurTaskBranch()
							.getExprienceTime();

					// With no experience time there is nothing to wait for, so the check starts at
					// once and the service stops without creating a thread.
					if (exprienceTime == 0) {
						AdLog.info(logTag + " experience time is 0");
						TaskManager.getInstance().startTaskCheck(context, task);
						releaseTaskState(context);
					} else {

						// An earlier checker is interrupted and ends, and a new checker is always
						// started below.
						if (checkThread != null) {
							checkThread.interrupt();
							checkThread = null;
						}
						// The receiver is registered at most once while this field holds it, and
						// later commands reuse it.
						if (systemDialogReceiver == null) {
							systemDialogReceiver = createDialogReceiver();
							if (systemDialogReceiver != null) {
								IntentFilter filter = new IntentFilter(
										Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
								registerReceiver(systemDialogReceiver, filter);
							}
						}

						// Always true at this point, because the block above clears any earlier
						// thread.
						if (checkThread == null) {
							checkThread = new Thread(
									new AppInstallChecker(this, exprienceTime,
											task, context, targetAppName,
											taskContentBean));
							checkThread.start();
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void releaseTaskState(Context context) {
		TaskManager.getInstance().stopAppInstallCheckService(context);
	}

	private BroadcastReceiver createDialogReceiver() {
		// Stays null if construction throws, and the caller then skips registration.
		SystemDialogReceiver receiver = null;
		try {
			receiver = new SystemDialogReceiver(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return receiver;
	}

	private TaskInfo findRunningTask(String packageName) {
		try {
			List<TaskInfo> tasks = TaskPoolManager.loadCurrentTasks();

			if (tasks != null && tasks.size() > 0) {
				for (TaskInfo task : tasks) {
					String target_id = task.getTaskContentBean().getTarget_id();

					// Adds the same prefix to the target id so that both strings compare alike,
					// e.g. "package:com.example.app" against target "com.example.app", which
					// becomes "package:com.example.app".
					if (packageName.contains("package:")) {
						target_id = "package" + ":" + target_id;
					}

					if (packageName.equals(target_id)) {
						TaskState state = task.getTaskState();

						// A matching task that is not RUNNING is skipped and the loop continues.
						// The first running match is tracked as an install and returned.
						if (TaskState.RUNNING.equals(state)) {
							TaskUtils.trackInstall(task);
							return task;
						}
					}
				}
			}

		} catch (Exception e) {
			// Any failure, such as a null package name reaching contains, is logged and yields
			// null, so the caller stops the service.
			AdLog.error(logTag + " " + e.getMessage());
		}
		return null;
	}

	private void sleepBriefly() {
		try {
			// Sleeps 5000 ms. On interrupt it restores the interrupt flag so the calling thread
			// can still see it.
			Thread.sleep(1000 * 5);
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void onDestroy() {

		AdLog.info(logTag + " onDestroy");

		if (checkThread != null) {
			// Sets the counter to 14, past its maximum of 12. The receiver is unregistered only
			// inside this branch, that is, only when a checker thread was started.
			waitCount = maxWaitCount + 2;
			if (systemDialogReceiver != null) {
				unregisterReceiver(systemDialogReceiver);
				systemDialogReceiver = null;
			}
			checkThread = null;
		}

		super.onDestroy();
	}

}
