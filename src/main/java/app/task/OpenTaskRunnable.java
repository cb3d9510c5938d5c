/*
 * Carries the arguments of a showTaskDialog call so that run can replay them later.
 */
package app.task;

import android.app.Activity;

/**
 * Posted to the main thread to show the task dialog when showTaskDialog was called elsewhere.
 */
class OpenTaskRunnable implements Runnable {
    final TaskManager taskManager;
    final Activity activity;
    final TaskInfo task;
    final ActionCallback callback;
    final String openedFrom;

    OpenTaskRunnable(TaskManager taskManager, Activity activity, TaskInfo task, ActionCallback callback, String openedFrom) {
        this.taskManager = taskManager;
        this.activity = activity;
        this.task = task;
        this.callback = callback;
        this.openedFrom = openedFrom;
    }

    @Override
    public void run() {
        // An uncaught exception in a posted Runnable would crash the main thread, so it is logged
        // here instead.
        try {
            taskManager.showTaskDialog(activity, task, callback, openedFrom);
        } catch (Exception e) {
            AdLog.logException(e);
        }
    }
}
