/*
 * Receiver for the system-dialogs-closed broadcast, tied to one install-check service. Each
 * broadcast's reason is logged. When the reason is "homekey" or "recentapps", the service's wait
 * counter is set back to 0, so the install check waits again from the start.
 */
package app.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galrotix.sdk.task.service.TaskCheckAppInstallService;

/**
 * Registered by TaskCheckAppInstallService for ACTION_CLOSE_SYSTEM_DIALOGS. When the user goes
 * Home or to Recents (maybe to open the installed app) the install checker's wait starts again.
 */
public class SystemDialogReceiver extends BroadcastReceiver {
    final TaskCheckAppInstallService service;

    public SystemDialogReceiver(TaskCheckAppInstallService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // reason may be null; the equals calls below are written on the literals, so a null reason
        // only logs "null" and changes nothing.
        String reason = intent.getStringExtra("reason");
        AdLog.info(TaskCheckAppInstallService.getLogTag(service) + " system dialog reason:" + reason);
        if ("homekey".equals(reason) || "recentapps".equals(reason)) {
            // Other reasons, such as the ones for calls or the lock screen, leave the counter as
            // it is.
            TaskCheckAppInstallService.setWaitCount(service, 0);
        }
    }
}
