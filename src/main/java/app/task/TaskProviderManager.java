/*
 * Keeps a reward flag per task id in the SQLite table "taskTb". Every method opens a database
 * through TaskDbHelper on the application context and closes it in finally. Each method is
 * synchronized on the single instance, so calls run one at a time and never share an open handle.
 * Tasks are matched back to TaskCache by id.
 */
package app.task;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Reward state of tasks that another app verifies, one row per task in TaskDbHelper's table
 * taskTb. A row with rewards false is a verified task still waiting for its reward.
 */
public class TaskProviderManager {
    private static final String TABLE = "taskTb";
    private static TaskProviderManager instance;

    private TaskProviderManager() {
    }

    public static synchronized TaskProviderManager getInstance() {
        if (instance == null) instance = new TaskProviderManager();
        return instance;
    }

    private SQLiteDatabase getDb(Context context) {
        // The application context is used, so the helper does not hold on to an activity.
        return new TaskDbHelper(context.getApplicationContext()).getWritableDatabase();
    }

    /**
     * Writes the task's rewarded flag, adding its row when there is none.
     */
    public synchronized void updateRewardsState(Context context, String taskId, boolean rewarded) {
        SQLiteDatabase db = null;
        try {
            db = getDb(context);
            ContentValues values = new ContentValues();
            values.put("rewards", rewarded ? 1 : 0);
            // Update first, insert only when no row matched; this way each task keeps a single
            // row. Example: taskId "42" with no row gives 0 rows here, so a row with taskId "42",
            // rewards 1 and its cached target id is inserted.
            int rows = db.update(TABLE, values, "taskId = ?", new String[]{taskId});
            if (rows <= 0) {
                TaskInfo task = TaskCache.getInstance().findStoredTaskById(taskId);
                // A task missing from the cache still gets a row, with an empty target id.
                String targetId = "";
                if (task != null && task.getTaskContentBean() != null) {
                    targetId = task.getTaskContentBean().getTarget_id();
                }
                values.put("taskId", taskId);
                values.put("targetId", targetId);
                db.insert(TABLE, null, values);
            }
        } catch (Exception e) {
            AdLog.error("TaskProviderManager updateRewardsState error:" + e.getMessage());
        } finally {
            if (db != null) db.close();
        }
    }

    public synchronized boolean isRewarded(Context context, String taskId) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = getDb(context);
            cursor = db.query(TABLE, new String[]{"rewards"}, "taskId = ?", new String[]{taskId}, null, null, null);
            // No row and an error both give false, so an unknown task counts as not rewarded.
            return cursor.moveToFirst() && cursor.getInt(0) != 0;
        } catch (Exception e) {
            AdLog.error("TaskProviderManager isRewarded error:" + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
            if (db != null) db.close();
        }
        return false;
    }

    /**
     * The stored tasks whose row is not rewarded yet; rows of tasks no longer stored are skipped.
     */
    public synchronized List<TaskInfo> queryPendingTasks(Context context) {
        List<TaskInfo> tasks = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = getDb(context);
            // Only rows whose rewards value is 0 are selected, which is what updateRewardsState
            // writes for false.
            cursor = db.query(TABLE, new String[]{"taskId"}, "rewards = ?", new String[]{"0"}, null, null, null);
            while (cursor.moveToNext()) {
                TaskInfo task = TaskCache.getInstance().findStoredTaskById(cursor.getString(0));
                if (task != null) {
                    tasks.add(task);
                }
            }
        } catch (Exception e) {
            AdLog.error("TaskProviderManager queryPendingTasks error:" + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
            if (db != null) db.close();
        }
        // An error returns the tasks collected so far, which may be none, never null.
        return tasks;
    }
}
