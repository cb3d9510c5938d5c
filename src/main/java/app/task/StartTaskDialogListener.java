/*
 * Click handler for the task dialog. Any button first dismisses the dialog, and only the start
 * button then asks TaskManager to open the task with the stored activity and entry type. Errors
 * are logged rather than thrown, so a failed open never crashes the click.
 */
package app.task;

import android.app.Activity;
import android.app.Dialog;

/**
 * The task dialog's buttons: both close the dialog, and the start button opens the task.
 */
class StartTaskDialogListener implements TaskDialogClickListener {
    final TaskManager taskManager;
    final Activity activity;
    final String enterType;

    StartTaskDialogListener(TaskManager taskManager, Activity activity, String enterType) {
        this.taskManager = taskManager;
        this.activity = activity;
        this.enterType = enterType;
    }

    @Override
    public void onClick(Dialog dialog, TaskInfo taskInfo, boolean isStartTask) {
        try {
            if (dialog != null) {
                // The dialog is dismissed before the task opens, so it does not stay over the
                // opened page.
                dialog.dismiss();
            }
            if (isStartTask) {
                // enterType is passed through unchanged from the constructor.
                taskManager.openTaskWeb(activity, taskInfo, enterType);
            }
        } catch (Exception e) {
            AdLog.logException(e);
        }
    }
}
