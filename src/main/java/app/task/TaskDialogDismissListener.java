/*
 * Dismiss listener for the task dialog. However the dialog closes, it asks TaskManager to clear
 * its shown-dialog state and only logs a failure. The activity and task it stores are never read
 * in the code here.
 */
package app.task;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Clears the shown-task state when the task dialog is dismissed by the user.
 */
class TaskDialogDismissListener implements DialogInterface.OnDismissListener {
    final TaskManager taskManager;
    final Activity activity;
    final TaskInfo task;

    TaskDialogDismissListener(TaskManager taskManager, Activity activity, TaskInfo task) {
        this.taskManager = taskManager;
        this.activity = activity;
        this.task = task;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            // This runs on every dismissal, including the one StartTaskDialogListener triggers
            // before opening a task.
            taskManager.clearDialogState();
        } catch (Exception e) {
            AdLog.logException(e);
        }
    }
}
