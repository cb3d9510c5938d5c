/*
 * Posts a notification for the highest-weight available task of one type. Available tasks are
 * loaded from the pool, narrowed to the type through the cache and sorted by descending weight;
 * the first is then passed through the notification helper to build a referrer intent, a pending
 * intent and a builder, in that order, before it is shown. Nothing is posted when either list is
 * empty.
 */
package app.task;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.util.Collections;
import java.util.List;

public class TaskNotifier {
    public static void showTopTaskNotification(Context context, String taskType) {
        new TaskPoolManager();
        List<TaskInfo> infos = TaskPoolManager.loadAvailableTasks();
        if (infos != null && infos.size() > 0) {
            infos = TaskCache.getInstance().filterTasksByType(infos, taskType);
            if (infos != null && infos.size() > 0) {
                Collections.sort(infos, new WeightComparator());
                TaskInfo taskInfo = infos.get(0);
                if (taskInfo != null) {
                    Intent intent = NotificationHelper.getInstance().buildReferrerIntent(context, taskType, taskInfo);
                    PendingIntent pendingIntent = NotificationHelper.getInstance().createPendingIntent(context, intent);
                    NotificationCompat.Builder builder = NotificationHelper.getInstance().buildNotification(context, pendingIntent, taskInfo);
                    NotificationHelper.getInstance().showNotification(context, builder);
                }
            }
        }
    }
}
