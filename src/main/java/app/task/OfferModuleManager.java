/*
 * Routes user actions from the task web page to task execution, detail views and banner or
 * interstitial dialogs. Tasks are looked up in the stored current-task list through TaskCache, and
 * state changes are written back through TaskPoolManager. When handleTaskClick loads a detail
 * template, it stores the task id in currentTaskId, and loadTaskDetailTemplate later reads that
 * id. A detail page must therefore be opened through handleTaskClick before it asks for its data.
 * The shared instance holds that id between the two calls.
 */
package app.task;

import android.app.Activity;
import android.text.TextUtils;

import com.galrotix.sdk.task.ui.WebActivity;
import com.galrotix.sdk.task.ui.webview.TaskWebView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferModuleManager {
    /**
     * Id of the task whose detail template handleTaskClick last loaded. loadTaskDetailTemplate
     * reads it, and it stays null until the first detail is opened.
     */
    private String currentTaskId;
    private static OfferModuleManager instance;
    private String logTag = "Task_OfferModuleManager";

    private OfferModuleManager() {

    }

    /**
     * Creates the single instance on the first call. Because currentTaskId lives on this instance,
     * callers must go through it for the detail id to carry over between calls.
     */
    public static OfferModuleManager getInstance() {
        if (instance == null) {
            instance = new OfferModuleManager();
        }
        return instance;
    }

    public JSONObject getActivityTaskJson(WebActivity webActivity) {
        return TaskPoolManager.getActivityTaskJson(webActivity);
    }


    /**
     * Decides what a click on a task does, based on the task's current branch. With the rule flag
     * set, the task is started unless the host app itself verifies it. With only the detail flag
     * set, its detail template is loaded. Otherwise, or when there is no web view, the task is
     * started directly. Unknown ids and tasks without a branch are ignored.
     */
    public void handleTaskClick(WebActivity activity, String taskId) {
        // Stays true when the rule path has already handled the task, so the fallback start at the
        // end runs only in the detail-without-view and no-flag cases.
        boolean executeTask = true;
        List<TaskInfo> currentTaskList = TaskPoolManager.loadCurrentTasks();
        TaskInfo currentTask = TaskCache.getInstance().findTaskById(currentTaskList,taskId);
        if (currentTask != null && currentTask.getNowTaskBranch() !=null) {
            AdLog.debug(logTag+" current task name:"+currentTask.getName());
            TaskBranch currentBranch = currentTask.getCurTaskBranch();
            boolean isShowDetail = currentBranch.isShowDetail();
            if (currentBranch.isShowRule()) {
                if(currentBranch != null && currentBranch.isVerificationByApp()){
                    TaskOffer taskContentBean = currentTask.getTaskContentBean();
                    if(taskContentBean != null){
                        String targetId = taskContentBean.getTarget_id();
                        String pkgName = activity.getPackageName();
                        AdLog.debug(logTag+" current pkgName:"+pkgName);
                        if(!TextUtils.isEmpty(targetId)){
                            // The task targets this very app, so there is nothing to launch. It is
                            // marked RUNNING, written only when the state actually changes, and
                            // the page goes back to the list template instead.
                            if(targetId.equals(pkgName)){
                                AdLog.debug(logTag+" isVerificationByApp , so come back!");
                                if(!TaskInfo.TaskState.RUNNING.equals(currentTask.getTaskState())){
                                    currentTask.setTaskState(TaskInfo.TaskState.RUNNING);
                                    TaskPoolManager.updateTaskState(currentTask);
                                }
                                TaskWebView webView = activity.getWebView();
                                if (webView != null) {
                                    webView.loadUrl(AppUtils.getTemplateUrl(null, false));
                                }
                                return;
                            }
                        }
                    }
                }
                AdLog.debug(logTag+" start action");
                // Enter type and single-show flag are copied from the activity before execution,
                // so later steps know how the task was opened; for example, addCompleteTask skips
                // single-show tasks.
                currentTask.setEnterType(activity.getEnterType());
                currentTask.setSingleShow(activity.isSingleTask);
                TaskAction action = new TaskAction();
                action.execute(activity, currentTask);
            } else if (isShowDetail) {
                TaskWebView webView = activity.getWebView();
                if (webView != null) {
                    // Saved before the page loads, so loadTaskDetailTemplate, called from the
                    // loaded page, can find this task.
                    currentTaskId = currentTask.getId();
                    String url = AppUtils.getTemplateUrl(currentBranch.getDetail_templet(), true);
                    AdLog.debug(logTag + " template path:" + url);
                    webView.loadUrl(url);
                } else {
                    executeTask = false;
                }
            } else {
                executeTask = false;
            }
            // Example: a branch with both the rule and detail flags false sets executeTask to
            // false in the last else, so the task starts here with no page change.
            if (!executeTask) {
                AdLog.debug(logTag+" gotoTaskDetail, start action");
                currentTask.setEnterType(activity.getEnterType());
                currentTask.setSingleShow(activity.isSingleTask);
                TaskAction action = new TaskAction();
                action.execute(activity, currentTask);
            }
        }
    }


    /**
     * 直接执行任务
     */
    public void startTaskDirectly(WebActivity activity, String taskId) {
        // Skips the click routing of handleTaskClick and starts the task at once. Unknown ids and
        // tasks without a branch do nothing.
        List<TaskInfo> currentTaskList = TaskPoolManager.loadCurrentTasks();
        TaskInfo currentTask = TaskCache.getInstance().findTaskById(currentTaskList,taskId);
        if (currentTask != null && currentTask.getNowTaskBranch() !=null) {
            currentTask.setEnterType(activity.getEnterType());
            currentTask.setSingleShow(activity.isSingleTask);
            TaskAction action = new TaskAction();
            action.execute(activity, currentTask);
        }
    }


    /**
     * Returns the JSON of the task last opened in detail and tracks the detail view when that task
     * has an id. If the lookup yields no task, the call throws inside the try and the result is
     * null.
     */
    public JSONObject loadTaskDetailTemplate(final WebActivity activity) {
        JSONObject jsonObject = null;
        try {
            // Timing uses whole seconds. A load from 1000.9 s to 1001.2 s logs 1.0, and a load
            // that stays within one second logs 0.0.
            long start = System.currentTimeMillis()/1000;
            TaskInfo taskInfo = TaskCache.getInstance().findStoredTaskById(currentTaskId);
            if (!TextUtils.isEmpty(taskInfo.getId())) {
                TaskUtils.trackDetailOrCopy(activity, taskInfo);
            }
            jsonObject = taskInfo.getTaskJson();
            long end = System.currentTimeMillis()/1000;
            float time = end - start;
            AdLog.debug(logTag + " detail template load time :"+time+" seconds");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Closes an activity that was opened only for a detail view; otherwise the web view returns to
     * the list template. A null activity does nothing.
     */
    public void closeTaskDetail(WebActivity webActivity) {

        if (webActivity != null){
            if(webActivity.isShowDetailTask()){
                webActivity.finish();
            } else {
                TaskWebView webView = webActivity.getWebView();
                if (webView != null) {
                    webView.loadUrl(AppUtils.getTemplateUrl(null, false));
                }
            }

        }
    }

    /**
     * Only acts for enter type "103", where it alternates through the task's showBannerRule flag.
     * If the flag is set and the branch shows rules, the flag is cleared, the enter type becomes
     * the banner code, the task is saved as pending, the rule dialog opens and true is returned.
     * Otherwise the flag is set again and false is returned. So click 1 shows the dialog, click 2
     * passes, and click 3 shows it again.
     */
    public boolean showBannerRuleIfNeeded(final Activity activity, final TaskInfo taskInfo) {
        boolean needShow = false;
        String enterType = taskInfo.getEnterType();
        if ("103".equals(enterType)) {
            TaskBranch currentBranch = taskInfo.getCurTaskBranch();
            boolean showBannerRule = taskInfo.isShowBannerRule();
            if (currentBranch.isShowRule() && showBannerRule) { //显示弹框
                    taskInfo.setShowBannerRule(false);//修改标志位，下次点击后才跳转
                    TaskPoolManager.updateTaskState(taskInfo);
                    taskInfo.setEnterType(TaskUtils.enterTypeToCode("sdk_banner"));
                    TaskPoolManager.savePendingTask(taskInfo);
                    needShow = true;
                    AdLog.debug(logTag + "show banner rule:" + taskInfo.getId());
                    TaskManager.getInstance().showTaskDialog(activity, taskInfo, null, "dialogRule");
                } else {
                    needShow = false;
                    taskInfo.setShowBannerRule(true);
                    TaskPoolManager.updateTaskState(taskInfo);
                }
            }
        return needShow;
    }

    /**
     * Reads the task id and enter type from a JSON message, finds that task among the stored tasks
     * and sets its enter type. Malformed JSON is logged and yields null.
     */
    public TaskInfo parseTaskFromMessage(String message) {
        TaskInfo taskInfo = null;
        try {
            AdLog.debug(logTag + " msg:" + message);
            JSONObject jsonObject = new JSONObject(message);
            String taskId = jsonObject.optString(Constants.TASK_ID_KEY);
            String enterType = jsonObject.optString("enterType");
            taskInfo = TaskCache.getInstance().findStoredTaskById(taskId);
            taskInfo.setEnterType(enterType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return taskInfo;
    }

    /**
     * 插屏页为home时，清除标记并延时关闭对话框
     */
    public void handleInterstitialHome(TaskInfo task) {
        // Clears the home page mark and saves the pending task, so the close is scheduled only
        // once. The dialog is closed 8000 ms (8 seconds) later on the app handler. A null task is
        // caught and ignored.
        try {
            if ("home".equals(task.getInterstitialPage())) {
                task.setInterstitialPage(null);
                TaskPoolManager.savePendingTask(task);
                //关闭
                AppContext.handler.postDelayed(new CloseDialogRunnable(this), 8000L);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * The enter type is only logged; the shown flag alone decides. When an interstitial has been
     * shown, the execute flag is raised, and this method never lowers it.
     */
    public void handleInterstitialState(TaskInfo task) {
        try {
            String enterType = task.getEnterType();
            boolean isInterstitialShown = TaskPoolManager.isInterstitialShownFlag();
            AdLog.debug(logTag + " enterType:" + enterType + " interstitialState:" + isInterstitialShown);
            if (isInterstitialShown) {
                TaskPoolManager.setExecuteTaskFlag(true);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
