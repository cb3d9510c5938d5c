/*
 * Hosts the task screens in a full-screen activity. onCreate reads intent extras and takes the
 * first matching path: a single task when the singleTask extra is set, a page when adUrl is
 * present, or else the task list. Each path gets its TaskWebView from initWebView, which builds
 * the view once and then reuses it. Public flags such as isSingleTask, adType and isLoadByWebView
 * are read by TaskShowMsg and WebTaskHelper. onResume shows reward reminders and hands work to
 * WebTaskHelper, and onDestroy tracks the list closing and releases everything through cleanCache.
 */
package com.galrotix.sdk.task.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrotix.sdk.R;
import com.galrotix.sdk.base.utils.jsbridge.JSBridge;
import com.galrotix.sdk.task.jsmodule.OfferModule;
import com.galrotix.sdk.task.ui.webview.TaskWebChromeClient;
import com.galrotix.sdk.task.ui.webview.TaskWebView;

import app.task.AdLog;
import app.task.AppContext;
import app.task.TaskUtils;
import app.task.TaskPoolManager;
import app.task.WebTaskHelper;

public class WebActivity extends Activity {
    public boolean isLoadByWebView = false;// load webView?
    public TaskWebChromeClient webChromeClient;
    private TaskWebView webView;
    public String adType;// task type
    /**
     * Read from the enterType extra, passed to list-close tracking in onDestroy and exposed
     * through getEnterType.
     */
    private String enterType;
    public String taskId;// task Id
    private String initTaskId;// first task Id
    public String webTaskType;// web task type
    public ActionBar actionBar;// show actionBar
    private final String TAG = "TaskWebActivity";
    public boolean isSingleTask = false;// to handle single task
    public boolean isComeBack = false;// back to single task
    public boolean isShowRuleDialog;// closed by closeModule()
    /**
     * Set from the showDetailTask extra, and only on the single-task path.
     */
    public boolean isShowDetailTask = false;
    private View loadingView;// app load view(load video)
    /**
     * Together with nonVideoLayout and loadingView, filled only on the URL path by initVideoView;
     * on the other paths they reach createChromeClient as null.
     */
    private ViewGroup videoLayout;
    private RelativeLayout nonVideoLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The full-screen flag is set before setContentView so it applies when the layout is first
        // shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.galrotix_activity_web);
        // This local variable shadows the field, so the field stays null here until initToolBar
        // sets it.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        AdLog.debug(TAG + " onCreate");
        Intent intent = getIntent();
        enterType = intent.getStringExtra("enterType");
        adType = intent.getStringExtra("adTypeKey");
        // Order matters: a single-task intent wins even if it also carries an adUrl.
        boolean showSingleTask = showDialogTask(intent);
        if (showSingleTask){
            AdLog.debug(TAG + " showDialogTask");
            return;
        }
        boolean showWebTask = showWebView(intent);
        if (showWebTask){
            AdLog.debug(TAG + " showWebView");
            return;
        }else {
            showTaskList();
        }
    }

    /**
     * show single task
     */
    private boolean showDialogTask(Intent intent) {
        boolean singleTask = intent.getBooleanExtra("singleTask", false);
        if (singleTask) {
            isSingleTask = true;
            taskId = intent.getStringExtra("id");
            initTaskId = taskId;
            if (!TextUtils.isEmpty(taskId)) {
                // The id is recorded in clientInfo under "singleTask" only when it is non-empty.
                AppContext.clientInfo.put("singleTask",taskId);
            }
            // Clears the id extra after reading it, so later reads of this intent's id get an
            // empty string.
            intent.putExtra("id", "");
            isShowDetailTask = intent.getBooleanExtra("showDetailTask", false);
            if (isShowDetailTask){
                // A detail task gets a web view without a progress bar or title, just like the
                // task list.
                webView = initWebView(false);
                resetJsBridge(false);
            }
            WebTaskHelper.getInstance().prepareSingleTask();
            WebTaskHelper.getInstance().showSingleTask(this);
            return true;
        }
        return false;
    }

    /**
     * show webView
     */
    private boolean showWebView(Intent intent){
        String adUrl = intent.getStringExtra("adUrl");
        // Read before the adUrl check, so webTaskType and taskId are also set on the task-list
        // path.
        webTaskType = intent.getStringExtra("singleTaskType");
        taskId = intent.getStringExtra("id");
        if (!TextUtils.isEmpty(adUrl)) {
            isLoadByWebView = true;
            initVideoView();
            // URLs containing "youtube" get no toolbar, so actionBar stays null and initWebView
            // passes a null title view.
            if (!adUrl.contains("youtube")) {
                initToolBar();
            }
            webView = initWebView(true);
            boolean loadByWebView = WebTaskHelper.getInstance().loadUrl(adUrl, webView);
            // The bridge is reset only when WebTaskHelper reports that the URL was not loaded by
            // the web view.
            resetJsBridge(loadByWebView);
            return true;
        }
        return false;
    }

    /**
     * show task list
     */
    private void showTaskList() {
        AdLog.debug(TAG + " showTaskList");
        // load webView
        webView = initWebView(false);
        // reset jsBridge
        resetJsBridge(false);
    }

    /**
     * reset jsBridge
     */
    private void resetJsBridge(boolean loadByWebView) {
        if (!loadByWebView) {
            // JSBridge config is global, so clearing it first drops any earlier modules before
            // OfferModule is registered under the "OfferBridge" protocol.
            JSBridge.getConfig().clear();
            JSBridge.getConfig().setProtocol("OfferBridge").registerModule(OfferModule.class);
        }
    }

    /**
     * load webView
     */
    private TaskWebView initWebView(boolean loadByWebView) {
        // The view is built only once, and later calls return the same instance whatever the
        // argument is.
        if (webView == null) {
            webView = (TaskWebView) findViewById(R.id.galrotix_task_webView);
            AdLog.debug(TAG + " init webView");
            if (loadByWebView) {
                // progressBar
                ProgressBar progress = (ProgressBar) findViewById(R.id.galrotix_task_progress);
                TextView actionbarTitle = null;
                if (actionBar != null) {
                    View customView = actionBar.getCustomView();
                    // The title view is looked up in the custom view of the action bar that
                    // initToolBar created.
                    actionbarTitle = (TextView) customView.findViewById(R.id.galrotix_task_actionbar_title);
                }
                webChromeClient = WebTaskHelper.getInstance().createChromeClient(this, progress, actionbarTitle,
                        webView, loadingView, videoLayout, nonVideoLayout);
                WebTaskHelper.getInstance().initWebSettings(this, webView);
                WebTaskHelper.getInstance().bindChromeClient(this,webChromeClient);
                WebViewClient webViewClient = WebTaskHelper.getInstance().createWebViewClient(progress);
                webView.setWebViewClient(webViewClient);
            } else {
                webChromeClient = WebTaskHelper.getInstance().createChromeClient(this, null, null,
                        webView, loadingView, videoLayout, nonVideoLayout);
                WebViewClient webViewClient = WebTaskHelper.getInstance().createWebViewClient(null);
                webView.setWebViewClient(webViewClient);
            }
            // configureWebView may return another instance; the returned one is stored and gets
            // the chrome client.
            webView = WebTaskHelper.getInstance().configureWebView(webView, adType, webTaskType);
            webView.setWebChromeClient(webChromeClient);
        }
        return webView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            AdLog.debug(TAG + " onResume adType:" + adType + " initTaskId:" + initTaskId);
            // URL pages skip resumeSingleTask and the reward reminders.
            if (!isLoadByWebView) {
                if (!TextUtils.isEmpty(initTaskId)) {
                    WebTaskHelper.getInstance().resumeSingleTask();
                }
                // show rewards msg
                TaskShowMsg.showRewardsMsg(this);
            }
            WebTaskHelper.getInstance().showSingleTask(this);
            WebTaskHelper.getInstance().resume(this);
            WebTaskHelper.getInstance().updateTask(this,taskId);
            WebTaskHelper.getInstance().resumeWebView(this,webView);
            // Flips isComeBack on each resume for single tasks and URL pages. For example, the
            // first resume sets it true and the next sets it false and clears webTaskType.
            signSingleTaskBackState();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * sign single task back state
     */
    private void signSingleTaskBackState() {
        if (isSingleTask || isLoadByWebView) {
            if (!isComeBack) {
                isComeBack = true;
            }else{
                isComeBack = false;
                webTaskType = null;
            }
        }
    }


    @Override
    public void onBackPressed() {
        try {
            // When the chrome client is missing or its onBackPressed returns true, the default
            // back action runs and is then followed by WebTaskHelper.handleBack.
            if (webChromeClient != null && !webChromeClient.onBackPressed()) {
                if (!isLoadByWebView) {
                    // On the list screen, web history is used only when the current URL does not
                    // contain "offer".
                    if (webView != null && webView.getUrl() != null && !webView.getUrl().contains("offer") && webView.canGoBack()) {
                        webView.goBack();
                    } else if (isShowRuleDialog && webView != null) {
                        // Calls the page's closeModule() script and clears the flag so the next
                        // back press takes another branch.
                        webView.loadUrl("javascript:closeModule()");
                        isShowRuleDialog = false;
                    } else {
                        super.onBackPressed();
                    }
                }else{
                    WebTaskHelper.getInstance().handleBack(this,webView);
                }
            }else{
                super.onBackPressed();
                WebTaskHelper.getInstance().handleBack(this,webView);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // All results are forwarded to WebTaskHelper without calling the superclass.
        WebTaskHelper.getInstance().onActivityResult(requestCode,resultCode,data);
    }

    public String getEnterType() {
        return enterType;
    }

    public TaskWebView getWebView() {
        return webView;
    }

    public boolean isShowDetailTask() {
        return isShowDetailTask;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AdLog.debug(TAG + " fantasy onDestroy");
        // track closing of the task list unless a task was started or this is a single task
        if (!TaskPoolManager.getStartTaskFlag() && !isSingleTask) {
            TaskUtils.trackTaskListClose(enterType, adType);
        }
        cleanCache();
    }

    /**
     * app load view
     */
    private void initVideoView() {
        try {
            videoLayout = (ViewGroup) findViewById(R.id.galrotix_task_videoLayout);
            nonVideoLayout = (RelativeLayout) findViewById(R.id.galrotix_task_nonVideoLayout);
            // Inflated without a parent; the chrome client receives it for video loading.
            loadingView = getLayoutInflater().inflate(R.layout.galrotix_view_loading_video, null);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * show toolBar
     */
    private void initToolBar() {
        try {
            if (actionBar == null) {
                // The action bar is created only once; later calls just show it again.
                actionBar = WebTaskHelper.getInstance().createActionBar(this);
                actionBar.show();
                WebTaskHelper.getInstance().initActionBar(this,actionBar,taskId);
            } else {
                actionBar.show();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Resets the public flags and releases the views so that stale state is not left behind on
     * this instance.
     */
    public void cleanCache(){
        AdLog.debug(TAG + " onDestroy");
        isComeBack = false;
        isShowDetailTask = false;
        isLoadByWebView = false;
        if (!TextUtils.isEmpty(webTaskType)) {
            webTaskType = null;
        }
        if (isShowRuleDialog) {
            isShowRuleDialog = false;
        }
        if (!TextUtils.isEmpty(taskId)) {
            taskId = null;
        }
        if (AppContext.clientInfo != null) {
        }

        if (webView != null) {
            // The clients are detached before the cache is cleared and the view destroyed. The
            // field is then nulled, so getWebView returns null afterwards.
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.clearCache(true);
            webView.destroy();
            webView = null;
        }
        if (loadingView != null) {
            loadingView = null;
        }
        if (videoLayout != null) {
            videoLayout = null;
        }
        if (nonVideoLayout != null) {
            nonVideoLayout = null;
        }
        if (webChromeClient != null) {
            webChromeClient = null;
        }
        if (actionBar != null) {
            actionBar = null;
        }
    }
}
