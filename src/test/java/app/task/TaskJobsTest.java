/*
 * Drives the task side end to end through the TaskManager singleton, on top of TaskTestBase.
 * Served app data is parsed into a pool and templates are unpacked; tasks are then placed, shown
 * in dialogs, run, checked, paid, closed, revived and pushed as notifications. Most tests begin
 * with startTasks, which takes the app data and template names, and then read back persisted
 * copies with stored, because later calls see the pool in storage and not the object in hand.
 * Payments land in the rewards list, and awaitRewards gives them time to arrive, so "paid once" is
 * shown by waiting for a second payment and finding one entry.
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.galrotix.sdk.R;
import com.galrotix.sdk.task.jsmodule.OfferModule;
import com.galrotix.sdk.task.service.TaskCheckService;
import com.galrotix.sdk.task.ui.TaskShowMsg;
import com.galrotix.sdk.task.ui.WebActivity;
import com.galrotix.sdk.task.ui.webview.TaskInterstitialWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** One test per job of the task side, driven through TaskManager as the SDK drives it. */
public class TaskJobsTest extends TaskTestBase {

    /**
     * An app task whose target is this app's own package: branch one pays 10 from a detail_app
     * template, and branch two pays 20 once branch2Start seconds have passed after a close.
     */
    private JSONObject own(String id, int weight, String location, long branch2Start) throws Exception {
        JSONObject c = new JSONObject().put("target_id", app.getPackageName());
        return task(id, "app", weight, location, c, branch(10, 0, "detail_app.zip", true), branch(20, branch2Start, "", true));
    }

    @Test
    public void poolIsBuiltFromServedDataAndSurvivesRestart() throws Exception {
        // Of the five served tasks, only 101 and 102 should reach the pool: 8 is past its
        // expireTime, 7 has weight 0, and 9 is also expected to be left out.
        JSONObject installed = task("9", "app", 90, "all", new JSONObject().put("target_id", app.getPackageName()));
        JSONObject expired = task("8", "web", 90, "all", null).put("expireTime", "201001011200");
        JSONObject weightless = task("7", "web", 0, "all", null);
        JSONObject data = appData(null, own("101", 50, "sdk_inter", 60),
                task("102", "web", 30, "all", null, branch(5, 0, "detail_web.zip", false)), installed, expired, weightless);
        // Before any pool exists, no place reports task data.
        assertFalse(TaskManager.getInstance().hasTaskData("sdk_inter"));

        List<TaskInfo> pool = startTasks(data, "detail_app", "detail_web");

        assertEquals(Arrays.asList("101", "102"), ids(pool));
        // The task page and detail_web templates are unpacked under templateDir, and the
        // downloaded zip is deleted afterwards.
        assertTrue(new File(Constants.templateDir, "taskpage/offer.htm").exists());
        assertTrue(new File(Constants.templateDir, "detail_web/index.htm").exists());
        assertFalse(new File(Constants.templateDir, "taskpage.zip").exists());
        assertEquals("1", AppContext.prefs.getString("oldTemplateVersion"));

        AppContext.init(app); // restart: a fresh store over the same files
        // The pool was persisted, so the fresh store loads the same two tasks before any rebuild.
        assertEquals(Arrays.asList("101", "102"), ids(TaskPoolManager.loadNewTasks()));
        TaskManager.getInstance().initTaskData(app); // templates are there: rebuilt at once
        assertEquals(Arrays.asList("101", "102"), ids(TaskPoolManager.loadNewTasks()));
        assertTrue(TaskManager.getInstance().hasTaskData("sdk_inter"));
    }

    @Test
    public void hasTaskDataAnswersPerPlace() throws Exception {
        // 103 is placed only at sdk_banner and 101 only at sdk_inter, so each place answers from
        // its own tasks and sdk_native has none.
        startTasks(appData(null, own("101", 50, "sdk_inter", 60), task("103", "share", 20, "sdk_banner", null)), "detail_app");

        assertTrue(TaskManager.getInstance().hasTaskData("sdk_inter"));
        assertTrue(TaskManager.getInstance().hasTaskData("sdk_banner"));
        assertFalse(TaskManager.getInstance().hasTaskData("sdk_native"));
    }

    @Test
    public void taskDialogAndInterstitialOpenForTheRightTaskAndClose() throws Exception {
        startTasks(appData(null, own("101", 50, "sdk_inter", 60), task("103", "share", 90, "sdk_banner", null)), "detail_app");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppContext.currentActivity = activity;

        // Only 101 is placed at sdk_inter, so it is the task the dialog opens and stores as
        // pending.
        TaskManager.getInstance().showTaskByDialog(activity, 0, "sdk_dialog", "sdk_inter");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof TaskInterstitialWebView && dialog.isShowing());
        assertEquals("101", TaskPoolManager.getPendingTask().getId());
        dialog.findViewById(R.id.galrotix_task_showlocation_close).performClick();
        // The dismiss runs through the main looper; idling the looper lets it complete before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        // The dismiss cleared the shown list, so the same task may show again.
        TaskManager.getInstance().showTaskInterstitial(null, "home");
        Dialog inter = ShadowDialog.getLatestDialog();
        assertTrue(inter != dialog && inter.isShowing());
        // The page name passed to showTaskInterstitial is recorded on the pending task.
        assertEquals("home", TaskPoolManager.getPendingTask().getInterstitialPage());
        TaskManager.getInstance().closeDialog();
        assertFalse(inter.isShowing());
    }

    @Test
    public void runningTaskTheAppChecksCompletesPaysOnceAndCloses() throws Exception {
        startTasks(appData(null, task("102", "web", 30, "all", null, branch(5, 0, "detail_web.zip", false))), "detail_web");
        // The check service runs its own thread; waiting until it blocks (about one second at
        // most) makes sure it is listening before a check starts.
        ServiceController<TaskCheckService> service = Robolectric.buildService(TaskCheckService.class).create();
        for (int i = 0; i < 100 && TaskCheckService.serviceThread.getState() != Thread.State.WAITING; i++) Thread.sleep(10);
        // A task placed at "all" is also returned for sdk_inter.
        TaskInfo task = TaskManager.getInstance().getAdPlaceTask("sdk_inter");
        assertEquals("102", task.getId());

        TaskManager.getInstance().setTaskRunning(task);
        TaskManager.getInstance().startTaskCheck(app, task);
        awaitRewards(1);
        // The second check uses the stored copy and must pay nothing, because the first check
        // already paid.
        TaskManager.getInstance().startTaskCheck(app, stored("102"));
        awaitRewards(2);

        assertEquals(Arrays.asList("5 coins"), rewards);
        // After payment, the stored task ends in CLOSE.
        assertEquals(TaskInfo.TaskState.CLOSE, stored("102").getTaskState());
        service.destroy();
    }

    @Test
    public void taskAnotherAppVerifiesIsPaidOnceThroughTheProvider() throws Exception {
        // The target com.other.game is another app, so completion needs that app's verification
        // through TaskProviderManager before any reward.
        JSONObject other = task("105", "app", 40, "all", new JSONObject().put("target_id", "com.other.game"), branch(7, 0, "", true));
        startTasks(appData(null, other));
        TaskInfo task = TaskManager.getInstance().getAdPlaceTask("sdk_inter");
        TaskManager.getInstance().setTaskRunning(task);
        // Asked before verification, completion pays nothing.
        TaskShowMsg.rewardsCompleteTaskByApp(app);
        awaitRewards(1);
        assertTrue(rewards.isEmpty()); // not verified yet

        TaskProviderManager.getInstance().updateRewardsState(app, "105", false); // the other app's word
        // Once verified, the task shows up as pending; the first completion then pays 7, and the
        // second finds it already rewarded.
        assertEquals(1, TaskProviderManager.getInstance().queryPendingTasks(app).size());
        TaskShowMsg.rewardsCompleteTaskByApp(app);
        awaitRewards(1);
        TaskShowMsg.rewardsCompleteTaskByApp(app);
        awaitRewards(2);

        assertEquals(Arrays.asList("7 coins"), rewards);
        assertTrue(TaskProviderManager.getInstance().isRewarded(app, "105"));
        assertEquals(TaskInfo.TaskState.CLOSE, stored("105").getTaskState());
    }

    @Test
    public void closedTaskReturnsOnItsNextBranchOrRevivesAfterItsTime() throws Exception {
        // reliveTimes 1 with a 3600 s interval lets 102 come back once, an hour after it closes.
        JSONObject relive = task("102", "web", 30, "sdk_banner", null).put("reliveTimes", 1).put("reliveInterval", 3600);
        startTasks(appData(null, own("101", 50, "sdk_inter", 60), relive), "detail_app");
        assertEquals("101", TaskManager.getInstance().getAdPlaceTask("sdk_inter").getId());
        assertEquals("102", TaskManager.getInstance().getAdPlaceTask("sdk_banner").getId());
        // Closed 30 s ago: 101's second branch needs 60 s and 102's revival needs 3600 s, so
        // neither place has a task.
        close("101", 30);
        close("102", 30);
        assertNull(TaskManager.getInstance().getAdPlaceTask("sdk_inter"));
        assertNull(TaskManager.getInstance().getAdPlaceTask("sdk_banner"));

        // Past both waits (61 s and 3601 s), 101 opens branch two paying 20, and 102 revives as
        // ACTIVITY with its revive count at 1.
        close("101", 61);
        close("102", 3601);
        TaskInfo next = TaskManager.getInstance().getAdPlaceTask("sdk_inter");
        assertEquals(TaskInfo.BranchType.BRANCH2, next.getNowTaskBranch());
        assertEquals(20, next.getCurTaskBranch().getRewards_count());
        TaskInfo revived = TaskManager.getInstance().getAdPlaceTask("sdk_banner");
        assertEquals(TaskInfo.TaskState.ACTIVITY, revived.getTaskState());
        assertEquals(1, revived.getReLiveCount());
    }

    /**
     * Sets a stored task to CLOSE with a close time secondsAgo in the past and writes it back, so
     * getAdPlaceTask sees the change; the 1000L keeps the product in long.
     */
    static void close(String id, int secondsAgo) {
        TaskInfo t = stored(id);
        t.setTaskState(TaskInfo.TaskState.CLOSE);
        t.setTaskCloseTime(System.currentTimeMillis() - secondsAgo * 1000L);
        TaskPoolManager.updateTaskState(t);
    }

    @Test
    public void pushTaskNotifiesTheHeaviestTaskOfTheTypeAndItsTapOpensIt() throws Exception {
        // Two web tasks weighing 30 and 80 plus a heavier share task: pushTask for web must pick
        // 106 and ignore 103.
        startTasks(appData(null, task("102", "web", 30, "all", null), task("106", "web", 80, "all", null),
                task("103", "share", 99, "all", null)));

        TaskManager.getInstance().getAdPlaceTask("sdk_inter"); // today's tasks are picked
        TaskManager.getInstance().pushTask(app, 2); // web

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("T106", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(nm.getNotificationChannel(n.getChannelId()) != null);
        // The tap intent is aimed at this package and carries the task id, which TaskReceiver uses
        // to find the task.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(app.getPackageName(), tap.getPackage());
        assertEquals("106", tap.getStringExtra("id"));

        n.contentIntent.send(); // the tap: TaskReceiver opens the task's page
        shadowOf(Looper.getMainLooper()).idle();
        // The page opened is a WebActivity for task 106.
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("106", page.getStringExtra("id"));
    }

    @Test
    public void tapOnANotifiedTaskNotInTodaysListOpensIt() throws Exception {
        // A web task run in a WebView with its own URL, pushed before any daily list exists.
        JSONObject web = new JSONObject().put("webUrl", "http://127.0.0.1/offer.htm").put("isRunByWebView", true);
        startTasks(appData(null, task("102", "web", 30, "all", web)));
        TaskManager.getInstance().pushTask(app, 2); // before today's tasks are picked

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // WebActivity is built from the intent the tap started; it then starts the next activity
        // with the task URL as adUrl, and the task becomes RUNNING even though it was not in
        // today's list.
        Robolectric.buildActivity(WebActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://127.0.0.1/offer.htm", shadowOf(app).getNextStartedActivity().getStringExtra("adUrl"));
        assertEquals(TaskInfo.TaskState.RUNNING, stored("102").getTaskState());
    }

    @Test
    public void savedRewardsAndHeadAttributeChangePoolAndOfferPage() throws Exception {
        // Rewards and the head attribute are saved before the pool is built, so the build applies
        // them.
        TaskManager.getInstance().saveRewards("102", "gems", "gem.png", 100, 1f);
        TaskManager.getInstance().saveHeadAttribute("Daily tasks", "#123456", "");
        startTasks(appData(null, task("102", "web", 30, "all", null), task("103", "share", 20, "all", null)));

        TaskBranch saved = TaskPoolManager.loadNewTasks().get(0).getCurTaskBranch();
        // Task 102 takes the saved 100 gems, while 103 keeps its served reward of 5.
        assertEquals(100, saved.getRewards_count());
        assertEquals("gems", saved.getRewards_name());
        assertEquals(5, TaskPoolManager.loadNewTasks().get(1).getCurTaskBranch().getRewards_count());
        // OfferModule reads back, as JSON, the head attribute that TaskManager saved;
        // backgroudColor is the key exactly as stored.
        JSONObject head = new JSONObject(OfferModule.getHeadAttribute(null, null));
        assertEquals("Daily tasks", head.getString("headTitle"));
        assertEquals("#123456", head.getString("backgroudColor"));
    }
}
