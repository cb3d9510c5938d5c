/*
 * Holds WebActivity's logic for its three modes: the task list, a single task and a plain web
 * page. It is a process-wide singleton, so its two fields are shared by every WebActivity.
 * singleTaskPending makes a single task start at most once: prepareSingleTask sets it, and
 * showSingleTask or resumeSingleTask clears it. chromeClient is the last client bound, and file
 * chooser results from onActivityResult go to it. The other methods set up the web view, action
 * bar and back handling, and close the activity when its task is done or the user comes back.
 */
package app.task;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrotix.sdk.R;
import com.galrotix.sdk.task.ui.WebActivity;
import com.galrotix.sdk.task.ui.webview.TaskWebChromeClient;
import com.galrotix.sdk.task.ui.webview.TaskWebView;

/**
 * WebActivity's work for its three modes: the task list (adType set), a single task (singleTask
 * extra) and a web page (adUrl extra).
 */
public class WebTaskHelper {
    private static final String TAG = "WebTaskHelper";
    private static WebTaskHelper instance;
    /** set by prepareSingleTask, cleared when showSingleTask starts the task */
    private boolean singleTaskPending = false;
    /** URL mode's chrome client, for file chooser results */
    private TaskWebChromeClient chromeClient;

    private WebTaskHelper() {
    }

    public static synchronized WebTaskHelper getInstance() {
        if (instance == null) {
            instance = new WebTaskHelper();
        }
        return instance;
    }

    public void prepareSingleTask() {
        singleTaskPending = true;
    }

    /**
     * Starts the single task once: the detail template for a detail branch, its action otherwise.
     */
    public void showSingleTask(WebActivity activity) {
        // All three conditions must hold; a null activity or a non-single-task activity leaves the
        // pending flag set.
        if (!singleTaskPending || activity == null || !activity.isSingleTask) {
            return;
        }
        // The flag is cleared before the task id is checked, so an empty id still uses up the one
        // start.
        singleTaskPending = false;
        if (!TextUtils.isEmpty(activity.taskId)) {
            AdLog.debug(TAG + " show single task:" + activity.taskId);
            OfferModuleManager.getInstance().handleTaskClick(activity, activity.taskId);
        }
    }

    /**
     * A resumed single task is never started again.
     */
    public void resumeSingleTask() {
        // Clearing the flag means a later showSingleTask does nothing.
        singleTaskPending = false;
    }

    /**
     * Back from the task's target: a single task without a detail page is done.
     */
    public void resume(WebActivity activity) {
        // A single task showing a detail page stays open on return; otherwise coming back ends the
        // activity.
        if (activity.isComeBack && activity.isSingleTask && !activity.isShowDetailTask()) {
            AdLog.debug(TAG + " come back, finish");
            activity.finish();
        }
    }

    /**
     * Closes a detail page whose task has finished meanwhile.
     */
    public void updateTask(WebActivity activity, String taskId) {
        if (TextUtils.isEmpty(taskId) || !activity.isShowDetailTask()) {
            return;
        }
        TaskInfo task = TaskCache.getInstance().findStoredTaskById(taskId);
        // A task no longer in the cache leaves the page open.
        if (task != null && TaskManager.getInstance().isTaskFinished(task)) {
            activity.finish();
        }
    }

    public void resumeWebView(WebActivity activity, TaskWebView webView) {
        if (webView != null) {
            webView.onResume();
        }
    }

    /**
     * Loads the page; true when it is an outside page (no bridge for it).
     */
    public boolean loadUrl(String adUrl, TaskWebView webView) {
        webView.loadUrl(adUrl);
        // "https" urls also start with "http", so both count as outside pages.
        return adUrl.startsWith("http");
    }

    public TaskWebChromeClient createChromeClient(WebActivity activity, ProgressBar progress, TextView title,
                                                  TaskWebView webView, View loadingView, ViewGroup videoLayout,
                                                  RelativeLayout nonVideoLayout) {
        return new TaskWebChromeClient(activity, progress, title, webView, loadingView, videoLayout, nonVideoLayout);
    }

    /**
     * URL mode: an outside page, shown fitted to the screen.
     */
    public void initWebSettings(WebActivity activity, TaskWebView webView) {
        // Unlike configureWebView, this adds wide viewport and overview mode so outside pages fit
        // the screen, and it lets media play without a tap.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
    }

    public void bindChromeClient(WebActivity activity, TaskWebChromeClient client) {
        // The newest bound client replaces any earlier one, so only the latest activity receives
        // results.
        chromeClient = client;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (chromeClient != null) {
            chromeClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    public WebViewClient createWebViewClient(final ProgressBar progress) {
        return new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A null progress bar is allowed; the page still loads, only without an indicator.
                if (progress != null) {
                    progress.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (progress != null) {
                    progress.setVisibility(View.GONE);
                }
            }
        };
    }

    /**
     * Template settings; in list mode it also loads the list template.
     */
    public TaskWebView configureWebView(TaskWebView webView, String adType, String webTaskType) {
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // List mode means adType is set and webTaskType is empty; in the other modes the caller
        // loads the page itself.
        if (!TextUtils.isEmpty(adType) && TextUtils.isEmpty(webTaskType)) {
            // The arguments null and false are passed to AppUtils as they stand.
            String url = AppUtils.getTemplateUrl(null, false);
            AdLog.debug(TAG + " load task list:" + url);
            webView.loadUrl(url);
        }
        return webView;
    }

    /**
     * Web history back, or leave.
     */
    public void handleBack(WebActivity activity, TaskWebView webView) {
        // Nothing is done once the activity is finishing, so a repeated back press cannot call
        // finish twice.
        if (activity.isFinishing()) {
            return;
        }
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            activity.finish();
        }
    }

    public ActionBar createActionBar(WebActivity activity) {
        // This returns null when the activity has no action bar, and then no custom view is set.
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.galrotix_task_actionbar);
        }
        return actionBar;
    }

    /**
     * Titles the bar with the task's title until the page gives its own.
     */
    public void initActionBar(WebActivity activity, ActionBar actionBar, String taskId) {
        // Expects a non-null bar from createActionBar that carries the galrotix custom view with
        // the title text.
        TextView title = (TextView) actionBar.getCustomView().findViewById(R.id.galrotix_task_actionbar_title);
        TaskInfo task = TextUtils.isEmpty(taskId) ? null : TaskCache.getInstance().findStoredTaskById(taskId);
        // Without a cached task the title keeps the text from the layout.
        if (task != null && task.getTaskContentBean() != null) {
            title.setText(task.getTaskContentBean().getTitle());
        }
    }
}
