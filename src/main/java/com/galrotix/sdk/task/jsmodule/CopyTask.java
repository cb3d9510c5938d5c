/*
 * Copies a string to the clipboard on AppContext.handler after a delay, then shows a success
 * message. Any exception from copying or from showing the message is logged and not thrown.
 */
package com.galrotix.sdk.task.jsmodule;

import com.galrotix.sdk.task.ui.TaskShowMsg;
import com.galrotix.sdk.task.ui.WebActivity;

import app.task.AdLog;
import app.task.AppContext;
import app.task.FileUtils;
import app.task.TaskResources;

/**
 * Copies a verification code from the page to the clipboard and tells the user.
 */
public class CopyTask implements Runnable {
    private final WebActivity activity;
    private final String data;

    public CopyTask(WebActivity activity, String data) {
        this.activity = activity;
        this.data = data;
    }

    /**
     * Copies after delayMillis, on the main thread.
     */
    public void execute(int delayMillis) {
        // Posts this Runnable itself, so each execute call produces one copy; calling it twice
        // copies twice.
        AppContext.handler.postDelayed(this, delayMillis);
    }

    @Override
    public void run() {
        // The success message is reached only when the copy did not throw.
        try {
            FileUtils.copyToClipboard(activity, data);
            new TaskShowMsg().showMsg(activity, TaskResources.getCopySuccessMessage());
        } catch (Exception e) {
            AdLog.error("CopyTask copy error:" + e.getMessage());
        }
    }
}
