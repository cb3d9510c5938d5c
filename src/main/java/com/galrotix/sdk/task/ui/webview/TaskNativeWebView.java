/*
 * Shows a task's web template in a fixed 320 by 250 dp RelativeLayout, inflating and attaching its
 * content at construction. Window callbacks keep the TaskPoolManager native-showing flag current
 * and report the task's show and close when the first-show flag is set. Whenever the window
 * becomes visible again and the stored copy of the task is completed or closed, reloadUi swaps in
 * the next "sdk_native" task and rebuilds the WebView. The banner and interstitial views read the
 * native-showing flag, and this view reads the interstitial-shown flag, so the three coordinate
 * their tracking through that shared state.
 */
package com.galrotix.sdk.task.ui.webview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.galrotix.sdk.R;
import com.galrotix.sdk.task.TaskAgent;

import app.task.AdLog;
import app.task.AppContext;
import app.task.AppUtils;
import app.task.DeviceInfo;
import app.task.TaskBranch;
import app.task.TaskInfo;
import app.task.TaskManager;
import app.task.TaskPoolManager;
import app.task.TaskCache;
import app.task.TaskUtils;
import app.task.TaskWebViewManager;

public class TaskNativeWebView extends RelativeLayout {
    /**
     * Replaced by reloadUi, so after a reload the window callbacks track the new task.
     */
    private TaskInfo mTask;
    /**
     * Kept so reloadUi can rebuild the WebView after construction.
     */
    private Activity mContext;
    private final String TAG = "TaskNativeWebView";
    private View showView;

    public TaskNativeWebView(Context context) {
        super(context);
    }

    public TaskNativeWebView(Activity context, TaskInfo task, String templateName) {
        super(context);
        this.mTask = task;
        this.mContext = context;
        initViewSize(context);
        initViewComponent(context, templateName);
        // Being clickable, the container consumes touches that reach it, so they do not fall
        // through to views behind it.
        this.setClickable(true);//其它控件的点击事件不会向下分发
    }

    private void initViewSize(Activity context) {
        int height, width;
        width = DeviceInfo.dpToPx(context, 320);
        height = DeviceInfo.dpToPx(context, 250);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
        this.setLayoutParams(params);

    }

    /**
     * Unlike the banner, the content is added right away, and reloadUi reuses this method after
     * removing the old view.
     */
    private void initViewComponent(Activity context, String templateName) {
        try {
            showView = initContainerView();
            if (showView != null) {
                String url = AppUtils.getTemplateUrl(templateName);
                WebView taskWebView = (WebView) showView.findViewById(R.id.galrotix_task_show_location_web);
                TaskWebViewManager.getInstance().setupWebView(context, taskWebView, null, null);
                taskWebView.setBackgroundColor(Color.TRANSPARENT);
                taskWebView.loadUrl(url);
                this.addView(showView);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private View initContainerView() {
        LayoutInflater inflater = null;
        View view = null;
        try {
            inflater = (LayoutInflater) AppContext.context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // This is the same rounded layout the interstitial dialog uses, so the WebView is
            // looked up by the same id.
            view = inflater.inflate(R.layout.galrotix_task_round_corner_web, null);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            view.setLayoutParams(layoutParams);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return view;
    }



    @Override
    protected void onDetachedFromWindow() {
        // The native-showing flag is cleared before anything else, so an interstitial dismissed
        // later will itself tell TaskManager the view closed.
        TaskPoolManager.setNativeShowing(false);
        boolean isFirst = TaskPoolManager.isFirstShowTask();
        AdLog.debug("TaskNativeWebView remove task native");
        // Clearing the first-show flag means the close is reported only once, even if the view is
        // attached and detached again.
        if (isFirst) {
            TaskPoolManager.setFirstShowTask(false);
            if (mTask != null) {
                TaskInfo storeTask = TaskCache.getInstance().findStoredTaskById(mTask.getId());
                boolean isComplete = TaskManager.getInstance().isTaskFinished(storeTask);
                // A close is tracked only for a task still in TaskCache that is not finished.
                if (storeTask != null && !isComplete) {
                    AdLog.debug("TaskNativeWebView statistical native close,taskId:" + mTask.getId()+" complete:"+isComplete);
                    TaskUtils.trackClose(mTask);
                }
                boolean isInterstitialShow = TaskPoolManager.isInterstitialShownFlag();
                // When an interstitial is showing, telling TaskManager is left to that dialog's
                // own detach.
                if(!isInterstitialShow)
                    TaskManager.getInstance().onTaskViewClosed();
            }
        }
        super.onDetachedFromWindow();

    }

    @Override
    protected void onAttachedToWindow() {
        TaskPoolManager.setNativeShowing(true);
        AdLog.debug("TaskNativeWebView show task native");
        // The show is tracked only while the first-show flag is set, and it stays set until the
        // next detach.
        if (TaskPoolManager.isFirstShowTask()) {
            if (mTask != null) {
                AdLog.debug("TaskNativeWebView statistical native show,taskId:" + mTask.getId());
                TaskUtils.trackSingleTaskShow(mTask, mTask.getEnterType());
            }
        }
        super.onAttachedToWindow();
    }

    /**
     * 更换本地任务数据
     */
    public void reloadUi() {
        // Nothing changes unless TaskAgent reports native data, a task is available for
        // "sdk_native" and that task has a current branch.
        if(TaskAgent.hasNativeTaskData()){
            TaskInfo newTask = TaskManager.getInstance().getAdPlaceTask("sdk_native");
            if (newTask != null) {
                TaskBranch taskBranch = newTask.getCurTaskBranch();
                if (taskBranch != null) {
                    AdLog.debug("TaskNativeWebView statistical native show,taskId:" + newTask.getId());
                    // The show is tracked before setEnterType below, so it uses the enter type the
                    // task already carried.
                    TaskUtils.trackSingleTaskShow(newTask, newTask.getEnterType());
                    mTask = newTask;
                    // The old content is removed before initViewComponent inflates and adds a
                    // fresh copy, so only one WebView is ever attached.
                    removeView(showView);
                    newTask.setEnterType(TaskUtils.enterTypeToCode("sdk_native"));
                    TaskPoolManager.savePendingTask(newTask);
                    String templateName;
                    // The branch's rule setting picks "nativeRule", otherwise "nativeDesc".
                    if (taskBranch.isShowRule()) {
                        templateName = "nativeRule";
                    } else {
                        templateName = "nativeDesc";
                    }
                    initViewComponent(mContext, templateName);
                }
            }
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) {
            AdLog.debug("TaskNativeWebView native VISIBLE");
            if (mTask != null) {
                String taskId = mTask.getId();
                TaskInfo storeTask = TaskCache.getInstance().findStoredTaskById(taskId);
                // A task missing from TaskCache gives a null state, which matches neither check,
                // so no reload happens.
                TaskInfo.TaskState state = storeTask == null ? null : storeTask.getTaskState();
                AdLog.debug("TaskNativeWebView native VISIBLE:"+state);
                if (TaskInfo.TaskState.COMPLETED.equals(state) || TaskInfo.TaskState.CLOSE.equals(state)) {
                    reloadUi();
                }
            }
        } else if ((visibility == INVISIBLE) || (visibility == GONE)) {
            AdLog.debug("TaskNativeWebView native INVISIBLE");
        }
    }

}
