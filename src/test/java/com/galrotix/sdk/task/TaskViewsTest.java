/*
 * Drives the SDK's banner, dialog and native task views under Robolectric. Each test shows a view
 * by attaching it or opening the dialog, then settles. It reads the task id that TaskPoolManager
 * holds and expects app.posted to find a record with bid "1" for that id. Next it checks which
 * page the view's WebView loaded and fires onPageFinished by hand, since Robolectric loads no
 * page. Last it closes the view by removing it or by a click and expects a record with bid "14"
 * for the same id. A new TaskApp is made before each test and stopped after it, so no app state
 * carries from one test to the next.
 */
package com.galrotix.sdk.task;

import static com.galrotix.sdk.task.TaskApp.page;
import static com.galrotix.sdk.task.TaskApp.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galrotix.sdk.R;
import com.galrotix.sdk.task.ui.webview.TaskBannerWebView;
import com.galrotix.sdk.task.ui.webview.TaskInterstitialWebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.task.ActionCallback;
import app.task.TaskInfo;
import app.task.TaskManager;
import app.task.TaskPoolManager;

/**
 * The banner, dialog and native task views show their task and record show and close.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskViewsTest {
    private TaskApp app;
    private ViewGroup content;

    @Before
    public void start() throws Exception {
        app = new TaskApp();
        // The activity's content frame, where the tests attach views so that they reach a window
        // and get their attach and detach callbacks.
        content = app.game.findViewById(android.R.id.content);
    }

    @After
    public void stop() {
        app.stop();
    }

    /**
     * Builds the two JSON text fragments that app.posted is given. For bid "1" and id t7 they are
     * "bid":"1" and "ids":["t7"], written with no spaces and with ids holding only that one id.
     */
    private boolean recorded(String bid, String id) throws Exception {
        return app.posted("\"bid\":\"" + bid + "\"", "\"ids\":[\"" + id + "\"]");
    }

    /**
     * Calls the client that the view under test set on the WebView, because Robolectric never
     * finishes a page on its own. If the view set no client, getWebViewClient gives null and this
     * throws.
     */
    private static void pageFinished(WebView web) {
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
    }

    @Test
    public void bannerShowsItsTaskAndRecordsShowAndClose() throws Exception {
        TaskPoolManager.setBannerFirstShowTask(true);
        // shown[0] counts onShown and shown[1] counts onDismissed. An array is used so that the
        // anonymous callback can change the counts.
        final int[] shown = new int[2];
        View banner = TaskManager.getInstance().createBannerView(2, new ActionCallback() {
            public void onShown() { shown[0]++; }
            public void onDismissed() { shown[1]++; }
        });
        // Every check of the show comes after the view is attached and settle() has run.
        content.addView(banner);
        settle();
        String id = TaskPoolManager.getBannerLastShowTask().getId();
        assertEquals(1, shown[0]);
        assertTrue(recorded("1", id));

        // showView is private to TaskBannerWebView, so reflection is the only way to reach the
        // WebView inside it.
        Field field = TaskBannerWebView.class.getDeclaredField("showView");
        field.setAccessible(true);
        WebView web = ((View) field.get(banner)).findViewById(R.id.galrotix_task_right_angle_web);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/banner.htm"));
        assertEquals("the page is attached once it has loaded", 0, ((ViewGroup) banner).getChildCount());
        // The finish is fired twice and the banner must still have one child, so a repeated
        // onPageFinished must not attach the page a second time.
        pageFinished(web);
        pageFinished(web);
        assertEquals(1, ((ViewGroup) banner).getChildCount());
        // The page's offer/getShowLocationTaskData? call must return JSON whose id is the task
        // that was shown and recorded.
        assertEquals(id, new JSONObject(page(web, "offer/getShowLocationTaskData?")).getString("id"));

        // No settle follows the removal, so onDismissed and the bid "14" record must both happen
        // synchronously when the view detaches.
        content.removeView(banner);
        assertEquals(1, shown[1]);
        assertTrue(recorded("14", id));
    }

    @Test
    public void dialogShowsItsTaskAndRecordsShowAndClose() throws Exception {
        TaskManager.getInstance().showTaskByDialog(app.game, 0, "gameover", "sdk_inter");
        settle();
        // getLatestDialog gives the last dialog Robolectric saw, so the SDK's interstitial must be
        // the last dialog opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof TaskInterstitialWebView && dialog.isShowing());
        // The dialog's task is read from getPendingTask, not from the banner's last-shown task.
        String id = TaskPoolManager.getPendingTask().getId();
        assertTrue(recorded("1", id));
        assertTrue(TaskPoolManager.isInterstitialShownFlag());

        WebView web = dialog.findViewById(R.id.galrotix_task_show_location_web);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/interstitial.htm"));
        View close = dialog.findViewById(R.id.galrotix_task_showlocation_close);
        // The close button stays hidden until the page reports that it has finished loading.
        assertEquals(View.GONE, close.getVisibility());
        pageFinished(web);
        assertEquals(View.VISIBLE, close.getVisibility());

        // The click runs the close listener, and settle() runs before the dialog, the interstitial
        // flag and the close record are checked.
        close.performClick();
        settle();
        assertFalse(dialog.isShowing());
        assertFalse(TaskPoolManager.isInterstitialShownFlag());
        assertTrue(recorded("14", id));
    }

    @Test
    public void nativeViewShowsItsTaskAndRecordsShowAndClose() throws Exception {
        TaskPoolManager.setFirstShowTask(true);
        View nativeView = TaskManager.getInstance().createNativeView();
        content.addView(nativeView);
        settle();
        String id = TaskPoolManager.getPendingTask().getId();
        // The showing flag must be true after the attach and false right after the detach, with no
        // settle in between.
        assertTrue(TaskPoolManager.isNativeShowing());
        assertTrue(recorded("1", id));
        WebView web = nativeView.findViewById(R.id.galrotix_task_show_location_web);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/nativeRule.htm"));

        content.removeView(nativeView);
        assertFalse(TaskPoolManager.isNativeShowing());
        assertTrue(recorded("14", id));
        List<TaskInfo> others = new ArrayList<>(TaskPoolManager.loadCurrentTasks());
        others.removeIf(t -> id.equals(t.getId()));
        TaskPoolManager.saveCurrentTasks(others); // a new list without the task
        // A copy of the task list without the shown task was saved, and now the view is told its
        // window is visible again. No assertion follows, so the test only requires that this call
        // does not throw once the view's task is gone from the saved list.
        nativeView.dispatchWindowVisibilityChanged(View.VISIBLE);
    }
}
