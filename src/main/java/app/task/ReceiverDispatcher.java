package app.task;

import android.content.Context;
import android.content.Intent;

import com.galrotix.sdk.task.service.TaskCheckAppInstallService;

/**
 * Routes TaskReceiver's broadcasts: an installed package goes to the install check, a
 * notification tap opens its task.
 */
public class ReceiverDispatcher {
    private static final String TAG = "ReceiverDispatcher";
    private static ReceiverDispatcher instance;

    private ReceiverDispatcher() {
    }

    public static synchronized ReceiverDispatcher getInstance() {
        if (instance == null) {
            instance = new ReceiverDispatcher();
        }
        return instance;
    }

    public void dispatch(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        String action = intent.getAction();
        AdLog.info(TAG + " action:" + action);
        try {
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                Intent service = new Intent(context, TaskCheckAppInstallService.class);
                // "package:<name>", the form the service matches.
                service.putExtra("packageNameKey", intent.getDataString());
                context.startService(service);
            } else if ("com.android.app.START_REFERRER".equals(action)) {
                TaskInfo task = TaskCache.getInstance().findStoredTaskById(intent.getStringExtra("id"));
                if (task != null) {
                    TaskManager.getInstance().openTaskWeb(context, task, TaskUtils.enterTypeToCode("oneTask"));
                }
            }
        } catch (Exception e) {
            AdLog.error(TAG + " dispatch error:" + e.getMessage());
        }
    }
}
