/*
 * Builds a banner ad that shows a task's web template inside a RelativeLayout and reports the
 * task's show and close through TaskUtils. The constructor sizes the layout from the banner style,
 * inflates the WebView layout and starts loading the template, but the inflated view is only
 * attached when the owner calls addBannerView. onAttachedToWindow and onDetachedFromWindow share
 * state with the native and interstitial views through TaskPoolManager flags. The banner is
 * tracked only when neither of those is showing, and the task recorded at attach is the one whose
 * close is reported at detach.
 */
package com.galrotix.sdk.task.ui.webview;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.galrotix.sdk.R;

import app.task.ActionCallback;
import app.task.AdLog;
import app.task.AppContext;
import app.task.AppUtils;
import app.task.Constants;
import app.task.DeviceInfo;
import app.task.TaskInfo;
import app.task.TaskManager;
import app.task.TaskPoolManager;
import app.task.TaskCache;
import app.task.TaskUtils;
import app.task.TaskWebViewManager;

public class TaskBannerWebView extends RelativeLayout {
    /**
     * Task whose show is reported; it is null when built with the one-argument constructor, which
     * also skips sizing, inflation and all tracking in the window callbacks.
     */
    private TaskInfo mTask;
    /**
     * Gets onShown and onDismissed on every attach and detach, whether or not the task checks
     * pass.
     */
    private ActionCallback mListener;
    private final String TAG = "TaskBannerWebView";
    /**
     * Inflated content, kept unattached until addBannerView; it stays null if inflation threw.
     */
    private View showView;

    public TaskBannerWebView(Context context) {
        super(context);
    }

    /**
     * Sizing runs before the content is built, and nothing is added to the layout here.
     */
    public TaskBannerWebView(Activity context, TaskInfo task,int bannerStyle, ActionCallback listener) {
        super(context);
        this.mTask = task;
        this.mListener = listener;
        initViewSize(context,bannerStyle);
        initViewComponent(context,bannerStyle);
    }

    private void initViewSize(Context context,int bannerStyle) {
        int height, width;
        // Style 0 is treated as 2 for sizing, but only this local copy changes, so
        // initViewComponent still receives 0 and handles it with its own case.
        if(bannerStyle==0){
            bannerStyle = 2;
        }
        // Style 1 spans the parent width with a height from AppUtils.getSmartBannerHeight, and
        // style 2 is a fixed 320 by 50 dp. Any other style fills the parent width and passes 50 as
        // the height unconverted.
        switch (bannerStyle) {
            case 1:
                width = ViewGroup.LayoutParams.MATCH_PARENT;
                height = AppUtils.getSmartBannerHeight(context);
                break;
            case 2:
                width = DeviceInfo.dpToPx(context, 320);
                height = DeviceInfo.dpToPx(context, 50);
                break;
            default:
                width = ViewGroup.LayoutParams.MATCH_PARENT;
                height = 50;
                break;
        }

        AdLog.debug("task TaskBannerWebView width:" + width + " height:" + height+" bannerStyle:"+bannerStyle);
        ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(width, height);
        this.setLayoutParams(param);
    }

    /**
     * Style 1 loads the "smartBanner" template and style 2 (and 0, as in initViewSize) loads
     * "banner". Any other style gives an empty name. The inflated view is only stored in showView here; addBannerView attaches it.
     */
    private void initViewComponent(Activity context,int bannerStyle) {
        try {
            this.showView = initContainerView();
            if (showView != null) {
                WebView taskWebView = (WebView) showView.findViewById(R.id.galrotix_task_right_angle_web);
                String templateName="";
                switch (bannerStyle){
                    case 1:
                        templateName = "smartBanner";
                        break;
                    case 0:
                    case 2:
                        templateName = "banner";
                        break;
                }
                String url = AppUtils.getTemplateUrl(templateName);
                TaskWebViewManager.getInstance().setupWebView(context, taskWebView, null, TaskBannerWebView.this);
                // Move events are consumed before the WebView sees them, so dragging cannot scroll
                // the banner, while down and up events still reach it and taps work.
                taskWebView.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                            return true;
                        }
                        return false;
                    }
                });
                // When web loading is blocked, the WebView is still configured but stays empty.
                if (!TaskManager.getInstance().isWebLoadBlocked()) {
                    taskWebView.loadUrl(url);
                }
                // The banner is made clickable only when inflation succeeded.
                this.setClickable(true);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }



    /**
     * The owner must call this after construction for anything to appear, and it does nothing if
     * inflation failed. A second call would hand ViewGroup.addView a view that already has a
     * parent, which it rejects with an exception.
     */
    public void addBannerView() {
        if (showView != null)
            TaskBannerWebView.this.addView(showView);
    }

    private View initContainerView() {
        LayoutInflater inflater = null;
        View view = null;
        try {
            inflater = (LayoutInflater) AppContext.context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // The layout is inflated without a parent, so its root gets no layout params from the
            // XML; the next lines set MATCH_PARENT explicitly.
            view = inflater.inflate(R.layout.galrotix_task_right_angle_web, null);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            view.setLayoutParams(layoutParams);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return view;

    }

    @Override
    protected void onDetachedFromWindow() {

        if (mTask != null) {
            boolean isNativeShow = TaskPoolManager.isNativeShowing();
            boolean isInterstitialShow = TaskPoolManager.isInterstitialShownFlag();
            AdLog.debug("TaskBannerWebView native is show:"+isNativeShow + " interstitial show:"+isInterstitialShow);
            // The guard mirrors onAttachedToWindow, so a close is reported only under the
            // conditions in which a show could have been.
            if (!isNativeShow && !isInterstitialShow) {
                boolean isBanner = TaskPoolManager.isBannerFirstShowTask();
                // The first-show flag is read before it may be reset, so the decision below uses
                // the value from before this detach.
                if (Constants.resetBannerShowFirst)
                    TaskPoolManager.setBannerFirstShowTask(false);
                AdLog.debug("TaskBannerWebView remove task banner, showFirst:"+isBanner);
                // The close is reported for the task that onAttachedToWindow last recorded, not
                // necessarily for mTask.
                TaskInfo tempTask = TaskPoolManager.getBannerLastShowTask();
                if (tempTask != null && isBanner) {
                    Constants.bannerClosed = true;
                    TaskInfo taskInfo = TaskCache.getInstance().findStoredTaskById(tempTask.getId());
                    boolean isComplete = TaskManager.getInstance().isTaskFinished(taskInfo);
                    // The close is tracked only for tasks still in TaskCache and not yet finished.
                    if (taskInfo != null && !isComplete) {
                        AdLog.debug("TaskBannerWebView statistical banner close,taskId:" + taskInfo.getId()+" complete:"+isComplete);
                        TaskUtils.trackClose(tempTask);
                    }
                }
            }

        }
        if (mListener != null)
            mListener.onDismissed();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        if (mTask != null) {
            boolean isNativeShow = TaskPoolManager.isNativeShowing();
            boolean isInterstitialShow = TaskPoolManager.isInterstitialShownFlag();
            AdLog.debug("TaskBannerWebView native is show:"+isNativeShow + " interstitial show:"+isInterstitialShow);
            if (!isNativeShow && !isInterstitialShow) {
                boolean isBanner = TaskPoolManager.isBannerFirstShowTask();
                AdLog.debug("TaskBannerWebView show task banner taskId:"+mTask.getId()+" showFirst:"+isBanner);
                // Recording mTask as the last shown banner task is what lets onDetachedFromWindow
                // report its close later.
                if (isBanner) {
                    TaskPoolManager.setBannerLastShowTask(mTask);
                    Constants.bannerClosed = false;
                    AdLog.debug("TaskBannerWebView statistical banner show,taskId:" + mTask.getId());
                    TaskUtils.trackSingleTaskShow(mTask, mTask.getEnterType());
                }
            }
        }
        if (mListener != null)
            mListener.onShown();
        super.onAttachedToWindow();
    }
}
