/*
 * Verifies that queued tasks were actually performed, on a single background thread that runs
 * CheckRunnable. The tasks live in a static list shared with the static add methods. The add
 * methods clear the list and enqueue one task, and onStartCommand appends the running app tasks
 * from TaskCache. For each task, the thread sleeps the branch's experience time in seconds and
 * then dispatches on the task type. Success goes to completeTask, which marks the task COMPLETED,
 * persists it, tracks it, calls the reward callback and dequeues it; failure only dequeues it.
 * When the list is empty the thread waits, using the serviceThread object as the monitor that the
 * add methods notify.
 */
package com.galrotix.sdk.task.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.galrotix.sdk.task.ui.TaskShowMsg;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.task.AdLog;
import app.task.AppContext;
import app.task.CheckRunnable;
import app.task.FileUtils;
import app.task.TaskInfo;
import app.task.TaskInfo.TaskState;
import app.task.TaskBranch;
import app.task.TaskCache;
import app.task.TaskManager;
import app.task.TaskShareManager;
import app.task.TaskPoolManager;
import app.task.TaskUtils;

public class TaskCheckService extends Service {

	/**
	 * Null means no check thread exists. The object is also the monitor for wait and notify, so it
	 * must not be replaced while a thread waits on it.
	 */
	public static volatile Thread serviceThread;
	/**
	 * Copy-on-write, so the check thread's for-each loop runs over a snapshot while removals
	 * happen during the same pass.
	 */
	private static CopyOnWriteArrayList<TaskInfo> checkTasks;
	private static Activity currentActivity;

	@Override
	public void onCreate() {
		super.onCreate();

		try {
			// Prevents a second thread when the service is created again while the old one still
			// exists.
			if (serviceThread == null) {
				AdLog.info("TaskCheckService start service thread");
				serviceThread = new Thread(new CheckRunnable(this));
				serviceThread.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void runChecks(TaskCheckService service) {
		service.checkAllTasks();
	}

	public static void addCheckTaskWithContext(Context context, TaskInfo task) {
		AdLog.info("TaskCheckService addCheckTask context");
		try {
			// The share check and the install-check service are stopped before this task is
			// queued.
			TaskShareManager.stopShareCheck();
			TaskManager.getInstance().stopAppInstallCheckService(context);
			if (TaskManager.getInstance().isTaskFinished(task)) {
				AdLog.info("TaskCheckService is complete or close task");
			} else {
				TaskBranch curTaskBranch = task.getCurTaskBranch();
				if (curTaskBranch != null && curTaskBranch.isVerificationByApp()) {
					AdLog.info("TaskCheckService isVerificationByApp,so not complete task!");
				} else {
					// Clearing first leaves this task as the only one queued. When no thread
					// exists yet, the task itself is not added: the started service fills the list
					// from TaskCache in onStartCommand.
					if (checkTasks != null && checkTasks.size() > 0) {
						AdLog.info("TaskCheckService clear check taskList");
						checkTasks.clear();
					}
					if (checkTasks == null) {
						checkTasks = new CopyOnWriteArrayList<TaskInfo>();
					}

					if (serviceThread != null) {
						checkTasks.add(task);
						notifyCheckThread();
					} else {
						// 启动服务
						TaskManager.getInstance()
								.startTaskCheckService(context);
					} 
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same flow as addCheckTaskWithContext, except that this method also remembers the activity
	 * for the reward callback.
	 */
	public static void addCheckTaskWithActivity(Activity activity,
			TaskInfo task) {

		try {
			AdLog.info("TaskCheckService addCheckTask activity");
			TaskShareManager.stopShareCheck();
			TaskManager.getInstance().stopAppInstallCheckService(activity);
			if (TaskManager.getInstance().isTaskFinished(task)) {
				AdLog.info("TaskCheckService is complete or close task");
			} else {
				TaskBranch curTaskBranch = task.getCurTaskBranch();
				if (curTaskBranch != null && curTaskBranch.isVerificationByApp()) {
					AdLog.info("TaskCheckService isVerificationByApp,so not complete task!");
				} else {
					if (checkTasks != null && checkTasks.size() > 0) {
						AdLog.info("TaskCheckService clear check taskList");
						checkTasks.clear();
					}
					// Used for the reward callback. completeTask falls back to
					// AppContext.topActivity when this is null.
					currentActivity = activity;
					if (checkTasks == null) {
						checkTasks = new CopyOnWriteArrayList<TaskInfo>();
					}

					if (serviceThread != null) {
						checkTasks.add(task);
						notifyCheckThread();
					} else {
						// 启动服务
						TaskManager.getInstance()
								.startTaskCheckService(activity);
					}
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the check thread. It sleeps each task's experience time, then checks the task; with
	 * nothing queued it waits until notified. CheckRunnable calls it again for the next pass.
	 */
	private void checkAllTasks() {
		try {

			if (checkTasks != null && checkTasks.size() > 0) {
				AdLog.info("TaskCheckService checkTasks size:"
						+ checkTasks.size());
				// A task with no current branch is skipped without sleeping and stays in the list.
				for (TaskInfo task : checkTasks) {

					if (task != null) {
						TaskBranch curTaskBranch = task.getCurTaskBranch();
						if (curTaskBranch != null) {
							long exprienceTime = curTaskBranch
									.getExprienceTime();

							AdLog.info("TaskCheckService checkTask taskId:"
									+ task.getId());
							sleepCheckThread(exprienceTime);
							checkTask(task, exprienceTime);
						}

					}
				}
			} else {
				// With an empty list, the thread blocks in waitCheckThread rather than looping.
				waitCheckThread();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		try {
			// Android calls onCreate before the first onStartCommand, so the thread normally
			// exists by this point. Running tasks are appended without clearing the list.
			if (checkTasks == null) {
				checkTasks = new CopyOnWriteArrayList<TaskInfo>();
			}
			List<TaskInfo> runningAppTasks = TaskCache.getInstance()
					.getRunningAppTasks(getApplicationContext());

			if (runningAppTasks != null && runningAppTasks.size() > 0) {
				checkTasks.addAll(runningAppTasks);

				if (serviceThread != null) {
					notifyCheckThread();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void checkTask(TaskInfo task, long value) {

		try {
			AdLog.info("TaskCheckService start to check task....");
			// A task with no content, an empty type or an unknown type is dequeued without
			// completion.
			if (task.getTaskContentBean() == null) {
				removeCheckTask(task, false);
			} else {
				String tasktype = task.getTaskContentBean().getTasktype();
				if (TextUtils.isEmpty(tasktype)) {
					removeCheckTask(task, false);
				} else {
					if ("share".equals(tasktype)) {
						// Share tasks complete as soon as their experience time has passed, with
						// no package or foreground check.
						completeShareTask(task);
					} else if ("web".equals(tasktype)) {
						checkWebTask(task, value);
					} else if ("app".equals(tasktype)) {
						checkAppTask(task, value);
					} else if ("follow".equals(tasktype)) {
						checkFollowTask(task, value);
					} else if ("shop".equals(tasktype)) {
						checkShopTask(task, value);
					} else if ("read".equals(tasktype)) {
						checkReadTask(task, value);
					} else {
						removeCheckTask(task, false);
					}
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void completeShareTask(TaskInfo task) {
		completeTask(task);
	}

	private void checkFollowTask(TaskInfo task, long value) {
		try {
			// SDK_INT above 23 means API 24 and later, where every type goes to
			// checkForegroundTask. Below that, if neither the browser nor the target package is
			// installed, the follow task stays queued and is checked again on the next pass.
			if (android.os.Build.VERSION.SDK_INT > 23) {
				checkForegroundTask(task, value);
			} else {
				String realBrowser = task.getRealBrowser();

				boolean appInstalled = FileUtils.isAppInstalled(
						getApplication(), realBrowser);
				if (appInstalled) {
					checkTaskPage(task, realBrowser, value);
				} else {
					String target_pkgname = task.getTaskContentBean()
							.getTarget_pkgname();
					appInstalled = FileUtils.isAppInstalled(getApplication(),
							target_pkgname);
					if (appInstalled) {
						checkTaskPage(task, target_pkgname, value);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void checkReadTask(TaskInfo task, long value) {
		try {
			if (android.os.Build.VERSION.SDK_INT > 23) {
				checkForegroundTask(task, value);
			} else {
				String realBrowser = task.getRealBrowser();

				// With no browser set, only the target package is tried. Unlike follow and shop
				// tasks, a read task with neither app installed is dequeued.
				if (!TextUtils.isEmpty(realBrowser)) {
					boolean appInstalled = FileUtils.isAppInstalled(
							getApplication(), realBrowser);
					if (appInstalled) {
						checkTaskPage(task, realBrowser, value);
					} else {
						String target_pkgname = task.getTaskContentBean()
								.getTarget_pkgname();
						appInstalled = FileUtils.isAppInstalled(
								getApplication(), target_pkgname);
						if (appInstalled) {
							checkTaskPage(task, target_pkgname, value);
						} else {
							removeCheckTask(task, false);
						}
					}
				} else {
					String target_pkgname = task.getTaskContentBean()
							.getTarget_pkgname();
					boolean appInstalled = FileUtils.isAppInstalled(
							getApplication(), target_pkgname);
					if (appInstalled) {
						checkTaskPage(task, target_pkgname, value);
					} else {
						removeCheckTask(task, false);
					}
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void checkShopTask(TaskInfo task, long value) {
		try {
			if (android.os.Build.VERSION.SDK_INT > 23) {
				checkForegroundTask(task, value);
			} else {
				String realBrowser = task.getRealBrowser();
				boolean appInstalled = FileUtils.isAppInstalled(
						getApplication(), realBrowser);

				if (appInstalled) {
					checkTaskPage(task, realBrowser, value);
				} else {
					String target_pkgname = task.getTaskContentBean()
							.getTarget_pkgname();
					appInstalled = FileUtils.isAppInstalled(getApplication(),
							target_pkgname);
					if (appInstalled) {
						checkTaskPage(task, target_pkgname, value);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void checkAppTask(TaskInfo task, long value) {
		try {
			if (android.os.Build.VERSION.SDK_INT > 23) {
				checkForegroundTask(task, value);
			} else {
				String target_id = task.getTaskContentBean().getTarget_id();

				boolean appInstalled = FileUtils.isAppInstalled(
						getApplication(), target_id);
				if (appInstalled) {
					checkTaskPage(task, target_id, value);
				} else {
					// The target id is used as the package name; if that app is not installed, the
					// task is dequeued.
					removeCheckTask(task, false);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void checkWebTask(TaskInfo task, long value) {
		try {
			if (android.os.Build.VERSION.SDK_INT > 23) {
				checkForegroundTask(task, value);
			} else {
				String realBrowser = task.getRealBrowser();
				boolean appInstalled = FileUtils.isAppInstalled(
						getApplication(), realBrowser);

				if (appInstalled) {
					checkTaskPage(task, realBrowser, value);
				} else {
					// Falls back to this app's own package when the browser is not installed.
					String pkgName = "";
					pkgName = getPackageName();
					checkTaskPage(task, pkgName, value);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void checkTaskPage(TaskInfo task, String targetId, long value) {
		try {
			if (android.os.Build.VERSION.SDK_INT > 23) {
				checkForegroundTask(task, value);
			} else {
				// Below API 24, the target package must own the top activity before the foreground
				// check runs.
				boolean foreground = FileUtils.isTopActivityPackage(
						getApplication(), targetId);
				if (foreground) {
					checkForegroundTask(task, value);
				} else {
					// Off the task page, a task with zero experience time still completes; any
					// other task is dequeued. For example, value 30 with the user elsewhere is
					// dequeued.
					if (value == 0) {
						completeTask(task);

					} else {
						AdLog.info("TaskCheckService current page not task page! "
								+ targetId);
						removeCheckTask(task, false);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void checkForegroundTask(TaskInfo task, long value) {
		// A positive experience time also requires FileUtils.isTaskStillValid. For example, 30 s
		// of sleep followed by a valid task completes it, while 0 completes it without any check.
		if (value > 0) {
			boolean isTaskOpen = FileUtils.isTaskStillValid(task);

			if (isTaskOpen) {
				completeTask(task);
			} else {
				removeCheckTask(task, false);
			}
		} else {
			completeTask(task);
		}

	}

	/**
	 * A task added during a sleep or a check pass is picked up on the next pass, since it is
	 * already in the list; the notify then finds no waiting thread.
	 */
	private static void notifyCheckThread() {

		try {
			// notify needs the monitor. If serviceThread became null meanwhile, synchronized
			// throws NullPointerException, and the catch logs it.
			synchronized (serviceThread) {
				AdLog.info("TaskCheckService notify service thread");
				serviceThread.notify();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Blocks until notifyCheckThread while nothing is queued. wait() needs serviceThread's monitor,
	 * hence the synchronized block, in which the list is read so that no notify is missed; an
	 * interrupt is logged and the method returns.
	 */
	private void waitCheckThread() {

		try {
			if (serviceThread != null) {
				synchronized (serviceThread) {
					// The empty check sits inside the lock, so a notify sent after a task is added
					// cannot fall between the check and the wait.
					if (checkTasks == null || checkTasks.isEmpty()) {
						AdLog.info("TaskCheckService service thread is waiting");
						serviceThread.wait();
					}
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void sleepCheckThread(long experienceTime) {
		long time = experienceTime;

		// Negative times are clamped to 0, and the unit is seconds: 30 becomes a sleep of 30000
		// ms.
		if (time < 0) {
			time = 0;
		}

		try {
			if (serviceThread != null) {
				AdLog.info("TaskCheckService service thread is sleeping "
						+ time + " second");

				Thread.sleep(1000 * time);
			}
		} catch (InterruptedException e) {
			// An interrupt dequeues every task and re-enters checkAllTasks, which finds the list
			// empty and waits.
			try {
				AdLog.info("TaskCheckService interrupted check thread");

				if (checkTasks != null && checkTasks.size() > 0) {
					for (TaskInfo task : checkTasks) {
						AdLog.info("TaskCheckService remove check task array");
						checkTasks.remove(task);
					}

					checkAllTasks();
				}

			} catch (Exception e1) {
				e1.printStackTrace();
			}

		}
	}

	private void removeCheckTask(TaskInfo excuteTask, boolean isComplete) {
		// Matches by id rather than by reference, and removes only the first match.
		for (TaskInfo checkTask : checkTasks) {
			if (checkTask == null) {
				continue;
			}
			String targetId = excuteTask.getId();
			String taskId = checkTask.getId();
			if (!TextUtils.isEmpty(taskId) && taskId.equals(targetId)) {
				AdLog.info("TaskCheckService task:"
						+ excuteTask.getName()
						+ " remove the task from check task array");
				checkTasks.remove(checkTask);
				break;
			}
			if (!isComplete) {
				// Reached only for an entry whose id did not match. When called from a failed
				// check with the list already emptied, the thread blocks here.
				if (checkTasks == null || checkTasks.size() <= 0) {
					waitCheckThread();
				}
			}
		}
	}

	private void completeTask(TaskInfo task) {

		try {
			TaskState taskState = task.getTaskState();
			// A task already COMPLETED or CLOSE is neither rewarded again nor dequeued here.
			if (!TaskState.COMPLETED.equals(taskState)
					&& !TaskState.CLOSE.equals(taskState)) {
				task.setTaskState(TaskState.COMPLETED);

				// The state is persisted and the task recorded as complete before tracking and the
				// reward callback.
				TaskPoolManager.updateTaskState(task);
				TaskPoolManager.addCompleteTask(task);
				TaskUtils.trackComplete(task);

				if (currentActivity == null) {
					currentActivity = AppContext.topActivity;
				}

				TaskShowMsg.callbackRewards(currentActivity, task);

				if (checkTasks != null && checkTasks.size() > 0) {
					// Passing true keeps removal from blocking the check thread in
					// waitCheckThread.
					removeCheckTask(task, true);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		AdLog.info("destroy checkService!");
		// The running thread, no longer serviceThread, is woken if it waits and ends after its
		// current pass; the next onCreate starts a new one.
		Thread thread = serviceThread;
		if (thread != null) {
			serviceThread = null;
			synchronized (thread) {
				thread.notify();
			}
		}

		if (currentActivity != null) {
			currentActivity = null;
		}

		// The add methods and onStartCommand recreate the list on demand.
		if (checkTasks != null) {
			checkTasks.clear();
			checkTasks = null;
		}

		if (currentActivity != null) {
			currentActivity = null;
		}
	}

}
