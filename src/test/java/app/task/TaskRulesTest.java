/*
 * Checks the rules under the task jobs one at a time, mostly by calling TaskFilterManager,
 * TaskCache and TaskPoolManager on lists from parse. parse writes the app data to last_app_data
 * and has TaskManager read it back, so each call also replaces the stored TaskControl that later
 * filters read. Tests that depend on a limit from ctrl must therefore parse before filtering. Each
 * expected id list is traced from the tasks' weights, locations, times and strategies.
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the task jobs rest on, grouped. */
public class TaskRulesTest extends TaskTestBase {

    /** Parses the app data the way the pool build does (also stores its TaskControl). */
    static List<TaskInfo> parse(JSONObject data) {
        // This overwrites the stored app data, so the most recent parse decides which control
        // values are in effect.
        AppContext.storage.setString("last_app_data", data.toString());
        return TaskManager.getInstance().getTaskList();
    }

    /**
     * Builds a one-key control object for appData's first argument, such as task_max_number or
     * task_delay.
     */
    static JSONObject ctrl(String key, Object value) throws Exception {
        return new JSONObject().put(key, value);
    }

    @Test
    public void weightExpiryAndCountLimit() throws Exception {
        // Task 1 weighs 10, task 2 weighs 0, task 3 weighs -1, task 4 weighs 40 but has expired,
        // task 5 weighs 30 and has not expired, and task 6 weighs 20.
        List<TaskInfo> tasks = parse(appData(ctrl("task_max_number", 2), task("1", "web", 10, "all", null),
                task("2", "web", 0, "all", null), task("3", "web", -1, "all", null),
                task("4", "web", 40, "all", null).put("expireTime", "201001011200"),
                task("5", "web", 30, "all", null).put("expireTime", "209912312359"), task("6", "web", 20, "all", null)));
        // Non-positive weights and passed expiry are dropped while order is kept, leaving 1, 5 and
        // 6.
        List<TaskInfo> kept = TaskFilterManager.getInstance().filterExpiredTasks(tasks);
        assertEquals(Arrays.asList("1", "5", "6"), ids(kept));

        TaskPoolManager.saveNewTasks(kept);
        // Of the kept weights 10, 30 and 20, the heaviest two are 5 (30) and 6 (20);
        // task_max_number 2 cuts task 1.
        assertEquals(Arrays.asList("5", "6"), ids(TaskPoolManager.loadAvailableTasks())); // heaviest first, capped
    }

    @Test
    public void dailyLimitSkipsTasksShownNowhere() throws Exception {
        // max_task_daily 2 over four tasks: task 1 has location none, so the picks are 2 and 3,
        // and 4 is over the limit.
        List<TaskInfo> tasks = parse(appData(ctrl("max_task_daily", 2), task("1", "web", 9, "none", null),
                task("2", "web", 9, "all", null), task("3", "web", 9, "all", null), task("4", "web", 9, "all", null)));
        List<TaskInfo> daily = TaskCache.getInstance().selectDailyTasks(tasks, new ArrayList<TaskInfo>());
        assertEquals(Arrays.asList("2", "3"), ids(daily));
    }

    @Test
    public void followTasksAreCappedPerFeature() throws Exception {
        List<TaskInfo> tasks = new ArrayList<>();
        // f0 is facebook, f1 is facebook_like and f2 to f4 are youtube; w is added as a plain web
        // task.
        String[] features = {"facebook", "facebook_like", "youtube", "youtube", "youtube"};
        List<JSONObject> json = new ArrayList<>();
        for (int i = 0; i < features.length; i++) {
            json.add(task("f" + i, "follow", 9, "all", new JSONObject().put("target_feature", features[i])));
        }
        json.add(task("w", "web", 9, "all", null));
        // task_follow_maxcount gives facebook a cap of 1 and every other feature a default cap of
        // 2.
        tasks = parse(appData(ctrl("task_follow_maxcount", "default:2,facebook:1"), json.toArray(new JSONObject[0])));
        List<TaskInfo> kept = TaskFilterManager.getInstance().filterCommonTaskType(tasks);
        // youtube keeps f2 and f3 and drops f4; f0 is the only facebook-related task kept, with f1
        // dropped as well; w is not a follow task and passes.
        assertEquals(Arrays.asList("f0", "f2", "f3", "w"), ids(kept));
    }

    @Test
    public void delayMustPassBetweenTasks() throws Exception {
        // task_delay 20 is read in seconds: 5 s since the last task fails and 25 s passes.
        parse(appData(ctrl("task_delay", 20), task("1", "web", 9, "all", null)));
        Constants.lastTaskTime = 0;
        assertFalse(TaskFilterManager.getInstance().isDelayPassed()); // first call only stamps
        Constants.lastTaskTime = System.currentTimeMillis() - 5000;
        assertFalse(TaskFilterManager.getInstance().isDelayPassed());
        Constants.lastTaskTime = System.currentTimeMillis() - 25000;
        assertTrue(TaskFilterManager.getInstance().isDelayPassed());
    }

    @Test
    public void holidaySaleDoublesRewardsOnlyInMarketTime() throws Exception {
        // Only a holiday-sale task inside its marketingTime window doubles: task 1 pays 10, while
        // task 2's window is over and task 3 is not on sale, so both pay the base 5.
        List<TaskInfo> tasks = parse(appData(null,
                task("1", "web", 9, "all", null).put("isHolidaySale", true).put("marketingTime", "20200101-20991231"),
                task("2", "web", 9, "all", null).put("isHolidaySale", true).put("marketingTime", "20200101-20200102"),
                task("3", "web", 9, "all", null).put("marketingTime", "20200101-20991231")));
        for (TaskInfo t : tasks) {
            TaskManager.getInstance().completeTask(app, t);
        }
        // Waits for all three payments before comparing.
        awaitRewards(3);
        assertEquals(Arrays.asList("10 coins", "5 coins", "5 coins"), rewards);
    }

    @Test
    public void personaAndStrategyDecideWhoSeesATask() throws Exception {
        String pkg = app.getPackageName();
        // With PAGE_SOURCE set to music,sport: p0's tag music matches, p1's cars does not, p2 bans
        // sport, p3 excludes this package, p4 requires another package, and p5's condition names
        // this package while p6's names another, so only p0 and p5 stay.
        String[][] strategies = {{"tags", "music"}, {"tags", "cars"}, {"ban_tags", "sport"}, {"pkgname_out", pkg},
                {"pkgname_in", "com.other"}, {"condition", "pkg == " + pkg}, {"condition", "pkg == com.other"}};
        List<JSONObject> json = new ArrayList<>();
        for (int i = 0; i < strategies.length; i++) {
            String strategy = new JSONObject().put(strategies[i][0], strategies[i][1]).toString();
            json.add(task("p" + i, "web", 9, "all", null).put("user_strategy", strategy));
        }
        // PAGE_SOURCE is static, so it is restored in finally even when the assertion fails.
        String saved = AdConstants.PAGE_SOURCE;
        AdConstants.PAGE_SOURCE = "music,sport";
        try {
            List<TaskInfo> shown = TaskFilterManager.getInstance().filterByTactics(parse(appData(null, json.toArray(new JSONObject[0]))));
            assertEquals(Arrays.asList("p0", "p5"), ids(shown));
        } finally {
            AdConstants.PAGE_SOURCE = saved;
        }
    }

    @Test
    public void branchesOpenInTurnAndRevivalHasLimits() throws Exception {
        List<TaskInfo> tasks = parse(appData(null,
                task("1", "web", 9, "all", null, branch(1, 0, "", false), branch(2, 60, "", false), branch(3, 120, "", false)),
                task("2", "web", 9, "all", null, branch(1, 0, "", false), branch(2, 0, "", false)).put("reliveTimes", 1).put("reliveInterval", 10),
                task("3", "web", 9, "all", null).put("name", "3").put("reliveTimes", 1).put("reliveInterval", 10)));
        TaskInfo multi = tasks.get(0);
        assertEquals(TaskInfo.BranchType.BRANCH3, multi.getLastBranch());
        assertEquals(TaskInfo.BranchType.BRANCH1, tasks.get(1).getLastBranch()); // a later branch needs a start time
        // Closed 61 s ago is past branch two's 60 s, so it opens; closed 100 s ago is short of
        // branch three's 120 s, so the task stays closed.
        closed(multi, 61);
        TaskCache.getInstance().activateNextBranch(multi);
        assertEquals(TaskInfo.BranchType.BRANCH2, multi.getNowTaskBranch());
        closed(multi, 100);
        TaskCache.getInstance().activateNextBranch(multi);
        assertEquals(TaskInfo.TaskState.CLOSE, multi.getTaskState()); // branch 3 waits 120 s

        TaskInfo relive = tasks.get(1);
        // Closed 11 s ago is past the 10 s interval, so task 2 revives once; a second revival
        // would exceed reliveTimes 1.
        closed(relive, 11);
        TaskCache.getInstance().reLiveTask(relive);
        assertEquals(TaskInfo.TaskState.ACTIVITY, relive.getTaskState());
        closed(relive, 11);
        TaskCache.getInstance().reLiveTask(relive);
        assertEquals(TaskInfo.TaskState.CLOSE, relive.getTaskState()); // revived once only
        closed(tasks.get(2), 11);
        TaskCache.getInstance().reLiveTask(tasks.get(2));
        assertEquals(TaskInfo.TaskState.CLOSE, tasks.get(2).getTaskState()); // name equal to id: never
    }

    /**
     * Unlike TaskJobsTest.close, this changes only the object in hand and does not write the pool.
     */
    static void closed(TaskInfo t, int secondsAgo) {
        t.setTaskState(TaskInfo.TaskState.CLOSE);
        t.setTaskCloseTime(System.currentTimeMillis() - secondsAgo * 1000L);
    }

    @Test
    public void mergeTakesRemoteTasksOnlyWhenNewer() throws Exception {
        // The local list holds A and B; the remote list holds A at version 2 and C.
        List<TaskInfo> local = parse(appData(null, task("A", "web", 9, "all", null), task("B", "web", 9, "all", null)));
        List<TaskInfo> remote = parse(appData(null, task("A", "web", 9, "all", null).put("version", 2), task("C", "web", 9, "all", null)));
        List<TaskInfo> merged = TaskCache.getInstance().mergeTaskLists(remote, local);
        // Remote tasks come first in remote order, followed by the local tasks the remote list
        // lacks; A is taken from remote because its version is higher.
        assertEquals(Arrays.asList("A", "C", "B"), ids(merged));
        assertEquals(2, merged.get(0).getVersion());

        List<TaskInfo> saved = parse(appData(null, task("A", "web", 9, "all", null).put("taskSaveTime", 200)));
        // A later taskSaveTime also makes the remote copy win; when nothing is newer, the local
        // object is kept as it is.
        assertSame(saved.get(0), TaskCache.getInstance().mergeTaskLists(saved, local).get(0));
        List<TaskInfo> same = parse(appData(null, task("A", "web", 9, "all", null)));
        assertSame(local.get(0), TaskCache.getInstance().mergeTaskLists(same, local).get(0));
    }

    @Test
    public void taskForThisAppCompletesHereButIsPaidByThePromotingApp() throws Exception {
        JSONObject c = new JSONObject().put("target_id", app.getPackageName());
        // The task's target is this app, so it completes here but no reward is paid in this app.
        startTasks(appData(null, task("101", "app", 9, "all", c, branch(10, 0, "", true))));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppContext.currentActivity = activity;
        TaskInfo task = TaskManager.getInstance().getAdPlaceTask("sdk_inter");

        TaskManager.getInstance().openTaskWeb(activity, task, "sdk_inter");
        assertEquals(TaskInfo.TaskState.RUNNING, stored("101").getTaskState());
        // finishTask with false leaves the task running; only true completes it.
        TaskManager.getInstance().finishTask("101", false);
        assertEquals(TaskInfo.TaskState.RUNNING, stored("101").getTaskState());
        TaskManager.getInstance().finishTask("101", true);
        // awaitRewards gives a payment time to arrive, and none must.
        awaitRewards(1);
        assertEquals(TaskInfo.TaskState.COMPLETED, stored("101").getTaskState());
        assertTrue(rewards.isEmpty());
    }

    @Test
    public void missingTemplateLeavesNoPool() throws Exception {
        JSONObject data = appData(null, task("1", "web", 9, "all", null));
        // Points the task page template at a zip that cannot be fetched.
        data.getJSONObject("cfg").getJSONObject("adtype_ctrl").put("task_page_template_url", "http://x/res/task/missing.zip");
        AppContext.storage.setString("last_app_data", data.toString());
        TaskManager.getInstance().initTaskData(app);
        // The pause gives initTaskData's fetch time to fail before the checks run.
        Thread.sleep(300);
        // With no template the pool is never saved, so nothing loads and no place has task data.
        assertNull(TaskPoolManager.loadNewTasks());
        assertFalse(TaskManager.getInstance().hasTaskData("sdk_inter"));
    }
}
