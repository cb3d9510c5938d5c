/*
 * Drives a WebView's surrounding UI from WebChromeClient callbacks and holds two pieces of state
 * that must be released: the full-screen view with its callback, and one pending file-chooser
 * callback. The hosting activity must forward its onActivityResult and back presses to this class,
 * because the file result and the exit from full screen go through those methods. JS prompts are
 * answered synchronously by JSBridge and are never shown as dialogs.
 */
package com.galrotix.sdk.task.ui.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrotix.sdk.base.utils.jsbridge.JSBridge;

/**
 * WebActivity's chrome client: page progress and title, full-screen video (shown in videoLayout
 * while nonVideoLayout is hidden), file choosing, and the JS bridge's prompt.
 */
public class TaskWebChromeClient extends WebChromeClient {
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult, so this
     * result can be told apart from the activity's other results.
     */
    public static final int FILE_CHOOSER_REQUEST = 0x7a51;
    private final Activity activity;
    private final ProgressBar progressBar;
    private final TextView titleView;
    private final View loadingView;
    private final ViewGroup videoLayout;
    private final RelativeLayout nonVideoLayout;
    /**
     * Non-null only while a full-screen view is shown; onBackPressed and onHideCustomView test it.
     */
    private View videoView;
    private CustomViewCallback videoCallback;
    /**
     * At most one chooser is pending at a time; each callback is answered exactly once, either
     * with a result or with null.
     */
    private ValueCallback<Uri[]> fileCallback;

    /**
     * The webView argument is accepted but not stored.
     */
    public TaskWebChromeClient(Activity activity, ProgressBar progressBar, TextView titleView,
                               WebView webView, View loadingView, ViewGroup videoLayout,
                               RelativeLayout nonVideoLayout) {
        this.activity = activity;
        this.progressBar = progressBar;
        this.titleView = titleView;
        this.loadingView = loadingView;
        this.videoLayout = videoLayout;
        this.nonVideoLayout = nonVideoLayout;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (progressBar != null) {
            progressBar.setProgress(newProgress);
            // The bar hides once loading reaches 100 and reappears when the next page reports
            // lower progress.
            progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        if (titleView != null && title != null) {
            titleView.setText(title);
        }
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // Confirming with the bridge's return value hands that value back to the page as the
        // result of prompt(); returning true stops WebView from showing its own prompt dialog.
        result.confirm(JSBridge.callJsPrompt(activity, view, message));
        return true;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Without a container the request is declined at once, so WebView does not stay in
        // full-screen mode waiting.
        if (videoLayout == null) {
            callback.onCustomViewHidden();
            return;
        }
        videoView = view;
        videoCallback = callback;
        if (nonVideoLayout != null) {
            // INVISIBLE rather than GONE keeps the page layout's size while the video covers it.
            nonVideoLayout.setVisibility(View.INVISIBLE);
        }
        videoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        videoLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHideCustomView() {
        // This guard also covers a repeated call and a hide after onShowCustomView declined for
        // lack of videoLayout.
        if (videoView == null) {
            return;
        }
        videoLayout.removeView(videoView);
        videoLayout.setVisibility(View.GONE);
        if (nonVideoLayout != null) {
            nonVideoLayout.setVisibility(View.VISIBLE);
        }
        videoView = null;
        if (videoCallback != null) {
            // The callback is called after the view is removed, and the field is cleared so a
            // later hide cannot call it a second time.
            videoCallback.onCustomViewHidden();
            videoCallback = null;
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        // Falls back to the default progress view when no loading view was given.
        return loadingView != null ? loadingView : super.getVideoLoadingProgressView();
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // A chooser that is still open gets null, which WebView treats as cancelled, before the
        // new callback replaces it.
        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
        }
        fileCallback = filePathCallback;
        try {
            activity.startActivityForResult(fileChooserParams.createIntent(), FILE_CHOOSER_REQUEST);
        } catch (Exception e) {
            // If the intent cannot be started, the callback is dropped and false tells WebView
            // that no chooser is showing.
            fileCallback = null;
            return false;
        }
        return true;
    }

    /**
     * Hands a file chooser's result back to the page.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_CHOOSER_REQUEST && fileCallback != null) {
            // parseResult yields null for a cancelled result, so the page sees a cancel; results
            // with any other request code are left alone.
            fileCallback.onReceiveValue(FileChooserParams.parseResult(resultCode, data));
            fileCallback = null;
        }
    }

    /**
     * Leaves full-screen video. Returns true only when a video was full screen.
     */
    public boolean onBackPressed() {
        if (videoView != null) {
            // Goes through onHideCustomView, so the layouts and the callback are restored the same
            // way as when WebView leaves full screen by itself.
            onHideCustomView();
            return true;
        }
        return false;
    }
}
