/*
 * Gives task tests an app with AppContext set up, an SdkServer over samples/data whose host is
 * written into Constants.host, and static builders that put together app data JSON in code. A test
 * builds tasks with branch and task, wraps them with appData and passes the result to startTasks,
 * which polls until the pool and the named template folders are ready. Rewards that reach
 * TaskAgent.rewardsListener are collected as "count name" strings, and awaitRewards runs the main
 * looper until enough have arrived. setUp and tearDown install and remove the listener and the
 * server around each test.
 */
package app.task;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.galrotix.sdk.task.TaskAgent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import sdkserver.SdkServer;

/** App data built in code, the SDK server stand-in over samples/data, and waiting helpers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class TaskTestBase {
    Application app;
    SdkServer server;
    /**
     * Filled by the listener installed in setUp. JUnit builds a new instance for each test, so the
     * list always starts empty.
     */
    final List<String> rewards = new ArrayList<>();

    @Before
    public void setUpTasks() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // AppContext is set up first, because startTasks writes through AppContext.storage.
        AppContext.init(app);
        // A fresh server is started for each test, and its host replaces Constants.host so that
        // requests built from it go to this server.
        server = new SdkServer(new File("samples/data")).start();
        Constants.host = server.host();
        Constants.lastTaskTime = 1; // the task delay has long passed
        TaskManager.getInstance().onTaskViewClosed();
        // Each reward is stored as count then name, so a reward of 5 named coins is recorded as "5
        // coins".
        TaskAgent.rewardsListener = (context, name, count) -> rewards.add(count + " " + name);
    }

    @After
    public void tearDownTasks() {
        // The listener is a static field that holds this test's list, so it is cleared before the
        // next test runs.
        TaskAgent.rewardsListener = null;
        server.stop();
    }

    /** A todo branch: its reward, start time (s after close) and template. */
    static JSONObject branch(int rewards, long startTime, String templet, boolean byApp) throws Exception {
        // Only count, start time, detail_templet and isVerificationByApp vary. rewards_rate is
        // fixed at 1, isShowRule at true and exprienceTime at 0.
        return new JSONObject().put("rewards_count", rewards).put("rewards_rate", 1).put("rewards_name", "coins")
                .put("startTime", startTime).put("detail_templet", templet).put("isVerificationByApp", byApp)
                .put("isShowRule", true).put("exprienceTime", 0);
    }

    /** A task of one type with the given weight and show location, content fields and branches. */
    static JSONObject task(String id, String type, int weight, String location, JSONObject content, JSONObject... branches) throws Exception {
        JSONObject todo = new JSONObject();
        for (int i = 0; i < branches.length; i++) todo.put(String.valueOf(i), branches[i]);
        JSONObject c = content == null ? new JSONObject() : content;
        c.put("title", "T" + id).put("sdesc", "do " + id).put("tasktype", type).put("todo", todo.toString());
        if (branches.length == 0) c.put("todo", new JSONObject().put("0", branch(5, 0, "", false)).toString());
        // version 1 and taskSaveTime 100 are the same for every task built here.
        return new JSONObject().put("id", id).put("name", "task" + id).put("version", 1).put("taskSaveTime", 100)
                .put("weight", weight).put("show_location", location).put("task_content", c.toString());
    }

    /** The app data with the default template "taskpage" and the given adtype_ctrl extras. */
    static JSONObject appData(JSONObject ctrl, JSONObject... tasks) throws Exception {
        JSONObject c = ctrl == null ? new JSONObject() : ctrl;
        // The template URL and version are always written, overriding any that ctrl already held.
        c.put("task_page_template_url", "http://x/res/task/taskpage.zip").put("task_page_template_version", "1");
        // The follow limits are filled in only when the caller left them out, so a test can pass
        // its own.
        if (!c.has("task_follow_maxcount")) c.put("task_follow_maxcount", "default:2,facebook:1");
        JSONArray list = new JSONArray();
        for (JSONObject t : tasks) list.put(t);
        // All three ad task type switches under app are set to 0.
        JSONObject cfg = new JSONObject().put("app", new JSONObject().put("interstitialTaskType", 0)
                .put("bannerTaskType", 0).put("nativeadTaskType", 0)).put("adtype_ctrl", c);
        // The given tasks form one list inside a one-element array under task.
        return new JSONObject().put("cfg", cfg).put("task", new JSONArray().put(new JSONObject().put("tasks", list)));
    }

    /** Stores the app data as the SDK does, starts the task side, waits for the pool and templates. */
    List<TaskInfo> startTasks(JSONObject data, String... templates) throws Exception {
        AppContext.storage.setString("last_app_data", data.toString());
        TaskManager.getInstance().initTaskData(app);
        // taskpage is always awaited as well as the named templates, because appData always points
        // the template URL at taskpage.zip.
        List<String> dirs = new ArrayList<>(List.of(templates));
        dirs.add("taskpage");
        // Polls up to 200 times at 25 ms, about 5 s. On timeout it does not fail; it returns
        // whatever loadNewTasks gives, which may be null.
        for (int i = 0; i < 200 && !(TaskPoolManager.loadNewTasks() != null && allExist(dirs)); i++) Thread.sleep(25);
        return TaskPoolManager.loadNewTasks();
    }

    static boolean allExist(List<String> dirs) {
        for (String d : dirs) {
            // the zip is deleted once unpacked
            if (!new File(Constants.templateDir, d).exists() || new File(Constants.templateDir, d + ".zip").exists()) return false;
        }
        return true;
    }

    static List<String> ids(List<TaskInfo> tasks) {
        List<String> ids = new ArrayList<>();
        // A null pool gives an empty list, so a test can compare ids even when no pool was loaded.
        if (tasks != null) for (TaskInfo t : tasks) ids.add(t.getId());
        return ids;
    }

    /** Runs the main thread's queue until n rewards arrived or a second passed. */
    void awaitRewards(int n) throws InterruptedException {
        // At most 40 rounds of 25 ms, about one second. Rewards posted to the main looper only run
        // when it is idled.
        for (int i = 0; i < 40 && rewards.size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // A last idle runs work posted after the final check. The method does not fail if fewer
        // than n rewards arrived; the caller asserts that.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static TaskInfo stored(String id) {
        // Reads the copy stored in TaskCache, not the pool that loadNewTasks returns.
        return TaskCache.getInstance().findStoredTaskById(id);
    }
}
