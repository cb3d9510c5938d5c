/*
 * Starts a task from a WebActivity. It rejects null input, missing task content and tasks
 * TaskManager reports as finished. Otherwise it marks the task as started and running, records the
 * start, and routes by task type. Most types try a chain of TaskActionManager openers in a fixed
 * order and fall back to opening the task in a browser when every opener returns false or one
 * throws. Share tasks go to TaskShareManager instead and have no browser fallback.
 */
package app.task;

import com.galrotix.sdk.task.ui.WebActivity;

/**
 * Task action
 */

public class TaskAction {
    private final String tag = "TaskAction";

    public TaskAction() {
    }

    /**
     * The finished check runs before the running flags are set, so this method does not mark a
     * finished task as running again.
     */
    public void execute(WebActivity context, TaskInfo taskInfo) {
        if (context == null || taskInfo == null) {
            AdLog.info(tag + " context || task is null");
            return;
        }

        TaskOffer taskDetail = taskInfo.getTaskContentBean();
        if (taskDetail == null) {
            return;
        }

        if (TaskManager.getInstance().isTaskFinished(taskInfo)) {
            AdLog.info(tag + " is complete or close task");
            return;
        }

        // Both flags are set before dispatch, so the task counts as started even if every opener
        // later fails.
        TaskPoolManager.setStartTaskFlag(true);
        TaskManager.getInstance().setTaskRunning(taskInfo);

        TaskUtils.trackStart(context, taskInfo);

        dispatch(context, taskInfo, taskDetail.getTasktype());
    }

    /**
     * Matches the type case-sensitively against six names. Any other value falls through, and
     * nothing opens even though the task is already marked running.
     */
    private void dispatch(WebActivity context, TaskInfo taskInfo, String taskType) {
        switch (taskType) {
            case "follow":
                openFollowTask(context, taskInfo);
                break;
            case "app":
                openAppTask(context, taskInfo);
                break;
            case "read":
                openReadTask(context, taskInfo);
                break;
            case "web":
                openWebTask(context, taskInfo);
                break;
            case "share":
                openShareTask(context, taskInfo);
                break;
            case "shop":
                openShopTask(context, taskInfo);
                break;
        }
    }

    /**
     * Tries openFollowTarget, then openFollowPage, openFollowProfile and openFollowLink, stopping
     * at the first that returns true. If none open, or any throws, the browser fallback runs.
     */
    private void openFollowTask(WebActivity context, TaskInfo taskInfo) {
        TaskOffer taskDetail = taskInfo.getTaskContentBean();

        TaskActionManager taskActionManager = new TaskActionManager();
        try {
            boolean isOpen;
            isOpen = taskActionManager.openFollowTarget(context, taskInfo);
            if (!isOpen) {
                isOpen = taskActionManager.openFollowPage(context, taskInfo);
            }
            if (!isOpen) {
                isOpen = taskActionManager.openFollowProfile(context, taskInfo);
            }
            if (!isOpen) {
                isOpen = taskActionManager.openFollowLink(context, taskInfo);
            }
            if (!isOpen) {
                AdLog.info(tag + " Open follow task type target by browser");
                taskActionManager.openInBrowser(context, taskInfo, taskDetail);
            }
        } catch (Exception e) {
            e.printStackTrace();
            taskActionManager.openInBrowser(context, taskInfo, taskDetail);
        }

    }

    /**
     * Tries openApp, then openAppWith (which also receives the manager itself), then
     * openAppMarket, and falls back to the browser when all return false or one throws.
     */
    private void openAppTask(WebActivity context, TaskInfo taskInfo) {
        TaskOffer taskDetail = taskInfo.getTaskContentBean();

        TaskActionManager taskActionManager = new TaskActionManager();
        try {
            boolean isOpen;
            isOpen = taskActionManager.openApp(context, taskInfo);
            if (!isOpen) {
                isOpen = taskActionManager.openAppWith(context, taskInfo, taskActionManager);
            }
            if (!isOpen) {
                isOpen = taskActionManager.openAppMarket(context, taskInfo);
            }

            if (!isOpen) {
                AdLog.info(tag + " Open app task type by browser");
                taskActionManager.openInBrowser(context, taskInfo, taskDetail);
            }
        } catch (Exception e) {
            e.printStackTrace();
            taskActionManager.openInBrowser(context, taskInfo, taskDetail);
        }

    }

    /**
     * Only openArticle is tried before the browser fallback.
     */
    private void openReadTask(WebActivity context, TaskInfo taskInfo) {
        TaskOffer taskDetail = taskInfo.getTaskContentBean();


        TaskActionManager taskActionManager = new TaskActionManager();
        try {
            boolean isOpen = taskActionManager.openArticle(context, taskInfo);
            if (!isOpen) {
                AdLog.info(tag + " Open read task type by browser");
                taskActionManager.openInBrowser(context, taskInfo, taskDetail);
            }
        } catch (Exception e) {
            e.printStackTrace();
            taskActionManager.openInBrowser(context, taskInfo, taskDetail);
        }
    }

    /**
     * Tries openShop, then the same openWebPage used by web tasks, and uses the browser as the
     * last resort.
     */
    private void openShopTask(WebActivity context, TaskInfo taskInfo) {
        TaskOffer taskDetail = taskInfo.getTaskContentBean();

        TaskActionManager taskActionManager = new TaskActionManager();
        try {
            boolean isOpen;
            isOpen = taskActionManager.openShop(context, taskInfo);
            if (!isOpen) {
                isOpen = taskActionManager.openWebPage(context, taskInfo);
            }
            if (!isOpen) {
                AdLog.info(tag + " Open shop task type by browser");
                taskActionManager.openInBrowser(context, taskInfo, taskDetail);
            }
        } catch (Exception e) {
            e.printStackTrace();
            taskActionManager.openInBrowser(context, taskInfo, taskDetail);
        }
    }

    /**
     * Makes a single attempt with openWebPage, then falls back to the browser.
     */
    private void openWebTask(WebActivity context, TaskInfo taskInfo) {
        TaskOffer taskDetail = taskInfo.getTaskContentBean();

        TaskActionManager taskActionManager = new TaskActionManager();
        try {
            boolean isOpen = taskActionManager.openWebPage(context, taskInfo);
            if (!isOpen) {
                AdLog.info(tag + " Open web task type by browser");
                taskActionManager.openInBrowser(context, taskInfo, taskDetail);
            }
        } catch (Exception e) {
            e.printStackTrace();
            taskActionManager.openInBrowser(context, taskInfo, taskDetail);
        }
    }

    /**
     * Delegates to TaskShareManager. A failure is only printed, with no browser fallback.
     */
    private void openShareTask(WebActivity context, TaskInfo taskInfo) {
        try {
            AdLog.info(tag + " Open share task type");
            TaskShareManager taskShareManager = new TaskShareManager();
            taskShareManager.share(context, taskInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
