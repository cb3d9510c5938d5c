/*
 * Holds the data of one install check and runs its wait loop through static accessors of
 * TaskCheckAppInstallService, which owns the wait counter, the sleep and the task state. When the
 * loop ends, either by detection or by reaching the maximum count, the service releases the task
 * state. An interrupt returns before that release.
 */
package app.task;

import android.content.Context;
import android.os.Build;

import com.galrotix.sdk.task.service.TaskCheckAppInstallService;

/**
 * Runs on TaskCheckAppInstallService's thread after the target app was installed: it polls every
 * 5 seconds, at most maxWaitCount times, for the target app to come to the front, then hands the
 * task to the task check (which times the experience). Stopping the service ends the polling, and
 * a newer check of the service ends this one.
 */
public class AppInstallChecker implements Runnable {
    final TaskCheckAppInstallService service;
    final long exprienceTime;
    final TaskInfo task;
    final Context context;
    final String targetAppName;
    final TaskOffer taskContentBean;

    public AppInstallChecker(TaskCheckAppInstallService service, long exprienceTime, TaskInfo task,
                             Context context, String targetAppName, TaskOffer taskContentBean) {
        this.service = service;
        this.exprienceTime = exprienceTime;
        this.task = task;
        this.context = context;
        this.targetAppName = targetAppName;
        this.taskContentBean = taskContentBean;
    }

    @Override
    public void run() {
        String tag = TaskCheckAppInstallService.getLogTag(service);
        // The counter lives on the service, not on this object; the loop keeps running while the
        // returned count stays below the service's maximum.
        while (TaskCheckAppInstallService.incrementWaitCount(service)
                < TaskCheckAppInstallService.getMaxWaitCount(service)) {
            TaskCheckAppInstallService.callSleepBriefly(service);
            // A newer check of the service took over: it checks and releases.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            // Above API 23 the top package can't be read, so the target counts as opened.
            boolean opened = Build.VERSION.SDK_INT > 23
                    || FileUtils.isTopActivityPackage(context, targetAppName);
            AdLog.info(tag + " target:" + targetAppName + " opened:" + opened
                    + " exprienceTime:" + exprienceTime);
            if (opened) {
                // Only the first detection starts the check; break then falls through to the
                // release below.
                TaskManager.getInstance().startTaskCheck(context, task);
                break;
            }
        }
        TaskCheckAppInstallService.callReleaseTaskState(service, context);
    }
}
