/*
 * Answers every JavaScript prompt of the WebView with JSBridge's result for the message, so
 * prompt() serves as the page's channel to native code.
 */
package app.task;

import android.app.Activity;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.galrotix.sdk.base.utils.jsbridge.JSBridge;

class JsBridgeChromeClient extends WebChromeClient {
    final TaskWebViewManager manager;
    final Activity activity;
    JsBridgeChromeClient(TaskWebViewManager manager, Activity activity)
    {
        this.manager = manager;
        this.activity = activity;
    }
    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result){
        result.confirm(JSBridge.callJsPrompt(this.activity,view,message));
        // Returning true marks the prompt as handled, so the WebView shows no dialog of its own.
        return true;
    }
}
