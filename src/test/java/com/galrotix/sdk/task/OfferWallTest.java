/*
 * Tests the offer wall WebActivity through its bridge. @Before builds a fresh TaskApp and @After
 * stops it, so every test starts from the server's sample task list. Tests reach the page only
 * through page(), which hands "offer/..." prompts to the activity's chrome client as the page
 * script would. edit rewrites a task in the pool before a call. nextActivity and installApp show
 * which intents a task action fires and which installed app takes them. url gives the last URL
 * passed to loadUrl, while shown gives the page the WebView reports as current. That page changes
 * only once loaded has pushed entries and back moves through them.
 */
package com.galrotix.sdk.task;

import static com.galrotix.sdk.task.TaskApp.edit;
import static com.galrotix.sdk.task.TaskApp.installApp;
import static com.galrotix.sdk.task.TaskApp.nextActivity;
import static com.galrotix.sdk.task.TaskApp.open;
import static com.galrotix.sdk.task.TaskApp.page;
import static com.galrotix.sdk.task.TaskApp.settle;
import static com.galrotix.sdk.task.TaskApp.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.galrotix.sdk.R;
import com.galrotix.sdk.task.ui.TaskRewardsMsgDialog;
import com.galrotix.sdk.task.ui.WebActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.task.TaskInfo;
import app.task.TaskManager;

/**
 * The offer wall: its page's bridge calls, the task actions they start, single and web tasks in
 * WebActivity, back, and the reward reminder.
 */
@RunWith(RobolectricTestRunner.class)
public class OfferWallTest {
    private TaskApp app;

    @Before
    public void start() throws Exception {
        app = new TaskApp();
    }

    @After
    public void stop() {
        app.stop();
    }

    /**
     * Includes javascript: URLs, so it can name something that was never a page in the history.
     */
    private static String url(WebActivity activity) {
        return shadowOf(activity.getWebView()).getLastLoadedUrl();
    }

    /**
     * Used after back presses, where the last loaded URL no longer tells which page is shown.
     */
    private static String shown(WebActivity activity) {
        return activity.getWebView().getUrl();
    }

    /** The last loaded page finishes loading and enters the history. */
    private static void loaded(WebActivity activity) {
        // Without this push, the history would have no entry for back to return to.
        shadowOf(activity.getWebView()).pushEntryToHistory(url(activity));
    }

    @Test
    public void pageGetsTaskListDetailAndHeadAttributes() throws Exception {
        // openOfferWall has already made the page fetch the list once.
        WebActivity wall = app.openOfferWall().get();
        assertTrue(url(wall), url(wall).startsWith("file:") && url(wall).endsWith("/offer.htm"));
        JSONArray list = new JSONObject(page(wall, "offer/getOfferDatas?")).getJSONArray("list");
        assertEquals("101", list.getJSONObject(0).getString("id"));
        assertEquals(4, list.length());

        // With these two flags, gotoTaskDetial on 102 loads the detail page; the call itself
        // answers null.
        edit("102", t -> { t.getCurTaskBranch().setShowRule(false); t.getCurTaskBranch().setShowDetail(true); });
        assertNull(page(wall, "offer/gotoTaskDetial?102"));
        assertTrue(url(wall), url(wall).endsWith("/detail_web/index.htm"));
        // getTaskDetailData answers for the task whose detail was opened last, here 102.
        assertEquals("Visit the site", new JSONObject(page(wall, "offer/getTaskDetailData?")).getString("title"));
        // gotoOffer loads offer.htm back into the same WebView.
        page(wall, "offer/gotoOffer?");
        assertTrue(url(wall).endsWith("/offer.htm"));

        JSONObject head = new JSONObject(page(wall, "offer/getHeadAttribute?"));
        assertFalse(head.getString("headTitle").isEmpty());
        assertFalse(head.getString("copyButton").isEmpty());
    }

    @Test
    public void startActionRunsEachTaskTypeToItsTarget() throws Exception {
        WebActivity wall = app.openOfferWall().get();
        // Drains whatever opening the wall started, so that each nextActivity in the loop sees
        // only the task's own intent.
        nextActivity();
        // Registers one app per scheme the cases use; the "follow" case resolves its https link to
        // the package registered for "https".
        installApp("com.example.game", "game");
        installApp("com.example.news", "news");
        installApp("com.example.shop", "shop");
        installApp("com.facebook.katana", "https");
        // Each row holds the task type, uri and target package to set, then the data the started
        // intent must carry. The "follow" row has an empty uri and expects the task's web URL
        // instead.
        Object[][] cases = {
                {"app", "game://play", "com.example.game", "game://play"},
                {"read", "news://article/7", "com.example.news", "news://article/7"},
                {"shop", "shop://item/3", "com.example.shop", "shop://item/3"},
                {"follow", "", "com.facebook.katana", "https://facebook.com/galrotix"},
        };
        for (Object[] c : cases) {
            // edit resets the task to ACTIVITY before each change, so each row starts 102 again
            // from a state where startAction can run it.
            edit("102", t -> {
                t.getTaskContentBean().setTasktype((String) c[0]);
                t.getTaskContentBean().setUri((String) c[1]);
                t.getTaskContentBean().setTarget_id((String) c[2]);
                t.getTaskContentBean().setTarget_pkgname((String) c[2]);
                t.getTaskContentBean().setTarget_feature("facebook");
                t.getTaskContentBean().setWebUrl("https://facebook.com/galrotix");
                t.getCurTaskBranch().setExprienceTime(3600);
            });
            page(wall, "offer/startAction?102");
            Intent target = nextActivity();
            assertEquals(c[0] + " opens", c[2], target.getPackage());
            assertEquals(c[3], target.getDataString());
            assertEquals(TaskInfo.TaskState.RUNNING, task("102").getTaskState());
        }

        // A "web" task with runByWebView set opens in the SDK's own WebActivity and passes its URL
        // as the "adUrl" extra, rather than opening another app.
        edit("102", t -> { t.getTaskContentBean().setTasktype("web"); t.getTaskContentBean().setRunByWebView(true); });
        page(wall, "offer/startAction?102");
        Intent web = nextActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://facebook.com/galrotix", web.getStringExtra("adUrl"));

        // Task 103 keeps its sample settings and starts a chooser; it is still marked RUNNING.
        page(wall, "offer/startAction?103");
        assertEquals(Intent.ACTION_CHOOSER, nextActivity().getAction());
        assertEquals(TaskInfo.TaskState.RUNNING, task("103").getTaskState());
    }

    @Test
    public void copyingPutsTheTaskTextOnTheClipboard() throws Exception {
        WebActivity wall = app.openOfferWall().get();
        edit("104", t -> t.getCurTaskBranch().setDetail_copy("FOLLOW-CODE-104"));
        ClipboardManager clipboard = (ClipboardManager) wall.getSystemService(Context.CLIPBOARD_SERVICE);
        page(wall, "offer/copyToClipboard?104");
        assertEquals("FOLLOW-CODE-104", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Copying also posts a statistics event whose ids list holds 104; posted waits for the
        // server to receive it.
        assertTrue(app.posted("\"bid\":\"", "\"ids\":[\"104\"]"));

        // identifyingCode copies its argument itself, with no task lookup.
        page(wall, "offer/identifyingCode?5531");
        assertEquals("5531", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // An id that is not in the list leaves the clipboard as it was.
        page(wall, "offer/copyToClipboard?999");
        assertEquals("5531", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void singleTaskAndWebTaskOpenInWebActivityAndBackLeavesThem() throws Exception {
        installApp("com.example.game", "game");
        // Opening and finishing the wall loads the task list without leaving the wall in the way.
        app.openOfferWall().get().finish();
        TaskInfo task = edit("101", t -> {
            t.getTaskContentBean().setTarget_id("com.example.game");
            t.getTaskContentBean().setUri("game://play");
            t.getCurTaskBranch().setVerificationByApp(false);
        });
        // Started from the game activity, not the wall; the resulting WebActivity runs in
        // single-task mode.
        TaskManager.getInstance().openTaskWeb(app.game, task, "3");
        ActivityController<WebActivity> single = open(shadowOf(app.game).getNextStartedActivity());
        assertTrue(single.get().isSingleTask);
        // The single-task page starts the task's target by itself, as soon as it opens.
        assertEquals("game://play", nextActivity().getDataString());
        // Pausing and resuming acts out a return from the target app, and on that return the page
        // finishes.
        single.pause().resume();
        settle();
        assertTrue("back from the target leaves", single.get().isFinishing());

        TaskManager.getInstance().openTaskWeb(app.game, task, "3");
        single = open(shadowOf(app.game).getNextStartedActivity());
        // Discards the target intent that the second single-task page starts, so that the next
        // nextActivity call sees the web task.
        nextActivity();
        single.get().onBackPressed();
        assertTrue(single.get().isFinishing());

        edit("102", t -> t.getTaskContentBean().setRunByWebView(true));
        WebActivity wall = app.openOfferWall().get();
        page(wall, "offer/startAction?102");
        ActivityController<WebActivity> web = open(nextActivity());
        // The web task's page loads the task's webUrl.
        assertEquals(task("102").getTaskContentBean().getWebUrl(), url(web.get()));
        loaded(web.get());
        TextView title = web.get().actionBar.getCustomView().findViewById(R.id.galrotix_task_actionbar_title);
        assertEquals("Visit the site", title.getText().toString());
        // A second page in the history makes the first back go back inside the WebView; only the
        // next back finishes the activity.
        web.get().getWebView().loadUrl("http://127.0.0.1/next.htm");
        loaded(web.get());
        web.get().onBackPressed();
        assertEquals(task("102").getTaskContentBean().getWebUrl(), shown(web.get()));
        assertFalse(web.get().isFinishing());
        web.get().onBackPressed();
        assertTrue(web.get().isFinishing());
    }

    @Test
    public void backInTheListClosesTheRuleDialogFirst() throws Exception {
        WebActivity wall = app.openOfferWall().get();
        // Puts the list into the history, so back from the detail page has somewhere to return to.
        loaded(wall);
        edit("102", t -> { t.getCurTaskBranch().setShowRule(false); t.getCurTaskBranch().setShowDetail(true); });
        page(wall, "offer/gotoTaskDetial?102");
        loaded(wall);
        wall.onBackPressed();
        assertTrue("the detail page goes back to the list", shown(wall).endsWith("/offer.htm"));
        // Tells the activity that the rule dialog is open, so that the next back loads
        // javascript:closeModule() into the page instead of going back or finishing.
        page(wall, "offer/showRuleDetailCallBack?");
        wall.onBackPressed();
        assertEquals("javascript:closeModule()", url(wall));
        assertFalse(wall.isFinishing());
        // The previous back cleared the rule state, so this one finishes the wall.
        wall.onBackPressed();
        assertTrue(wall.isFinishing());
    }

    @Test
    public void rewardReminderShowsEarlierRewardsOnce() throws Exception {
        // Opening once loads the task list; the task then completes while no wall is open.
        app.openOfferWall().get().finish();
        TaskManager.getInstance().completeTask(app.game, task("102"));
        settle();
        // Task 102's reward reaches the listener that TaskApp registered, which adds it to coins.
        assertEquals(5, app.coins);
        app.openOfferWall();
        TaskRewardsMsgDialog dialog = (TaskRewardsMsgDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView msg = dialog.findViewById(R.id.galrotix_tv_rewards_msg);
        assertTrue(msg.getText().toString(), msg.getText().toString().endsWith(" 5 coins"));
        // The dialog's button closes it.
        dialog.findViewById(R.id.galrotix_tvButton).performClick();
        assertFalse(dialog.isShowing());

        // A third opening shows no further dialog, so each earlier reward is reminded only once.
        int shown = ShadowDialog.getShownDialogs().size();
        app.openOfferWall();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aReturnRemindsOfEachRewardPaidWhileAway() throws Exception {
        ActivityController<WebActivity> wall = app.openOfferWall();
        wall.pause();
        // Three tasks complete while the wall is paused, one of them with rewards_count set to 0.
        // Resuming shows two new dialogs, one fewer than the completions.
        TaskManager.getInstance().completeTask(app.game, edit("103", t -> t.getCurTaskBranch().setRewards_count(0)));
        TaskManager.getInstance().completeTask(app.game, task("102"));
        TaskManager.getInstance().completeTask(app.game, task("104"));
        settle();
        assertEquals(8, app.coins);
        int shown = ShadowDialog.getShownDialogs().size();
        wall.resume();
        settle();
        assertEquals(shown + 2, ShadowDialog.getShownDialogs().size());
    }
}
