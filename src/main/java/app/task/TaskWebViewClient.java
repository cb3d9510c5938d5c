/*
 * WebViewClient for the banner, dialog and native task views. When the first page finishes it
 * hands the stored object to TaskWebViewManager.addBannerView, and on every finish it shows the
 * close button if one was given. The attached flag belongs to this client, so each view gets its
 * own once-only attach.
 */
package app.task;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

/**
 * Web view client of the banner, dialog and native task views. When the page has loaded it
 * attaches the banner (once) and shows the close button.
 */
class TaskWebViewClient extends WebViewClient {
    final TaskWebViewManager manager;
    final Object object;
    final ImageView closeView;
    private boolean attached = false;

    TaskWebViewClient(TaskWebViewManager manager, Object object, ImageView closeView) {
        this.manager = manager;
        this.object = object;
        this.closeView = closeView;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // addBannerView throws when called twice, and a page may finish more than once.
        if (!attached) {
            // The flag is set before the call, so even if addBannerView throws, the attach is not
            // tried again.
            attached = true;
            manager.addBannerView(object);
        }
        // A view without a close button passes null, and only that step is skipped.
        if (closeView != null) {
            closeView.setVisibility(View.VISIBLE);
        }
    }
}
