/*
 * Runs the More page: onCreate fetches the ads, loads the HTML page and reports "displayed";
 * onResume puts the page's JS module back on the bridge; onDestroy reports "dismissed". getData,
 * gotoMarket and exit serve the page's module. The index gotoMarket takes is a position in ads,
 * the same order in which getData lists them. OfferPage swaps in its own kind and module through
 * the two hooks.
 */
package app.task;

import android.app.Activity;
import android.os.Bundle;

import com.galrotix.sdk.adboost.model.SelfAdData;
import com.galrotix.sdk.adboost.model.SelfImageInfo;
import com.galrotix.sdk.adboost.module.MoreModule;
import com.galrotix.sdk.base.utils.jsbridge.JSBridge;
import com.galrotix.sdk.base.utils.jsbridge.JsModule;
import com.galrotix.sdk.task.ui.webview.TaskWebChromeClient;
import com.galrotix.sdk.task.ui.webview.TaskWebView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's own More page, which the adboost "more" module talks to: the self ads of its kind,
 * listed by the page assets/<kind>.html. It broadcasts "<package>.<kind>.<event>:<tag>" (tag from
 * the intent) to the ad's receiver.
 */
public class MorePage extends Activity {
    protected List<SelfAdData> ads;

    protected String kind() {
        return "more";
    }

    protected Class<? extends JsModule> module() {
        return MoreModule.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched before the page loads, so getData has the list as soon as the script asks for
        // it.
        ads = AdManager.getAdList(kind());
        load(this, kind());
        send("displayed");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Done in onResume rather than onCreate, so the module returns after another page has
        // taken over the bridge while this one was covered.
        register(module());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        send("dismissed");
    }

    public JSONObject getData() {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (SelfAdData ad : ads) {
            list.add(json(ad));
        }
        return new JSONObject(Collections.singletonMap("list", new JSONArray(list)));
    }

    public void gotoMarket(int index) {
        // An index outside the list throws IndexOutOfBoundsException.
        ClickHandler.handle(this, ads.get(index), kind());
        send("clicked");
    }

    public void exit() {
        finish();
    }

    private void send(String event) {
        // The tag comes from the starting intent, so the broadcast matches the receiver that the
        // ad registered under the same tag.
        SelfAdScreen.send(this, kind(), event, getIntent().getStringExtra("tag"));
    }

    /** One self ad for a page: its texts, package, and icon and picture addresses. */
    static JSONObject json(SelfAdData ad) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("title", ad.title);
        map.put("sdesc", ad.sdesc);
        map.put("pkgname", ad.pkgname);
        map.put("icon", ad.iconurl);
        // Picked at random on each call, so two calls for one ad may give different pictures. When
        // the ad has no "l" image, the key is left out.
        SelfImageInfo image = ad.getRandomImageByType("l");
        if (image != null) {
            map.put("image", AdConstants.buildUrl(AdConstants.resourceHost, image.imgurl));
        }
        return new JSONObject(map);
    }

    /** Shows assets/<name>.html in a TaskWebView whose chrome client hands its prompts to JSBridge with the page. */
    static void load(Activity page, String name) {
        TaskWebView webView = new TaskWebView(page);
        // The page needs JavaScript for its prompts to reach JSBridge.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new TaskWebChromeClient(page, null, null, webView, null, null, null));
        page.setContentView(webView);
        webView.loadUrl("file:///android_asset/" + name + ".html");
    }

    /**
     * Makes the page's module the only one, as WebActivity does for the task module: the adboost
     * offer and detail modules share the name "offer" with it. Called each time a page comes on top.
     */
    static void register(Class<? extends JsModule> module) {
        JSBridge.getConfig().clear();
        JSBridge.getConfig().setProtocol("OfferBridge").registerModule(module);
    }
}
