/*
 * Sends task analytics events through DataAgent.trackTaskEvent, turning task and entry data into
 * the string codes it takes. Most per-task methods read the offer's task type and target, using
 * the web URL as the target for web tasks, and send one event. The follow-up events go through
 * trackStatistical, which takes the entry type stored on the TaskInfo, so trackStart, which stores
 * it, has to run before them. Most failures are caught and printed, so a missing task or offer
 * means no event is sent rather than an exception.
 */
package app.task;

import android.app.Activity;
import android.text.TextUtils;

import com.galrotix.sdk.data.DataAgent;
import com.galrotix.sdk.task.ui.WebActivity;

/**
 * 统计打点相关
 *
 */
public class TaskUtils {

    /**
     * Prefix of the debug lines written here.
     */
    public static String TAG = "TaskStatistical";

    /**
     * 大厅列表显示
     */
    public static void trackTaskListShow(WebActivity activity, String[] taskIDS) {
        // Sends two events with the same codes: first one whose id list is the list_show marker,
        // then one carrying all the task IDs shown. The entry type falls back to "0" when there is
        // no activity.
        try {
            AdLog.debug(TAG + " taskListShow");
            String enterType = "0";
            if (activity != null) {
                enterType = activity.getEnterType();
            }
            DataAgent.trackTaskEvent(enterType, "1", "1", new String[]{"list_show"}, null, null);
            DataAgent.trackTaskEvent(enterType, "1", "1", taskIDS, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //任务显示
    public static void trackSingleTaskShow(TaskInfo info, String enterType) {
        // A null info or offer throws inside the try, so no event is sent.
        try {
            TaskOffer infoBean = info.getTaskContentBean();
            String taskType = TaskUtils.taskTypeToCode(infoBean.getTasktype());
            String targetId = infoBean.getTarget_id();
            // Web tasks report their URL as the target instead of target_id.
            if ("web".equals(infoBean.getTasktype())) {
                targetId = infoBean.getWebUrl();
            }

            AdLog.debug(TAG + " SingleTaskShow enterType:" + enterType + " taskId:" + info.getId() + " taskType:" + taskType);
            DataAgent.trackTaskEvent(enterType, "1", "4", new String[]{info.getId()}, targetId, taskType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 详情复制相关
     */
    public static void trackDetailOrCopy(WebActivity activity, TaskInfo info) {
        try {
            String enterType = activity != null ? activity.getEnterType() : "0";
            String actionType = "2";
            String bid = "2";
            // A non-empty detail_copy on the current branch turns this into a copy event (bid
            // "11", action "3"); otherwise, or with no current branch, it is a detail event (bid
            // "2", action "2").
            if (info.getCurTaskBranch() != null && !TextUtils.isEmpty(info.getCurTaskBranch().getDetail_copy())) {
                actionType = "3";
                bid = "11";
            }
            // Task type and target are found the same way as in trackSingleTaskShow.
            TaskOffer infoBean = info.getTaskContentBean();
            String taskType = TaskUtils.taskTypeToCode(infoBean.getTasktype());
            String targetId = infoBean.getTarget_id();
            if ("web".equals(infoBean.getTasktype())) {
                targetId = infoBean.getWebUrl();
            }
            AdLog.debug(TAG + " detailOrCopy enterType:" + enterType + " taskId:" + info.getId() + " taskType:" + taskType);
            DataAgent.trackTaskEvent(enterType, bid, actionType, new String[]{info.getId()}, targetId, taskType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //获取复制数据
    public static void trackCopyData(WebActivity activity, TaskInfo taskInfo) {
        try {
            // Sent with fixed codes 4 and 3 whatever the branch holds, unlike trackDetailOrCopy.
            String enterType = "0";
            if (activity != null) {
                enterType = activity.getEnterType();
            }
            TaskOffer infoBean = taskInfo.getTaskContentBean();
            String taskType = TaskUtils.taskTypeToCode(infoBean.getTasktype());
            String targetId = infoBean.getTarget_id();
            if ("web".equals(infoBean.getTasktype())) {
                targetId = infoBean.getWebUrl();
            }
            AdLog.debug(TAG + " hasCopyData enterType:" + enterType + " taskId:" + taskInfo.getId() + " taskType:" + taskType);
            DataAgent.trackTaskEvent(enterType, "4", "3", new String[]{taskInfo.getId()}, targetId, taskType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //开始
    public static void trackStart(Activity activity, TaskInfo info) {
        try {
            // Only a WebActivity supplies an entry type; any other activity, or none, gives "0".
            String enterType = "0";
            if (activity != null && activity instanceof WebActivity) {
                enterType = ((WebActivity) activity).getEnterType();
            }
            // Stored on the task so the later events sent through trackStatistical, such as
            // install, running and complete, report the same entry type. Without this call those
            // events carry whatever entry type the task already had.
            info.setEnterType(enterType);
            TaskOffer infoBean = info.getTaskContentBean();
            String taskType = TaskUtils.taskTypeToCode(infoBean.getTasktype());
            String targetId = infoBean.getTarget_id();
            if ("web".equals(infoBean.getTasktype())) {
                targetId = infoBean.getWebUrl();
            }
            AdLog.debug(TAG + " start enterType:" + enterType + " taskId:" + info.getId() + " taskType:" + taskType);
            DataAgent.trackTaskEvent(enterType, "3", "0", new String[]{info.getId()}, targetId, taskType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //安装
    public static void trackInstall(TaskInfo info) {
        AdLog.debug(TAG + " install ");
        // Each of these wrappers only logs and passes its action code to trackStatistical, which
        // sends it with the task's stored entry type.
        TaskUtils.trackStatistical(info, "5");
    }

    //任务执行
    public static void trackRunning(TaskInfo info) {
        AdLog.debug(TAG + " Running ");
        TaskUtils.trackStatistical(info, "6");
    }

    /**
     * The three browser-related events differ only in action code: 7 here, 12 and 13 in the next
     * two.
     */
    public static void trackOpenWebUrl(TaskInfo info) {
        AdLog.debug(TAG + " OpenWebUrl ");
        TaskUtils.trackStatistical(info, "7");
    }

    public static void trackOpenBrowser(TaskInfo info) {
        AdLog.debug(TAG + " OpenBrowser ");
        TaskUtils.trackStatistical(info, "12");
    }

    public static void trackOpenSystemBrowser(TaskInfo info) {
        AdLog.debug(TAG + " OpenSystemBrowser ");
        TaskUtils.trackStatistical(info, "13");
    }

    //打开目标
    public static void trackOpenTarget(TaskInfo info) {
        try {
            AdLog.debug(TAG + " OpenTarget ");
            TaskUtils.trackStatistical(info, "8");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }


    //完成
    public static void trackComplete(TaskInfo info) {
        AdLog.debug(TAG + " complete ");
        TaskUtils.trackStatistical(info, "9");
    }


    //获得奖励
    public static void trackRewards(TaskInfo info) {
        AdLog.debug(TAG + " rewards ");
        TaskUtils.trackStatistical(info, "10");
    }

    //游戏窗口事件
    public static void trackGameWindowEvent(String gameEvent) {
        // The mapped code is passed in the second argument, with entry "0", action "0", a fixed
        // one-element id list and no target or task type. Exceptions are not caught here.
        String actionType = gameEventToCode(gameEvent);
        AdLog.debug(TAG + " GameWindowEvent:" + gameEvent + " eventType:" + actionType);
        DataAgent.trackTaskEvent("0", actionType, "0", new String[]{"11111"}, null, null);
    }


    //主动关闭
    public static void trackClose(TaskInfo info) {
        // The log line needs a non-null info. With null, trackStatistical fails inside its try and
        // no close event is sent.
        if (info != null) {
            AdLog.debug(TAG + " close enterType:" + info.getEnterType() + " taskId:" + info.getId());
        }
        TaskUtils.trackStatistical(info, "14");
    }

    public static void trackTaskListClose(String enterType, String taskType) {
        AdLog.debug(TAG + " taskListClose ");
        // Sends no task IDs and no target; the task type is passed through without being converted
        // to a code.
        DataAgent.trackTaskEvent(enterType, "14", "0", null, null, taskType);
    }


    /**
     * Sends a per-task event with the given action code. The entry type comes from the task
     * itself, not from an activity. Any exception, including one from a null info or offer, is
     * printed and no event is sent.
     */
    private static void trackStatistical(TaskInfo info, String actionType) {
        try {
            String enterType = info.getEnterType();
            TaskOffer infoBean = info.getTaskContentBean();
            String taskType = TaskUtils.taskTypeToCode(infoBean.getTasktype());
            AdLog.debug(TAG + " statisticalData enterType:" + enterType + " taskId:" + info.getId() + " taskType:" + taskType);
            String targetId = infoBean.getTarget_id();
            // Web tasks use the web URL. Share tasks use the current branch's detail_copy when
            // there is a current branch, and otherwise keep target_id, as every other type does.
            if ("web".equals(infoBean.getTasktype())) {
                targetId = infoBean.getWebUrl();
            } else if ("share".equals(infoBean.getTasktype())) {
                TaskBranch curTaskBranch = info.getCurTaskBranch();
                if (curTaskBranch != null) {
                    targetId = curTaskBranch.getDetail_copy();
                }
            }

            DataAgent.trackTaskEvent(enterType, actionType, "0", new String[]{info.getId()}, targetId, taskType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps an entry type name to its code string, matching case exactly. Several names share a
     * code; for example, "more" and "offer_on_more" both give "2". Null, empty or unknown names
     * give "0".
     */
    public static String enterTypeToCode(String enterType) {

        String code = "0";
        if (!TextUtils.isEmpty(enterType)) {
            switch (enterType) {
                case "un_know":
                    code = "0";
                    break;
                case "offer":
                    code = "1";
                    break;
                case "more":
                    code = "2";
                    break;
                case "offer_on_more":
                    code = "2";
                    break;
                case "oneTask":
                    code = "3";
                    break;
                case "skd_icon":
                    code = "4";
                    break;
                case "gameover":
                    code = "5";
                    break;
                case "offer_on_gameover":
                    code = "5";
                    break;
                case "gamestart":
                    code = "6";
                    break;
                case "offer_on_gamestart":
                    code = "6";
                    break;
                case "shop":
                    code = "7";
                    break;
                case "offer_on_shop":
                    code = "7";
                    break;
                case "sdk_native":
                    code = "101";
                    break;
                case "sdk_interstitial":
                    code = "102";
                    break;
                case "sdk_banner":
                    code = "103";
                    break;
                default:
                    code = "0";
                    break;
            }
        }
        return code;
    }


    /**
     * Maps task type names to the code strings "1" to "7"; null or any other name gives "0".
     */
    private static String taskTypeToCode(String taskType) {
        String code = "0";
        try {

            if ("app".equals(taskType)) {
                code = "1";
            } else if ("web".equals(taskType)) {
                code = "2";
            } else if ("read".equals(taskType)) {
                code = "3";
            } else if ("shop".equals(taskType)) {
                code = "4";
            } else if ("share".equals(taskType)) {
                code = "5";
            } else if ("follow".equals(taskType)) {
                code = "6";
            } else if ("allTask".equals(taskType)) {
                code = "7";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return code;
    }
    /**
     * Integer form of taskTypeToCode with the same values from app through follow, except that
     * allTask gives 0, the same as an unknown or null type.
     */
    public static int taskTypeToInt(String taskType) {
        int type =0;
        try {

            if ("app".equals(taskType)) {
               type = 1;
            } else if ("web".equals(taskType)) {
                type = 2;
            } else if ("read".equals(taskType)) {
                type = 3;
            } else if ("shop".equals(taskType)) {
                type = 4;
            } else if ("share".equals(taskType)) {
                type = 5;
            } else if ("follow".equals(taskType)) {
                type = 6;
            } else if ("allTask".equals(taskType)) {
                type = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return type;
    }

    /**
     * Maps the window event names to codes in the 200s that do not follow the case order:
     * Pre_ClickVideo gives 202 and Pre_ClickOffer gives 203. Null, empty or unknown names give
     * "0".
     */
    private static String gameEventToCode(String gameEvent) {
        String code = "0";
        if (!TextUtils.isEmpty(gameEvent)) {
            switch (gameEvent) {
                case "unKnow":
                    code = "0";
                    break;
                case "Pre_ShowWindow":
                    code = "201";
                    break;
                case "Pre_ClickOffer":
                    code = "203";
                    break;
                case "Pre_ClickVideo":
                    code = "202";
                    break;
                case "Pre_ClickClose":
                    code = "204";
                    break;
                case "Pre_ShowWindow_NoTask":
                    code = "205";
                    break;
                default:
                    code = "0";
                    break;
            }
        }
        return code;
    }
}
