/*
 * Reports which task a dialog showed and whether the user chose to start it.
 */
package app.task;

import android.app.Dialog;

/**
 * 任务对话框结果回调
 */
public interface TaskDialogClickListener {
    public void onClick(Dialog dialog, TaskInfo taskInfo, boolean isStartTask);
}
