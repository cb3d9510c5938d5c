/*
 * Polls on its own thread whether the share target's page is shown, and confirms the task once it
 * is. Each miss waits through the owner, bumps the shared static retry counter and checks again
 * until the counter hits the stop limit, then resets the counter and clears the shared thread
 * reference.
 */
package app.task;

import android.app.Activity;

class ShareRetryRunnable implements Runnable {
    final Activity activity;
    final String targetPkg;
    final TaskInfo task;
    final TaskShareManager owner;

    ShareRetryRunnable(TaskShareManager owner, Activity activity, String targetPkg, TaskInfo task) {
        this.owner = owner;
        this.activity = activity;
        this.targetPkg = targetPkg;
        this.task = task;
    }

    @Override
    public void run() {
        AdLog.info(owner.tag + " hostPkgName:" + activity.getPackageName());
        // A counter already at or past the limit, as set by stopShareCheck, ends polling without
        // confirming the task.
        if (TaskShareManager.retryCount >= TaskShareManager.stopRetryCount) {
            AdLog.info(owner.tag + " stop check share task :" + TaskShareManager.retryCount);
        } else if (AppUtils.isTargetPageShown(activity, targetPkg)) {
            AdLog.info(owner.tag + " target page：" + targetPkg);
            TaskShareManager.onShareConfirmed(activity, task);
        } else {
            owner.waitBeforeRetry();
        	TaskShareManager.retryCount ++;
        	AdLog.info(owner.tag + " task share retry count:" + TaskShareManager.retryCount);
        	if (TaskShareManager.retryCount < TaskShareManager.stopRetryCount) {
        		AdLog.info(owner.tag + " continue to check share ");
        		run();
        	} else {
        		TaskShareManager.retryCount = 0;
            	TaskShareManager.shareThread = null; 
        	}
        }
    }
}
