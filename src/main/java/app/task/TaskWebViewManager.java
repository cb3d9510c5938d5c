/*
 * Prepares a WebView for task pages: it turns off scrolling chrome, enables JavaScript and
 * storage, attaches TaskWebViewClient and JsBridgeChromeClient, and registers OfferModule with
 * JSBridge under the OfferBridge protocol. setupWebView runs these steps in order on the shared
 * instance. The clients receive this manager, and addBannerView is reachable only from inside the
 * package.
 */
package app.task;

import android.app.Activity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.galrotix.sdk.base.utils.jsbridge.JSBridge;
import com.galrotix.sdk.task.jsmodule.OfferModule;
import com.galrotix.sdk.task.ui.webview.TaskBannerWebView;

public class TaskWebViewManager {
	private static TaskWebViewManager instance;
    static String tag = "TaskWebViewManger";
	private TaskWebViewManager() {

	}

	public static TaskWebViewManager getInstance() {
		if (instance == null) {
			instance = new TaskWebViewManager();
		}
		return instance;
	}

	public void setupWebView(Activity activity, WebView webView,
			ImageView closeView, Object object) {
		if (webView != null) {
			webView.setVerticalScrollBarEnabled(false);
			webView.setHorizontalScrollBarEnabled(false);
			webView.setScrollContainer(false);

			// Steps are skipped silently when webView is null.
			getInstance().configureWebSettings(webView);
			getInstance().setWebViewClient(webView, closeView, object);
			getInstance().setChromeClient(activity, webView);
			getInstance().registerJsBridge();
		}

	}

	public void configureWebSettings(WebView webView) {

		if (webView != null) {
			WebSettings settings = webView.getSettings();

			// JavaScript must be on for the JSBridge calls from the page to work.
			settings.setJavaScriptEnabled(true);
			settings.setAppCacheEnabled(true);
			settings.setDomStorageEnabled(true);
			settings.setCacheMode(WebSettings.LOAD_DEFAULT);

		}
	}

	public void setChromeClient(final Activity activity, final WebView webView) {

		// Both are needed because the chrome client is built around the activity.
		if (activity != null && webView != null) {

			webView.setWebChromeClient(new JsBridgeChromeClient(this, activity));

		}

	}

	public void setWebViewClient(WebView webView, ImageView closeView,
			Object object) {
		if (webView != null) {
			webView.setWebViewClient(new TaskWebViewClient(this, object, closeView));

		}
	}

	void addBannerView(Object object) {
        if(object == null)
            return;
		// Only TaskBannerWebView objects get a banner. Any other object is ignored.
		if (object instanceof TaskBannerWebView)  {
            AdLog.d(tag +" add banner view");
            ((TaskBannerWebView)object).addBannerView();
		}
	}

	public void registerJsBridge() {
		// The JSBridge config is shared through getConfig, so clearing it first leaves OfferModule
		// under OfferBridge as the setup each WebView gets.
		JSBridge.getConfig().clear();
		JSBridge.getConfig().setProtocol("OfferBridge").registerModule(OfferModule.class);
	}
}
