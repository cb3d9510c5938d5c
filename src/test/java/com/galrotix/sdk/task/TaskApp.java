/*
 * Builds the app as the tests drive it. The constructor starts SdkServer on the sample data,
 * points Constants at it, and builds a plain, resumed Activity as the game. It registers a
 * listener that adds each reward to coins, starts the SDK, and waits for the task list. It then
 * builds the services the SDK asked for, because Robolectric only records startService and does
 * not run the service. The static helpers work on the shared main looper and on TaskPoolManager's
 * process-wide task list. Each TaskApp must be stopped, so that its services' threads end and its
 * server is released before the next test starts another.
 */
package com.galrotix.sdk.task;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.galrotix.sdk.SDKAgent;
import com.galrotix.sdk.task.ui.WebActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import app.task.Constants;
import app.task.TaskInfo;
import app.task.TaskPoolManager;
import sdkserver.SdkServer;

/**
 * The app as the tests drive it: the SDK server stand-in serving the sample data, a game activity
 * that starts the SDK, and the offer wall page's side of the bridge.
 */
public class TaskApp {
    final SdkServer server;
    final Activity game;
    final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * Changed only by the task listener registered in the constructor; tests read it to see what
     * was paid.
     */
    int coins = 0;

    TaskApp() throws Exception {
        server = new SdkServer(new File(System.getProperty("data", "samples/data"))).start();
        Constants.host = server.host();
        Constants.lastTaskTime = 1; // the task delay has long passed: the game's offer button opens the wall
        // setup takes the activity through create, start and resume, so the SDK gets a running
        // activity.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        SDKAgent.setTaskActivedListener((context, count) -> coins += count);
        SDKAgent.onCreate(game);
        // Waits up to 500 rounds of 20 ms, about ten seconds; if no tasks come by then, it returns
        // without failing.
        until(() -> TaskPoolManager.loadNewTasks() != null);
        // the SDK starts its task check service with the task data
        startServices();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    void stop() {
        // the check thread ends with its service; the next app starts its own
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        server.stop();
    }

    /** Builds the services the app has started since the last call. */
    void startServices() {
        // Drains every service start recorded since the last call and builds each one from its
        // component's class name. Each gets startId services.size() + 1, so the ids keep counting
        // 1, 2, 3 across calls.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            try {
                Class<? extends android.app.Service> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(android.app.Service.class);
                services.add(Robolectric.buildService(type, intent).create().startCommand(0, services.size() + 1));
            } catch (ClassNotFoundException e) {
                // A service class that is not on the test classpath fails the test at once.
                throw new AssertionError(e);
            }
        }
    }

    /** Opens the offer wall as the game does, and lets its page load the task list. */
    ActivityController<WebActivity> openOfferWall() {
        SDKAgent.showOffer();
        // showOffer starts the WebActivity through the game activity; its recorded intent is built
        // here into a real activity.
        ActivityController<WebActivity> wall = open(shadowOf(game).getNextStartedActivity());
        // The list request makes the page state match a wall whose script has already run.
        page(wall.get(), "offer/getOfferDatas?");
        return wall;
    }

    static ActivityController<WebActivity> open(Intent intent) {
        // setup runs create, start, postCreate, resume and visible before settle lets posted work
        // run.
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class, intent).setup();
        settle();
        return controller;
    }

    /** Changes a task of the offer wall's current list, as new app data would. */
    static TaskInfo edit(String id, Consumer<TaskInfo> change) {
        TaskInfo task = task(id);
        // Reset to ACTIVITY before the change, so that a task an earlier step left RUNNING or
        // CLOSE can be started again.
        task.setTaskState(TaskInfo.TaskState.ACTIVITY);
        change.accept(task);
        // Stores the task in the pool; the fresh lookup then returns what later task() calls will
        // see.
        TaskPoolManager.updateTaskState(task);
        return task(id);
    }

    /** What the page's prompt("OfferBridge://...") gets back through the activity's chrome client. */
    static String page(WebActivity activity, String call) {
        return page(activity.getWebView(), call);
    }

    public static String page(WebView webView, String call) {
        // A one-element array, so that the anonymous receiver can hand its result out.
        final String[] result = new String[1];
        JsPromptResult prompt = new JsPromptResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult r) {
                // Called only if the chrome client confirms the prompt; otherwise page returns
                // null.
                result[0] = ((JsPromptResult) r).getStringResult();
            }
        });
        webView.getWebChromeClient().onJsPrompt(webView, webView.getUrl(), "OfferBridge://" + call, "", prompt);
        // Runs the work that the call posted before returning, so tests see its effects right
        // after page().
        settle();
        return result[0];
    }

    /** Registers an installed app whose activity takes VIEW intents for the scheme. */
    static void installApp(String pkg, String scheme) {
        // The component's class name is the package plus ".Main"; only the package matters for the
        // tests.
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the scheme is given, so any VIEW intent in the default category with that scheme
        // resolves to this app.
        filter.addDataScheme(scheme);
        try {
            shadowOf(app().getPackageManager()).addIntentFilterForActivity(component, filter);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Intent nextActivity() {
        return shadowOf(app()).getNextStartedActivity();
    }

    static void settle() {
        // Five rounds of idle and a 20 ms sleep, about 100 ms. idle() runs only what is already
        // due and does not move the looper's clock.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
    }

    static void until(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each round, at most 500 times; the final idle runs what
        // the last round's threads posted.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the server to get a statistics event whose body contains all the parts. */
    boolean posted(String... parts) throws Exception {
        // Waits up to about ten seconds, then answers whether the event arrived.
        until(() -> findPost(parts));
        return findPost(parts);
    }

    private boolean findPost(String... parts) {
        for (String post : server.posted) {
            boolean all = true;
            for (String part : parts) {
                // Every part must appear in the same posted body, in any order.
                all &= post.contains(part);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag rather than dropping it, and returns early.
            Thread.currentThread().interrupt();
        }
    }

    static TaskInfo task(String id) {
        // A linear search of the current list by id; returns null when no task has that id.
        for (TaskInfo task : TaskPoolManager.loadCurrentTasks()) {
            if (id.equals(task.getId())) {
                return task;
            }
        }
        return null;
    }

}
