/*
 * A plain WebView subclass that adds no behaviour; its two constructors let it be built in code or
 * inflated from XML with attributes.
 */
package com.galrotix.sdk.task.ui.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebActivity's web view (tag in galrotix_activity_web).
 */
public class TaskWebView extends WebView {

    public TaskWebView(Context context) {
        super(context);
    }

    public TaskWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
