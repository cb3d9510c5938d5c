/*
 * Tests that a started task completes and pays once. @Before builds a TaskApp with the wall open
 * and installs apps for the "market" and "news" schemes, so store and article intents resolve.
 * Tests start tasks through the wall page or TaskManager, then produce a completion signal: a
 * PACKAGE_ADDED broadcast, a row inserted through the content provider, or time spent in the
 * target. Checks run on service threads, so tests wait with until for the reward listener to
 * change coins. The services that these signals start are built by app.startServices.
 */
package com.galrotix.sdk.task;

import static com.galrotix.sdk.task.TaskApp.app;
import static com.galrotix.sdk.task.TaskApp.edit;
import static com.galrotix.sdk.task.TaskApp.installApp;
import static com.galrotix.sdk.task.TaskApp.nextActivity;
import static com.galrotix.sdk.task.TaskApp.page;
import static com.galrotix.sdk.task.TaskApp.settle;
import static com.galrotix.sdk.task.TaskApp.task;
import static com.galrotix.sdk.task.TaskApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.galrotix.sdk.SDKAgent;
import com.galrotix.sdk.task.service.TaskCheckAppInstallService;
import com.galrotix.sdk.task.service.TaskCheckService;
import com.galrotix.sdk.task.ui.WebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;

import app.task.AdConstants;
import app.task.SystemDialogReceiver;
import app.task.TaskInfo;
import app.task.TaskManager;

/**
 * A started task is completed by installing its app, staying in its target or its target app's
 * report, and pays once.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskCompletionTest {
    private TaskApp app;
    private WebActivity wall;

    @Before
    public void start() throws Exception {
        app = new TaskApp();
        wall = app.openOfferWall().get();
        installApp("com.android.vending", "market");
        installApp("com.example.news", "news");
    }

    @After
    public void stop() {
        app.stop();
    }

    /** Task 101 as an app to install from the store. */
    private void appToInstall(long experienceTime) {
        edit("101", t -> {
            t.getTaskContentBean().setTarget_id("com.example.newgame");
            t.getCurTaskBranch().setVerificationByApp(false);
            t.getCurTaskBranch().setExprienceTime(experienceTime);
        });
        page(wall, "offer/startAction?101");
        assertEquals("market://details?id=com.example.newgame", nextActivity().getDataString());
    }

    /** The system's PACKAGE_ADDED: for no app in particular, the package as its data. */
    private static void installed(String pkg) {
        // With no package set, the broadcast reaches every receiver declared for PACKAGE_ADDED;
        // the data has the "package:<name>" form the system uses.
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        settle();
    }

    @Test
    public void installingTheTargetAppCompletesTheTaskAndPaysItsReward() throws Exception {
        // With an experience time of 0, the install alone is enough to finish the task.
        appToInstall(0);
        assertEquals(TaskInfo.TaskState.RUNNING, task("101").getTaskState());
        installed("com.example.newgame");
        // The install broadcast asked for the install check service, which only runs once it is
        // built here.
        app.startServices();
        until(() -> app.coins == 10);
        assertEquals(10, app.coins);
        assertEquals(TaskInfo.TaskState.CLOSE, task("101").getTaskState());
        // Three statistics events with different bid values must each name task 101.
        assertTrue("install, complete and reward are recorded", app.posted("\"bid\":\"5\"", "[\"101\"]")
                && app.posted("\"bid\":\"9\"", "[\"101\"]") && app.posted("\"bid\":\"10\"", "[\"101\"]"));
    }

    @Test
    public void theSystemsInstallAndNetworkBroadcastsEachReachTheSdkOnce() throws Exception {
        installed("com.example.other");
        // A single install broadcast must start exactly one install check service, no matter how
        // many receivers take it.
        assertEquals(TaskCheckAppInstallService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertNull("one install check", shadowOf(app()).getNextStartedService());

        Intent network = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // Exactly one receiver takes the connectivity broadcast.
        assertEquals(1, shadowOf(app()).getReceiversForIntent(network).size());
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        // With no active network, the broadcast sets networkAvailable to false; putting the old
        // network back sets it to true again.
        shadowOf(cm).setActiveNetworkInfo(null);
        app().sendBroadcast(network);
        settle();
        assertFalse(AdConstants.networkAvailable);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        app().sendBroadcast(network);
        settle();
        assertTrue(AdConstants.networkAvailable);
    }

    @Test
    public void aTaskItsTargetAppVerifiesIsPaidOnceOnTheNextResume() throws Exception {
        // Task 101 keeps its sample setting, so its completion is left to the target app, which
        // reports it through the provider.
        edit("101", t -> t.getTaskContentBean().setTarget_id("com.example.partner"));
        page(wall, "offer/startAction?101");
        assertEquals(TaskInfo.TaskState.RUNNING, task("101").getTaskState());
        ContentValues verified = new ContentValues();
        verified.put("taskId", "101");
        verified.put("targetId", "com.example.partner");
        verified.put("rewards", 0);
        // the target app, another program, reports the task through the provider
        app().getContentResolver().insert(Uri.parse("content://com.galrotix.candyfrenzyline.taskprovider/taskTb"), verified);
        // The reported row is picked up on the next resume of the game activity.
        SDKAgent.onResume(app.game);
        until(() -> app.coins == 10);
        // A second resume finds nothing new to pay, so coins stay at 10.
        SDKAgent.onResume(app.game);
        settle();
        assertEquals(10, app.coins);
        assertEquals(TaskInfo.TaskState.CLOSE, task("101").getTaskState());
    }

    @Test
    public void stayingInTheTargetForTheExperienceTimeCompletesTheTask() throws Exception {
        edit("102", t -> {
            t.getTaskContentBean().setTasktype("read");
            t.getTaskContentBean().setUri("news://article/7");
            t.getTaskContentBean().setTarget_pkgname("com.example.news");
            // An experience time of 1: coins are still 0 right after the start, and reach 5 only
            // once that time has passed.
            t.getCurTaskBranch().setExprienceTime(1);
        });
        page(wall, "offer/startAction?102");
        assertEquals("news://article/7", nextActivity().getDataString());
        settle();
        assertEquals(0, app.coins);
        until(() -> app.coins == 5);
        assertEquals(5, app.coins);

        // an installed app is watched until it is opened, then for its experience time
        appToInstall(1);
        installed("com.example.newgame");
        app.startServices();
        // The install check service that startServices built last.
        ServiceController<?> install = app.services.get(app.services.size() - 1);
        // checkThread is private; reflection reads it to see whether the second start replaces the
        // first thread.
        Field checkThread = TaskCheckAppInstallService.class.getDeclaredField("checkThread");
        checkThread.setAccessible(true);
        Thread first = (Thread) checkThread.get(install.get());
        installed("com.example.newgame"); // reported again: the new check replaces the first
        // Starts the same service instance again with startId 2; the first check thread must end
        // within a second.
        install.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 2);
        first.join(1000);
        assertFalse(first.isAlive());
        settle();
        assertEquals("not before the app is opened", 5, app.coins);
        until(() -> app.coins == 15);
        assertEquals(15, app.coins);
    }

    @Test
    public void completionRules() throws Exception {
        // a task its own app verifies is not checked here
        TaskManager.getInstance().startTaskCheck(app.game, task("101"));
        // After 300 ms and a settle, the check started on 101 has still not completed it.
        TaskApp.sleep(300);
        settle();
        assertNotEquals(TaskInfo.TaskState.COMPLETED, task("101").getTaskState());

        // a task that stays queued keeps the check thread going
        TaskCheckService.addCheckTaskWithContext(app.game, new TaskInfo());
        TaskApp.sleep(200);

        // a finished task is paid once
        TaskInfo web = edit("102", t -> t.getCurTaskBranch().setExprienceTime(0));
        TaskManager.getInstance().startTaskCheck(app.game, web);
        until(() -> app.coins == 5);
        TaskManager.getInstance().startTaskCheck(app.game, task("102"));
        TaskApp.sleep(300);
        settle();
        assertEquals(5, app.coins);

        // an install no running task waits for stops the install check at once
        installed("com.example.other");
        app.startServices();
        // An install that no running task waits for makes the install check service stop itself.
        Intent stopped = shadowOf(app()).getNextStoppedService();
        assertEquals(TaskCheckAppInstallService.class.getName(), stopped.getComponent().getClassName());
        assertEquals(5, app.coins);

        // the check service's end ends its thread
        Thread check = TaskCheckService.serviceThread;
        for (ServiceController<?> service : app.services) {
            if (service.get() instanceof TaskCheckService) service.destroy();
        }
        check.join(1000);
        assertFalse(check.isAlive());

        // going Home while the install check waits starts the wait again
        TaskCheckAppInstallService service = Robolectric.buildService(TaskCheckAppInstallService.class).create().get();
        // A nonzero wait count: the "lock" reason leaves it at 7, while "homekey" resets it to 0.
        TaskCheckAppInstallService.setWaitCount(service, 7);
        SystemDialogReceiver receiver = new SystemDialogReceiver(service);
        receiver.onReceive(app(), new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "lock"));
        assertEquals(7, TaskCheckAppInstallService.getWaitCount(service));
        receiver.onReceive(app(), new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        assertEquals(0, TaskCheckAppInstallService.getWaitCount(service));

        // a notification's tap opens its task
        app().sendBroadcast(new Intent("com.android.app.START_REFERRER").putExtra("id", "104")
                .setPackage(app().getPackageName()));
        settle();
        Intent opened = nextActivity();
        assertEquals(WebActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("singleTask", false));
        assertEquals("104", opened.getStringExtra("id"));
    }
}
