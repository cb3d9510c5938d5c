/*
 * Decides per broadcast action what happens. A package-added broadcast starts
 * TaskCheckAppInstallService with the package data. A START_REFERRER broadcast finds its task by
 * id, adds it to today's list when needed, and opens the task page. Other actions are only logged.
 */
package app.task;

import android.content.Context;
import android.content.Intent;

import com.galrotix.sdk.task.service.TaskCheckAppInstallService;

import java.util.ArrayList;
import java.util.List;

/**
 * Routes TaskReceiver's broadcasts: an installed package goes to the install check, a
 * notification tap opens its task.
 */
public class ReceiverDispatcher {
    private static final String TAG = "ReceiverDispatcher";
    private static ReceiverDispatcher instance;

    private ReceiverDispatcher() {
    }

    /**
     * Created lazily under the class lock, so concurrent first calls share one instance.
     */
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
            // Comparing from the constant's side keeps a null action from throwing.
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                Intent service = new Intent(context, TaskCheckAppInstallService.class);
                // "package:<name>", the form the service matches.
                service.putExtra("packageNameKey", intent.getDataString());
                context.startService(service);
            } else if ("com.android.app.START_REFERRER".equals(action)) {
                String id = intent.getStringExtra("id");
                // A task already stored is opened as it is, so it is never added twice.
                TaskInfo task = TaskCache.getInstance().findStoredTaskById(id);
                if (task == null) {
                    // The notification's task comes from the whole available pool (TaskNotifier); it
                    // joins today's list, where the task page and its checks look it up.
                    task = TaskCache.getInstance().findTaskById(TaskPoolManager.loadAvailableTasks(), id);
                    if (task != null) {
                        List<TaskInfo> today = TaskPoolManager.loadCurrentTasks();
                        // Copied into a new list so the add works even if the loaded list cannot
                        // be changed.
                        today = today == null ? new ArrayList<TaskInfo>() : new ArrayList<>(today);
                        today.add(task);
                        TaskPoolManager.saveCurrentTasks(today);
                    }
                }
                // An id found in neither place opens nothing.
                if (task != null) {
                    TaskManager.getInstance().openTaskWeb(context, task, TaskUtils.enterTypeToCode("oneTask"));
                }
            }
        } catch (Exception e) {
            // Only logged, so a failing dispatch never reaches the caller.
            AdLog.error(TAG + " dispatch error:" + e.getMessage());
        }
    }
}
