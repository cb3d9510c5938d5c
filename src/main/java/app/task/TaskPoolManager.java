/*
 * Static layer over AppContext.storage that keeps task lists and flags under fixed keys. It holds
 * the full pool, the current executable tasks ("currentTask"), completed tasks ("completeTask"), a
 * pending task, banner and interstitial state, and run flags. initTaskData rebuilds the pool from
 * server and stored tasks, while readers such as findTask and getActivityTaskJson work from the
 * current list. Most accessors catch only NullPointerException, so unset storage gives null or
 * false, while other errors reach the caller.
 */
package app.task;

import android.text.TextUtils;

import com.galrotix.sdk.task.ui.WebActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 对外提供任务池相关结构数据操作
 * 对内提供与底层数据交互
 */
public class TaskPoolManager {

    private static String logTag = "TaskPool";

    /**
     * Rebuilds the task pool from saved app data only when no template update is needed. With no
     * saved data nothing happens, and bad JSON is caught.
     */
    public static void restoreLastAppData() {
        try {
            String lastConfigJsonStr = AppContext.storage.getString("last_app_data");
            if (!TextUtils.isEmpty(lastConfigJsonStr)) {
                JSONObject jsonObject = new JSONObject(lastConfigJsonStr);
                boolean needUpdate = TaskTemplateManager.getInstance().checkTemplateUpdate(jsonObject);
                if (!needUpdate) {
                    TaskPoolManager.initTaskData();//加载后台接口数据，刷新本地任务池
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters here. Stored tasks are refreshed by date and revived before being merged with
     * the server tasks. The merged list is then filtered by tactics, expiry and common type, and
     * passed to downloadBranchTemplates, whose result is saved. A null server list is still passed
     * into the merge.
     */
    public static void initTaskData() {
        try {
            AdLog.debug(logTag + " init task data");
            List<TaskInfo> pullServerTasks = TaskManager.getInstance().getTaskList();
            if(pullServerTasks != null) {
                AdLog.debug(logTag + " get new task form server, total " + pullServerTasks.size());
            }
            //加载本地任务池数据
            List<TaskInfo> totalTasks = loadNewTasks();
            List<TaskInfo> tasksAfterRefresh = TaskCache.getInstance().refreshTasksByDate(totalTasks);
            List<TaskInfo> tasksAfterRevival = TaskCache.getInstance().reLiveTasks(tasksAfterRefresh);
            //服务端任务与本地任务合并成一个任务池
            List<TaskInfo> tasksMerged = TaskCache.getInstance().mergeTaskLists(pullServerTasks, tasksAfterRevival);
            //按策略过滤任务
            List<TaskInfo> tasksByTactics = TaskFilterManager.getInstance().filterByTactics(tasksMerged);
            //过滤过期任务
            List<TaskInfo> tasksNotExpired = TaskFilterManager.getInstance().filterExpiredTasks(tasksByTactics);
            List<TaskInfo> filterTasks = TaskFilterManager.getInstance().filterCommonTaskType(tasksNotExpired);

            List<TaskInfo> filterTemplateTasks = TaskTemplateManager.getInstance().downloadBranchTemplates(filterTasks);
            if(filterTemplateTasks != null){
                AdLog.debug(logTag + " filter after , cache size: " +filterTemplateTasks.size());
            }
            //将过滤后的任务放至本地任务池
            saveNewTasks(filterTemplateTasks);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the page JSON for the activity's adType. With no stored current tasks, the
     * updated-list builder is used instead. Any failure returns null.
     */
    public static JSONObject getActivityTaskJson(WebActivity activity) {
        JSONObject jsonObject = null;
        try {
            String taskType = activity.adType;
            List<TaskInfo> currentTaskList = loadCurrentTasks();
            if (currentTaskList != null && currentTaskList.size() > 0) {
                jsonObject = TaskCache.getInstance().buildTaskJsonForType(activity,currentTaskList, taskType);
            } else {
                //本地没有当前任务数据
                jsonObject = TaskCache.getInstance().buildUpdatedTaskJson(activity, currentTaskList, taskType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * With current tasks stored, picks one that is due for the type and location. Otherwise it
     * refreshes first, passing the null or empty list along.
     */
    public static TaskInfo findTask(String taskType, String location) {
        List<TaskInfo> currentTaskList = loadCurrentTasks();
        TaskInfo taskInfo = null;
        if (currentTaskList != null && currentTaskList.size() > 0) {
            taskInfo = TaskCache.getInstance().pickTaskIfDue(currentTaskList,taskType,location);
        } else {
            taskInfo = TaskCache.getInstance().refreshAndPickTask(currentTaskList, taskType,location);
        }
        return taskInfo;
    }

    /****************************  相关任务池相关操作  *********************************************************************************************/
    /**
     * 任务池数据更新
     */
    public static void updateTaskPool(List<TaskInfo> totalTaskList) {
        // Null or empty input is ignored, so this method never clears the pool.
        if (totalTaskList != null && totalTaskList.size() > 0) {
            AdLog.debug(logTag + " update total task pool:" + totalTaskList.size());
            TaskCache.getInstance().updateTaskPool(totalTaskList);
        }
    }

    /**
     * 缓存最新的任务
     */
    public static void saveNewTasks(List<TaskInfo> taskPool) {
        // An empty pool is not written, so when initTaskData's filters remove every task, the
        // previous pool stays stored.
        try {
            if (taskPool != null && taskPool.size() > 0) {
                AppContext.storage.saveObject(Constants.TASK_POOL_KEY, taskPool);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public static List<TaskInfo> loadNewTasks() {
        List<TaskInfo> taskPool = null;
        try {
            taskPool = (List<TaskInfo>) AppContext.storage.getObject(Constants.TASK_POOL_KEY);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return taskPool;
    }

    /************************* 当前可执行任务管理操作  ************************************************************************************************/
    public static void saveCurrentTasks(List<TaskInfo> taskPool) {
        // An empty list is not saved, so this method cannot clear the current tasks, and the last
        // non-empty list stays in place.
        try {
            if (taskPool != null && taskPool.size() > 0) {
                AdLog.debug(logTag + " save current task size:" + taskPool.size());
                String currentTaskKey = "currentTask";
                AppContext.storage.saveObject(currentTaskKey, taskPool);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public static List<TaskInfo> loadCurrentTasks() {
        List<TaskInfo> taskPool = null;
        try {
            String currentTaskKey = "currentTask";
            taskPool = (List<TaskInfo>) AppContext.storage.getObject(currentTaskKey);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return taskPool;
    }

    /**
     * 更新当前任务池中特定任务的状态
     */
    public static void updateTaskState(TaskInfo dstTask){
        // dstTask must be non-null, since this log line reads its id. TaskCache replaces the task
        // inside the "currentTask" list.
        AdLog.debug(logTag + " update  task state:" + dstTask.getId()+" state："+dstTask.getTaskState());
        TaskCache.getInstance().replaceCurrentTask(dstTask,"currentTask");
    }

    /******************************  已完成任务池操作 ****************************************************************************************************/
    public static List<TaskInfo> loadCompleteTasks() {
        List<TaskInfo> taskPool = null;
        try {
            String completeTaskKey = "completeTask";
            taskPool = (List<TaskInfo>) AppContext.storage.getObject(completeTaskKey);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return taskPool;
    }

    /**
     * Removes the first completed task with this id and saves the list again, even when no task
     * matched; a null or empty id does nothing. Breaking right after the remove stops the for-each
     * from advancing over the changed list, which would throw ConcurrentModificationException.
     */
    public static void removeCompleteTask(String taskId) {
        try {
            if (!TextUtils.isEmpty(taskId)) {
                List<TaskInfo> completeTaskList = loadCompleteTasks();
                // A copy: showRewardsMsg iterates the stored list while it removes its tasks.
                if (completeTaskList != null) completeTaskList = new ArrayList<>(completeTaskList);
                if (completeTaskList != null && completeTaskList.size() > 0) {
                    for (TaskInfo task : completeTaskList) {
                        if (taskId.equals(task.getId())) {
                            completeTaskList.remove(task);
                            break;
                        }
                    }
                    String completeTaskKey = "completeTask";
                    AppContext.storage.saveObject(completeTaskKey, completeTaskList);
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存执行完成的任务
     */
    public static void addCompleteTask(TaskInfo taskInfo) {
        // Records each task id at most once. Single-show tasks, and all tasks when
        // RECORD_COMPLETE_TASK is off, are not recorded. With no stored list, a new one-item list
        // is saved.
        if ((taskInfo != null)) {
            try {
                AdLog.debug(logTag + " complete task , taskId :" + taskInfo.getId()+" enterType:"+taskInfo.getEnterType());
                if (!taskInfo.isSingleShow() && Constants.RECORD_COMPLETE_TASK) {
                    String taskId = taskInfo.getId();
                    List<TaskInfo> completeTaskList = loadCompleteTasks();
                    if (completeTaskList != null && completeTaskList.size() > 0) {
                        List<String> completeTaskIdList = TaskCache.getInstance().collectTaskIds(completeTaskList);
                        if (completeTaskIdList != null && completeTaskIdList.size() > 0&& !completeTaskIdList.contains(taskId)) {
                            completeTaskList.add(taskInfo);
                            String completeTaskKey = "completeTask";
                            AppContext.storage.saveObject(completeTaskKey, completeTaskList);
                        }
                    } else {
                        List<TaskInfo> newCompleteTaskList = new ArrayList<>();
                        newCompleteTaskList.add(taskInfo);
                        String completeTaskKey = "completeTask";
                        AppContext.storage.saveObject(completeTaskKey, newCompleteTaskList);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts from an empty list, which is returned when there are no active tasks or a step
     * throws. Otherwise it returns whatever AppUtils.filterListTasks produces.
     */
    public static List<TaskInfo> loadAvailableTasks() {
        List<TaskInfo> jsonList = new ArrayList<>();
        try {
            //首先获取可执行任务池所有任务
            List<TaskInfo> currentTaskList = TaskCache.getInstance().getActiveTasks();
            if (currentTaskList != null && currentTaskList.size() > 0) {
                jsonList = AppUtils.filterListTasks(currentTaskList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonList;
    }

    /**
     * Reads the same "currentTask" key as loadCurrentTasks.
     */
    public static List<TaskInfo> loadCurrentTaskList() {
        List<TaskInfo> currentTaskList = null;
        try {
            String currentTaskKey = "currentTask";
            currentTaskList = (List<TaskInfo>) AppContext.storage.getObject(currentTaskKey);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return currentTaskList;
    }

    /**
     * Defaults to false when the flag was never written.
     */
    public static boolean getStartTaskFlag() {

        boolean isStart = false;
        try {
            isStart = AppContext.storage.getBooleanOrDefault("startTaskFlag", false);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return isStart;
    }

    public static void setStartTaskFlag(boolean flag) {

        try {
            AdLog.debug(logTag + " updateStartTaskFlag:" + flag);
            AppContext.storage.putBoolean("startTaskFlag", flag);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * This is a single slot: each savePendingTask call replaces the previous pending task.
     * showBannerRuleIfNeeded and handleInterstitialHome write it.
     */
    public static TaskInfo getPendingTask() {
        TaskInfo pendingTask = null;
        try {
            String key = "";
            pendingTask = (TaskInfo) AppContext.storage.getObject(key);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return pendingTask;
    }

    public static void savePendingTask(TaskInfo taskInfo) {

        try {
            String key = "";
            AppContext.storage.saveObject(key, taskInfo);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    /**
     * This flag and the shown flag below use separate keys. handleInterstitialState reads the
     * shown flag to raise the execute flag.
     */
    public static void setInterstitialFlag(boolean flag) {

        try {
            AppContext.storage.putBoolean(Constants.INTERSTITIAL_FLAG_KEY, flag);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public static boolean isInterstitialFlag() {
        boolean interstitialFlag = false;

        try {
            interstitialFlag = AppContext.storage.getBoolean(Constants.INTERSTITIAL_FLAG_KEY);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return interstitialFlag;

    }

    public static void setInterstitialShownFlag(boolean flag) {

        try {
            AppContext.storage.putBoolean(Constants.INTERSTITIAL_SHOWN_KEY, flag);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public static boolean isInterstitialShownFlag() {
        boolean result = false;

        try {
            result = AppContext.storage.getBoolean(Constants.INTERSTITIAL_SHOWN_KEY);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return result;

    }
    /**
     * The general and banner first-show flags use separate keys and do not affect each other.
     */
    public static void setFirstShowTask(boolean flag){
        try {
            AppContext.storage.putBoolean("firstShowTask", flag);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public static boolean isFirstShowTask(){
        boolean flag = false;
        try {
            flag = AppContext.storage.getBoolean("firstShowTask");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return flag;

    }

    public static void setBannerFirstShowTask(boolean flag){
        try {
            AppContext.storage.putBoolean("bannerFirstShowTask", flag);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
    public static boolean isBannerFirstShowTask(){
        boolean flag = false;
        try {
            flag = AppContext.storage.getBoolean("bannerFirstShowTask");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Keeps the last banner task object and replaces any earlier one.
     */
    public static void setBannerLastShowTask(TaskInfo taskInfo){

        try {
            AppContext.storage.saveObject("bannerLastShowTask", taskInfo);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public static TaskInfo getBannerLastShowTask(){
        TaskInfo taskInfo = null;
        try {
            String key  = "bannerLastShowTask";
            taskInfo = (TaskInfo)AppContext.storage.getObject(key);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return taskInfo;
    }

    /**
     * Whether a native task view is on screen.
     */
    public static void setNativeShowing(boolean flag) {
        try {
            AppContext.storage.putBoolean("nativeShowing", flag);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public static boolean isNativeShowing() {
        boolean flag = false;
        try {
            flag = AppContext.storage.getBoolean("nativeShowing");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * @param flag 记录是否准备执行任务
     */
    public static void setExecuteTaskFlag(boolean flag) {
        // handleInterstitialState raises this flag after an interstitial was shown, and
        // isExecuteTaskFlag reads it.
        try {
            AdLog.debug(logTag + " updateExecuteTaskFlag :" + flag);
            AppContext.storage.putBoolean("executeFlag", flag);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    /**
     * Unlike the other getters, this checks storage for null first, so it returns false before
     * storage exists without reaching the catch.
     */
    public static boolean isExecuteTaskFlag() {
        boolean flag = false;
        try {
            if(AppContext.storage != null) {
                flag = AppContext.storage.getBoolean("executeFlag");
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Stores the whole TaskInfo, not just an id. loadTaskCheckId returns it, or null.
     */
    public static void saveTaskCheckId(TaskInfo taskInfo) {
        try {
            String key  = "taskCheckIdKey";
            AppContext.storage.saveObject(key, taskInfo);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public static TaskInfo loadTaskCheckId() {
        TaskInfo taskInfo = null;
        try {
            String key  = "taskCheckIdKey";
            taskInfo = (TaskInfo) AppContext.storage.getObject(key);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return taskInfo;
    }

}
