/*
 * Shows a task's web template in a Dialog, choosing the template, the container size and the close
 * icon from an interstitial style string. Content is loaded in onCreate only when the six-argument
 * constructor supplied both an Activity and a task. Taps on the close button go to a
 * TaskDialogClickListener. The window callbacks set and clear the TaskPoolManager
 * interstitial-shown flag, which the banner and native views consult before tracking. On detach,
 * the dialog either tracks a close or consumes a pending execute-task flag.
 */
package com.galrotix.sdk.task.ui.webview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galrotix.sdk.R;

import app.task.ActionCallback;
import app.task.AdLog;
import app.task.AppUtils;
import app.task.DeviceInfo;
import app.task.TaskDialogClickListener;
import app.task.TaskInfo;
import app.task.TaskManager;
import app.task.TaskPoolManager;
import app.task.TaskUtils;
import app.task.TaskWebViewManager;

public class TaskInterstitialWebView extends Dialog implements View.OnClickListener{
    private TaskInfo mTask;
    /**
     * Receives close-button taps; nothing else in this class dismisses the dialog.
     */
    private TaskDialogClickListener mListener;
    /**
     * Gets onShown and onDismissed from the window callbacks.
     */
    private ActionCallback mViewListener;
    private Activity mContext;
    private final String TAG = "TaskInterstitialWebView";
    private String mInterstitialStyle;

    /**
     * This is the only constructor that sets the task and context; dialogs built with the others
     * show the layout but load no template.
     */
    public TaskInterstitialWebView(Activity context, int themeResId, TaskInfo task, TaskDialogClickListener listener, ActionCallback viewListener, String interstitialStyle) {
        super(context, themeResId);
        this.mTask = task;
        this.mContext = context;
        this.mListener = listener;
        this.mViewListener = viewListener;
        this.mInterstitialStyle = interstitialStyle;
    }

    public TaskInterstitialWebView(@NonNull Context context) {
        super(context);
    }

    public TaskInterstitialWebView(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    public TaskInterstitialWebView(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener listener) {
        super(context, cancelable, listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.galrotix_task_round_corner_web);
        // An outside tap does not close the dialog; the close button goes through the
        // TaskDialogClickListener instead.
        this.setCanceledOnTouchOutside(false);
        initViewComponent();
    }

    private void initViewComponent() {
        try {
            if (mContext != null && mTask != null) {
                ImageView closeBtn = (ImageView) this.findViewById(R.id.galrotix_task_showlocation_close);
                closeBtn.setOnClickListener(this);
                // An empty or unrecognized style yields a null template name, which is then passed
                // to AppUtils.getTemplateUrl as it is.
                String templateName = choiceTemplateName();
                String url = AppUtils.getTemplateUrl(templateName);
                WebView taskWebView = (WebView) this.findViewById(R.id.galrotix_task_show_location_web);
                FrameLayout container = (FrameLayout) this.findViewById(R.id.galrotix_task_showlocation_container);
                // The container is sized and the close icon chosen before the WebView is set up
                // and the page loaded.
                initWebViewContainerSize(container, closeBtn);
                // The close button is handed to the WebView manager here, while the banner passes
                // null for it and itself as the last argument.
                TaskWebViewManager.getInstance().setupWebView(mContext, taskWebView, closeBtn, null);
                taskWebView.setBackgroundColor(Color.TRANSPARENT);
                taskWebView.loadUrl(url);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * The two rule styles, "interstitialVerRule" and "dialogRule", map to "interstitial", and the
     * two desc styles, "interstitialDesc" and "dialogDesc", map to "nativeDesc"; any other value
     * returns null.
     */
    private String choiceTemplateName() {
        String templateName = null;
        if (!TextUtils.isEmpty(mInterstitialStyle)) {
            switch (mInterstitialStyle) {
                case "interstitialVerRule":
                    templateName = "interstitial";
                    break;
                case "interstitialDesc":
                    templateName = "nativeDesc";
                    break;
                case "dialogDesc":
                    templateName = "nativeDesc";
                    break;
                case "dialogRule":
                    templateName = "interstitial";
                    break;
            }
        }
        return templateName;
    }

    /**
     * An unknown or empty style leaves both the container layout params and the close icon as the
     * layout file defines them.
     */
    private void initWebViewContainerSize(FrameLayout container, ImageView closeBtn) {
        if (!TextUtils.isEmpty(mInterstitialStyle)) {
            switch (mInterstitialStyle) {
                case "interstitialVerRule":
                    initRuleDialogSize(container);
                    // Rule templates use the white close icon in portrait and the black one in
                    // landscape, while desc templates always use black.
                    if (AppUtils.isPortrait(getContext())) {
                        closeBtn.setImageResource(R.mipmap.galrotix_task_white_close);
                    } else {
                        closeBtn.setImageResource(R.mipmap.galrotix_task_blackclose);
                    }
                    break;
                case "interstitialDesc":
                    initDescDialogSize(container);
                    closeBtn.setImageResource(R.mipmap.galrotix_task_blackclose);
                    break;
                case "dialogDesc":
                    initDescDialogSize(container);
                    closeBtn.setImageResource(R.mipmap.galrotix_task_blackclose);
                    break;
                case "dialogRule":
                    initRuleDialogSize(container);
                    if (AppUtils.isPortrait(getContext())) {
                        closeBtn.setImageResource(R.mipmap.galrotix_task_white_close);
                    } else {
                        closeBtn.setImageResource(R.mipmap.galrotix_task_blackclose);
                    }
                    break;
            }
        }
    }

    /**
     * Portrait gives 254 dp wide by 452 dp tall, and landscape swaps the two to 452 by 254.
     */
    private void initRuleDialogSize(FrameLayout container) {
        int height;
        int width;
        if (AppUtils.isPortrait(mContext)) {
            width = DeviceInfo.dpToPx(mContext, 254);
            height = DeviceInfo.dpToPx(mContext, 452);
        } else {
            width = DeviceInfo.dpToPx(mContext, 452);
            height = DeviceInfo.dpToPx(mContext, 254);
        }
        initContainerSize(container, width, height);
    }

    private void initDescDialogSize(FrameLayout container) {
        int width = DeviceInfo.dpToPx(mContext, 320);
        int height = DeviceInfo.dpToPx(mContext, 250);
        initContainerSize(container, width, height);
    }

    /**
     * The container is centered in its FrameLayout parent, so any size smaller than the dialog
     * leaves equal margins on each side.
     */
    private void initContainerSize(FrameLayout container, int width, int height) {
        AdLog.debug("TaskInterstitialWebView dialog size, width:"+width+" height:"+height+" interstitialStyle:"+mInterstitialStyle);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.gravity = Gravity.CENTER;
        container.setLayoutParams(params);
    }



    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mTask != null) {
            // A set execute flag is consumed here, which resets it to false, and no close is
            // tracked for that dismissal.
            boolean executeFlag = TaskPoolManager.isExecuteTaskFlag();
            AdLog.debug("TaskInterstitialWebView executeFlag:"+executeFlag);
            if(!executeFlag) {
                boolean isNativeShow = TaskPoolManager.isNativeShowing();
                // TaskManager is told the task view closed only when no native view is showing,
                // since the native view reports it itself when it detaches.
                if (!isNativeShow)
                    TaskManager.getInstance().onTaskViewClosed();
                TaskUtils.trackClose(mTask);
                AdLog.debug("TaskInterstitialWebView statistical interstitial or dialog web close,taskId:" + mTask.getId());
            }else{
                TaskPoolManager.setExecuteTaskFlag(false);
            }
        }else{
            AdLog.debug("TaskInterstitialWebView remove interstitial web");
        }
        // The flag is cleared on every detach, even with no task, so the banner and native views
        // resume their own tracking afterwards.
        TaskPoolManager.setInterstitialShownFlag(false);
        if (mViewListener != null)
            mViewListener.onDismissed();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        AdLog.debug("TaskInterstitialWebView add interstitial web");
        // The flag is set before listeners run, so any banner or native view attached meanwhile
        // skips its tracking.
        TaskPoolManager.setInterstitialShownFlag(true);
        if (mViewListener != null)
            mViewListener.onShown();
    }

    @Override
    public void onClick(View view) {
        // Only the close button forwards to the listener, passing this dialog, the task and false.
        if (view != null && view.getId() == R.id.galrotix_task_showlocation_close && mListener != null) {
            mListener.onClick(TaskInterstitialWebView.this, mTask, false);
        }
    }
}
