/*
 * Builds task lists and settings from the JSON text stored under "last_app_data", and shows those
 * tasks as interstitial dialogs, native views, banner views or a full list in WebActivity. The
 * parsing path is getTaskList, then parseTasks, parseTask, parseTaskContent, parseBranches and
 * parseReward, and last parseConfig. parseConfig writes a TaskControl into TaskCache, and
 * getTaskTypeByLocation later reads it to map an SDK location to a task type name. Two fields hold
 * the dialog state: shownTaskIds stops the same task id from showing twice, and dialog holds the
 * latest interstitial. clearDialogState resets both. Task state moves to RUNNING through
 * setTaskRunning and to COMPLETED through completeTask or finishTask, and each change is written
 * back through TaskPoolManager.
 */
package app.task;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.galrotix.sdk.task.service.TaskCheckAppInstallService;
import com.galrotix.sdk.task.service.TaskCheckService;
import com.galrotix.sdk.task.ui.TaskShowMsg;
import com.galrotix.sdk.task.ui.WebActivity;
import com.galrotix.sdk.task.ui.webview.TaskBannerWebView;
import com.galrotix.sdk.task.ui.webview.TaskInterstitialWebView;
import com.galrotix.sdk.task.ui.webview.TaskNativeWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 任务管理类
 *
 */
public class TaskManager {
    /**
     * Prefix that every log line from this class starts with.
     */
    static String logTag = "TaskManager";
    /**
     * Created by the first getInstance call and returned by every later call.
     */
    private static TaskManager instance;
    /**
     * Stays null until the first addShownTaskId call. clearDialogState empties it and sets it back
     * to null, after which every task id can be shown again.
     */
    private List<String> shownTaskIds;//当前已展示的任务列表
    /**
     * Holds only the most recent dialog built by createTaskDialog. closeDialog dismisses this one,
     * and clearDialogState drops the reference.
     */
    private Dialog dialog;
    private boolean webLoadBlocked;//为true时banner任务不加载页面

    /**
     * The constructor is private, so the only way to get an instance is getInstance.
     */
    private TaskManager() {
    }

    public static TaskManager getInstance() {
        if (instance == null) instance = new TaskManager();

        return instance;
    }

    /**
     * Returns an empty list when nothing is stored or the stored text is not valid JSON.
     * parseTasks fills and returns the same list object, so an exception thrown later in
     * parseConfig still leaves the parsed tasks in place.
     */
    public List<TaskInfo> getTaskList() {
        List<TaskInfo> tasks = new ArrayList<>();
        try {
            String json = AppContext.storage.getString("last_app_data");
            if (TextUtils.isEmpty(json)) {
                AdLog.info(logTag + " task data is null");
                return tasks;
            }

            // A malformed string throws JSONException here; the catch below handles it, and the
            // method returns the empty list.
            JSONObject obj = new JSONObject(json);
            tasks = parseTasks(obj, tasks);//解析任务列表
            // Runs after the tasks are parsed. It refreshes the TaskControl that
            // getTaskTypeByLocation and the count limits depend on.
            parseConfig(obj);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return tasks;
    }


    /**
     * 解析任务配置
     */
    private void parseConfig(JSONObject obj) {
        // Only NullPointerException is caught. The org.json opt* getters return defaults instead
        // of throwing when a key is missing or has the wrong type.
        try {
            JSONObject cfg = obj.optJSONObject("cfg");
            if (cfg == null) {
                AdLog.info(logTag + " task ctf msg is null");
                return;
            }

            TaskControl taskCtrl = new TaskControl();
            // parseTaskConfig fills only the three location type codes, so this object can be
            // stored with those codes even when no limits follow.
            taskCtrl = parseTaskConfig(taskCtrl, cfg);

            JSONObject adTypeCtrl = cfg.optJSONObject("adtype_ctrl");
            if (adTypeCtrl == null) {
                AdLog.info(logTag + " task ad_type_ctrl msg is null");
                // Without "adtype_ctrl", the control is stored with its type codes only; the max
                // counts, daily limit and delay are not set here.
                TaskCache.getInstance().setTaskControl(taskCtrl);
                return;
            }

            //解析任务执行次数上限
            taskCtrl = parseFollowMaxCount(taskCtrl, adTypeCtrl);

            //解析根据任务类型获取任务的数目
            int taskMaxCount = adTypeCtrl.optInt("task_max_number");
            if (taskMaxCount > 0) {
                taskCtrl.setTaskMaxCount(taskMaxCount);
            } else {
                taskCtrl.setTaskMaxCount(Constants.defaultTaskMaxCount);
            }

            //解析每天最多可以弹出的任务数
            int maxTaskDaily = adTypeCtrl.optInt("max_task_daily");
            if (maxTaskDaily > 0) {
                taskCtrl.setTaskMaxDaily(maxTaskDaily);
            } else {
                taskCtrl.setTaskMaxDaily(Constants.defaultMaxTaskDaily);
            }

            //解析冷却时间
            int taskDelay = adTypeCtrl.optInt("task_delay");
            taskCtrl.setTaskDelayTime(taskDelay);

            TaskCache.getInstance().setTaskControl(taskCtrl);

            // Logs the raw config values, so a logged 0 can mean that a default was stored
            // instead.
            AdLog.info(logTag + " taskMaxCount:" + taskMaxCount + " taskDelay:" + taskDelay + " maxTaskDaily:" + maxTaskDaily);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * When "app" is missing, optJSONObject returns null and the first optInt throws
     * NullPointerException. That is caught, and taskCtrl comes back with no codes set. The codes
     * are later turned into names by getTaskTypeName.
     */
    private TaskControl parseTaskConfig(TaskControl taskCtrl, JSONObject cfg) {
        try {
            JSONObject app = cfg.optJSONObject("app");
            //获取插屏任务类型
            int interstitialTaskType = app.optInt("interstitialTaskType");
            taskCtrl.setInterstitialTaskType(interstitialTaskType);
            //获取banner任务类型
            int bannerTaskType = app.optInt("bannerTaskType");
            taskCtrl.setBannerTaskType(bannerTaskType);
            //获取nativeAd任务类型
            int nativeTaskType = app.optInt("nativeadTaskType");
            taskCtrl.setNativeTaskType(nativeTaskType);

            AdLog.info(logTag + " interstitialTaskType:" + interstitialTaskType + " bannerTaskType:" + bannerTaskType + " nativeTaskType:" + nativeTaskType);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return taskCtrl;
    }

    /**
     * 解析任务执行次数上限
     */
    private TaskControl parseFollowMaxCount(TaskControl taskCtrl, JSONObject adTypeCtrl) {
        try {
            // optString returns an empty string when the key is missing. A null or empty result
            // from splitToList skips the map entirely.
            String strFollowMax = adTypeCtrl.optString("task_follow_maxcount");
            AdLog.info(logTag + " followMaxCount Msg:" + strFollowMax);
            List<String> taskIdMax = AppUtils.splitToList(strFollowMax);
            if (taskIdMax != null && taskIdMax.size() > 0) {
                Map taskFollowMaxMap = new HashMap();
                Iterator iterator = taskIdMax.iterator();
                while (iterator.hasNext()) {
                    String content = (String) iterator.next();
                    // addFollowEntry returns the map to use next, so its result replaces the local
                    // reference on each pass.
                    taskFollowMaxMap = AppUtils.addFollowEntry(taskFollowMaxMap, content);
                }

                // Set only when at least one entry was read; otherwise the follow map on taskCtrl
                // is left unchanged.
                taskCtrl.setTaskFollowMaxMap(taskFollowMaxMap);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return taskCtrl;
    }

    /**
     * 解析任务列表数据
     */
    private List<TaskInfo> parseTasks(JSONObject obj, List<TaskInfo> tasks) {
        try {
            // "task" is an array of groups, and each group holds its own "tasks" array. Both
            // levels are flattened into one list in source order, and null entries at either level
            // are skipped.
            JSONArray types = obj.optJSONArray("task");
            if (types == null || types.length() <= 0) {
                return tasks;
            }

            // Rewards saved by saveRewards are loaded once here and passed to each task's reward
            // lookup. The value may be null when nothing has been saved.
            List<TaskInfo> singleRewards = (List<TaskInfo>) AppContext.storage.getValue("singleRewards");
            for (int i = 0; i < types.length(); i++) {
                JSONObject objItem = types.optJSONObject(i);
                if (objItem == null) {
                    continue;
                }

                JSONArray jsonTasks = objItem.optJSONArray("tasks");
                if (jsonTasks == null || jsonTasks.length() <= 0) {
                    continue;
                }

                for (int j = 0; j < jsonTasks.length(); j++) {
                    JSONObject objTask = jsonTasks.optJSONObject(j);
                    if (objTask == null) {
                        continue;
                    }

                    TaskInfo beanItem = parseTask(singleRewards, objTask);
                    if (beanItem == null) {
                        continue;
                    }

                    // Tasks whose target app TaskFilterManager reports as installed are left out
                    // of the result.
                    boolean isAppExist = TaskFilterManager.getInstance().isInstalledAppTask(beanItem);
                    if (isAppExist) {
                        continue;//已经安装，就过滤任务
                    }

                    tasks.add(beanItem);
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return tasks;
    }

    /**
     * A null objTask gives an empty TaskInfo. An exception while filling fields stops the
     * remaining setters, and the partly filled TaskInfo is still returned.
     */
    private TaskInfo parseTask(List<TaskInfo> singleRewards, JSONObject objTask) {
        TaskInfo beanItem = new TaskInfo();
        if (objTask == null) return beanItem;
        try {
            beanItem.setId(objTask.optString("id"));//任务ID
            beanItem.setName(objTask.optString("name"));//任务名称
            beanItem.setVersion(objTask.optInt("version"));//任务版本
            beanItem.setTaskSaveTime(objTask.optLong("taskSaveTime"));
            beanItem.setTopTask(objTask.optBoolean("isTopTask"));//是否是最顶端的任务
            beanItem.setPerfectTask(objTask.optBoolean("isPerfectTask"));//是否是完美任务
            beanItem.setWeight(objTask.optInt("weight"));//权重
            beanItem.setReliveTimes(objTask.optInt("reliveTimes"));//复活次数
            beanItem.setReliveInterval(objTask.optInt("reliveInterval"));//重新检测任务的时间间隔
            beanItem.setHolidaySale(objTask.optBoolean("isHolidaySale"));//是否是节假日促销
            beanItem.setMarketingTime(objTask.optString("marketingTime"));//营销时间
            beanItem.setExpireTime(objTask.optString("expireTime"));//有效时间
            beanItem.setShowLocation(objTask.optString("show_location"));

            // lang_str is passed down so that TaskResources.parseContentJson can pick localized
            // content for the task and each of its branches.
            String langType = objTask.optString("lang_str");
            TaskOffer bean = parseTaskContent(singleRewards, beanItem, objTask, langType);
            beanItem.setTaskContentBean(bean);

            TaskTactics taskTacticsBean = parseTactics(objTask);
            beanItem.setTaskTacticsBean(taskTacticsBean);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return beanItem;
    }

    /**
     * "user_strategy" holds a JSON object encoded as a string, so it is parsed on its own. An
     * empty value leaves every tactic field unset, and malformed JSON is caught, which also leaves
     * fields unset.
     */
    private TaskTactics parseTactics(JSONObject objTask) {
        TaskTactics taskTacticsBean = new TaskTactics();
        try {
            String userStrategy = objTask.optString("user_strategy");//投放策略
            if (!TextUtils.isEmpty(userStrategy)) {
                JSONObject objStrategy = new JSONObject(userStrategy);
                taskTacticsBean.setCondition(objStrategy.optString("condition"));
                taskTacticsBean.setAge(objStrategy.optString("age"));
                taskTacticsBean.setSex(objStrategy.optString("sex"));
                taskTacticsBean.setTags(objStrategy.optString("tags"));//标签
                taskTacticsBean.setKey_words(objStrategy.optString("keyword"));//关键字
                taskTacticsBean.setBan_tags(objStrategy.optString("ban_tags"));//排除标签
                taskTacticsBean.setExist_tags(objStrategy.optString("exist_tags"));//存在标签
                taskTacticsBean.setCategory(objStrategy.optString("category"));//app分类
                taskTacticsBean.setPkgname_in(objStrategy.optString("pkgname_in"));//应用列表，包含
                taskTacticsBean.setPkgname_out(objStrategy.optString("pkgname_out"));//应用列表，排除
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return taskTacticsBean;
    }

    /**
     * 解析json任务集合数据
     */
    private TaskOffer parseTaskContent(List<TaskInfo> singleRewards, TaskInfo beanItem, JSONObject obj, String langType) {
        // "task_content" is also a string, resolved for the language by
        // TaskResources.parseContentJson. If that returns null, the first optString throws, the
        // catch handles it, and an empty TaskOffer is returned.
        TaskOffer bean = new TaskOffer();
        try {
            JSONObject objContent = TaskResources.parseContentJson(obj.optString("task_content"), langType);
            bean.setIcon(objContent.optString("icon"));//游戏或者app的icon图标
            // Each image field is read back through its getter after being set, so
            // TaskDownManager.removeTemplate gets the exact value that was stored.
            TaskDownManager.getInstance().removeTemplate(bean.getIcon());

            bean.setIcon_tips(objContent.optString("icon_tips"));//小图标
            TaskDownManager.getInstance().removeTemplate(bean.getIcon_tips());

            bean.setPromote_img(objContent.optString("promote_img"));//图片
            TaskDownManager.getInstance().removeTemplate(bean.getPromote_img());

            bean.setTarget_icon(objContent.optString("target_icon"));
            TaskDownManager.getInstance().removeTemplate(bean.getTarget_icon());

            bean.setTitle(objContent.optString("title"));
            bean.setPromote(objContent.optString("promote"));//推广
            bean.setPromote_video(objContent.optString("promote_video"));//视频地址
            bean.setSdesc(objContent.optString("sdesc"));//短描述
            bean.setTasktype(objContent.optString("tasktype"));//任务类型：app，read等等

            bean.setTarget_feature(objContent.optString("target_feature"));//应用特征
            bean.setTarget_pkgname(objContent.optString("target_pkgname"));
            bean.setTarget_id(objContent.optString("target_id"));//包名

            bean.setUri(objContent.optString("uri"));//uri地址
            bean.setWebUrl(objContent.optString("webUrl"));//web地址
            bean.setBrowser(objContent.optString("browser"));//是否使用外置浏览器
            bean.setAppstore(objContent.optString("appstore"));
            bean.setRunByWebView(objContent.optBoolean("isRunByWebView"));//是否使用webview,默认false
            bean.setAppstore_uri(objContent.optString("appstore_uri"));//应用商店的分发地址
            bean.setAppstoreName(objContent.optString("appstoreName"));//应用商店名称
            // Branches are parsed last, so an exception in any earlier setter leaves the branch
            // list unset on the offer.
            bean.setTaskBranchBeans(parseBranches(singleRewards, beanItem, objContent, langType));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bean;
    }

    private List<TaskBranch> parseBranches(List<TaskInfo> singleRewards, TaskInfo beanItem, JSONObject objContent, String langType) {
        List<TaskBranch> branches = new ArrayList<>();
        try {
            String todo = objContent.optString("todo");//多分支任务内容
            JSONObject jsonTodo = new JSONObject(todo);
            List<String> todoKeyList = AppUtils.getKeys(jsonTodo);
            for (String key : todoKeyList) {
                JSONObject objContentTodoItem = TaskResources.parseContentJson(jsonTodo.optString(key), langType);
                // Branch content that cannot be resolved for the language is skipped, and the loop
                // moves on to the next key.
                if (objContentTodoItem == null) continue;

                TaskBranch taskBranchBean = new TaskBranch();
                // The reward is filled first so that rewards_icon is already set when it is handed
                // to removeTemplate on the next line.
                taskBranchBean = parseReward(singleRewards, taskBranchBean, objContentTodoItem, beanItem.getId());
                TaskDownManager.getInstance().removeTemplate(taskBranchBean.getRewards_icon());

                String detailGuideImg = objContentTodoItem.optString("detail_guide_img");
                taskBranchBean.setDetail_guide_img(detailGuideImg);
                // The detail images go through removeTemplates rather than removeTemplate.
                TaskDownManager.getInstance().removeTemplates(detailGuideImg);

                String detailDescribeImg = objContentTodoItem.optString("detail_describe_img");
                taskBranchBean.setDetail_describe_img(detailDescribeImg);
                TaskDownManager.getInstance().removeTemplates(detailDescribeImg);

                taskBranchBean.setStartTime(objContentTodoItem.optLong("startTime"));
                taskBranchBean.setAction_name(objContentTodoItem.optString("action_name"));
                taskBranchBean.setRule(objContentTodoItem.optString("rule"));
                taskBranchBean.setExprienceTime(objContentTodoItem.optLong("exprienceTime"));
                taskBranchBean.setDetail_copy(objContentTodoItem.optString("detail_copy"));
                taskBranchBean.setShowDetail(objContentTodoItem.optBoolean("isShowDetail"));
                taskBranchBean.setDetail_describe_title(objContentTodoItem.optString("detail_describe_title"));
                taskBranchBean.setDetail_describe(objContentTodoItem.optString("detail_describe"));
                taskBranchBean.setShowRule(objContentTodoItem.optBoolean("isShowRule"));
                taskBranchBean.setVerificationByApp(objContentTodoItem.optBoolean("isVerificationByApp"));
                String detailTemplet = objContentTodoItem.optString("detail_templet");//HTML模板
                taskBranchBean.setDetail_templet(detailTemplet);
                if (TextUtils.isEmpty(detailTemplet)) {
                    taskBranchBean.setDownTemplate(true);//无需下载
                }
                taskBranchBean.setVerification(objContentTodoItem.optString("verification"));
                taskBranchBean.setVerificationByWeb(objContentTodoItem.optBoolean("isVerificationByWeb"));
                taskBranchBean.setAppstore_webUrl(objContentTodoItem.optString("appstore_webUrl"));

                //后续分支需要有开始时间才加入
                if ("0".equals(key)) {
                    taskBranchBean.setIndex(TaskBranch.IndexType.INDEX1);
                } else if ("1".equals(key)) {
                    if (taskBranchBean.getStartTime() > 0) {
                        taskBranchBean.setIndex(TaskBranch.IndexType.INDEX2);
                    } else {
                        continue;
                    }
                } else if ("2".equals(key)) {
                    if (taskBranchBean.getStartTime() > 0) {
                        taskBranchBean.setIndex(TaskBranch.IndexType.INDEX3);
                    } else {
                        continue;
                    }
                }

                branches.add(taskBranchBean);
            }
        } catch (Exception e) {
            // An exception drops the remaining keys but keeps the branches already added, and it
            // logs the task id.
            AdLog.info(logTag + " branch task id:" + beanItem.getId());
            e.printStackTrace();
        }

        return branches;
    }

    /**
     * 有保存的单任务奖励时优先使用，否则使用配置中的奖励
     */
    private TaskBranch parseReward(List<TaskInfo> singleRewards, TaskBranch taskBranchBean, JSONObject objContentTodoItem, String showTaskId) {
        // There are three paths. Saved rewards exist: use the saved reward for this task id,
        // falling back to the config. No saved rewards: use the config. Branch rewards disabled:
        // only the fallback reward name is set.
        if (Constants.useBranchRewards) {
            if (singleRewards != null && singleRewards.size() > 0) {
                taskBranchBean = parseRewardByTask(singleRewards, taskBranchBean, objContentTodoItem, showTaskId);
            } else {
                taskBranchBean = parseRewardConfig(taskBranchBean, objContentTodoItem);
            }
        } else {
            //使用默认奖币显示
            taskBranchBean.setRewards_name(AppUtils.getFallbackRewardName());
        }

        return taskBranchBean;
    }

    /**
     * 使用保存的单任务奖励
     */
    private TaskBranch parseRewardByTask(List<TaskInfo> singleRewards, TaskBranch taskBranchBean, JSONObject objContentTodoItem, String showTaskId) {
        // Succeeds only when the saved list holds an entry with this exact task id. Otherwise
        // isParse stays false and the values come from the branch config.
        boolean isParse = false;

        if (singleRewards != null && singleRewards.size() > 0) {
            List<String> ids = TaskCache.getInstance().collectTaskIds(singleRewards);
            if (ids != null && ids.size() > 0 && ids.contains(showTaskId)) {//任务已经缓存到奖励列表中
                TaskInfo rewardTask = TaskCache.getInstance().findTaskInList(singleRewards, showTaskId);
                if (rewardTask != null && !TextUtils.isEmpty(showTaskId)) {
                    if (showTaskId.equals(rewardTask.getId())) {
                        isParse = true;
                        // The saved entry's current branch supplies the values. Entries written by
                        // saveRewards hold one INDEX1 branch and have BRANCH1 selected.
                        TaskBranch bean = rewardTask.getCurTaskBranch();
                        int rewards_count = bean.getRewards_count();//奖励数量
                        String rewards_icon = bean.getRewards_icon();//奖励图片
                        String rewards_name = bean.getRewards_name();//奖励名称
                        double rewards_rate = bean.getRewards_rate();//汇率
                        taskBranchBean = setRewardInfo(taskBranchBean, rewards_count, rewards_rate, rewards_icon, rewards_name);
                    }
                }
            }
        }

        //未找到保存的奖励时使用配置中的奖励
        if (!isParse) {
            taskBranchBean = parseRewardConfig(taskBranchBean, objContentTodoItem);
        }
        return taskBranchBean;
    }

    /**
     * Example: Constants.rewardsCount 0 with a config "rewards_count" of 100 stores 100, while
     * Constants.rewardsCount 50 stores 50 no matter what the config says.
     */
    private TaskBranch parseRewardConfig(TaskBranch branch, JSONObject obj) {
        int rewards_count = obj.optInt("rewards_count");
        // org.json returns NaN when "rewards_rate" is missing or not numeric. That NaN is stored
        // unless Constants.rewardsRate is positive.
        double rewards_rate = obj.optDouble("rewards_rate");
        String rewards_icon = obj.optString("rewards_icon");
        String rewards_name = obj.optString("rewards_name");
        // Positive or non-empty global values in Constants take precedence over the per-task
        // config.
        if (Constants.rewardsCount > 0) {
            branch.setRewards_count(Constants.rewardsCount);
        } else {
            branch.setRewards_count(rewards_count);//奖励数量
        }

        if (!TextUtils.isEmpty(Constants.rewardsIcon)) {
            branch.setRewards_icon(Constants.rewardsIcon);
        } else {
            branch.setRewards_icon(rewards_icon);
        }

        if (Constants.rewardsRate > 0) {
            branch.setRewards_rate(Constants.rewardsRate);
        } else {
            branch.setRewards_rate(rewards_rate);//汇率
        }

        if (!TextUtils.isEmpty(Constants.rewardsName)) {
            branch.setRewards_name(Constants.rewardsName);
        } else {
            branch.setRewards_name(rewards_name);
        }

        // This tests the count read from the task config, not Constants.rewardsCount. A missing
        // or zero configured count therefore replaces the name with the default even when a
        // positive global count was applied above.
        if (rewards_count <= 0) {
            branch.setRewards_name(TaskResources.getDefaultRewardName());//显示默认的
        }

        return branch;
    }

    /**
     * Saved rewards are scaled here, unlike the config path, by dividing the count by the rate and
     * truncating. For example, count 100 with rate 2.5 gives 40. A rate of 0 gives Infinity, which
     * the int cast turns into Integer.MAX_VALUE. When the count is 0 or less, only the name is
     * replaced, and count, rate and icon stay unchanged.
     */
    private TaskBranch setRewardInfo(TaskBranch taskBranchBean, int rewards_count, double rewards_rate, String rewards_icon, String rewards_name) {
        if (rewards_count <= 0) {
            taskBranchBean.setRewards_name(TaskResources.getDefaultRewardName());//显示默认的
        } else {
            rewards_count = (int) (rewards_count / rewards_rate);
            taskBranchBean.setRewards_count(rewards_count);//奖励数量
            taskBranchBean.setRewards_name(rewards_name);//奖励名称
            taskBranchBean.setRewards_rate(rewards_rate);//汇率
            taskBranchBean.setRewards_icon(rewards_icon);//奖励图片
        }

        return taskBranchBean;
    }

    /**
     * 获取当前任务类型
     */
    public String getTaskTypeName(int typeCode) {
        String adType;
        switch (typeCode) {
            case 1:
                adType = "app";
                break;
            case 2:
                adType = "web";
                break;
            case 3:
                adType = "read";//阅读
                break;
            case 4:
                adType = "shop";//电商
                break;
            case 5:
                adType = "share";//分享
                break;
            case 6:
                adType = "follow";//关注
                break;
            case 0:
            default:
                adType = "allTask";
                break;
        }
        return adType;
    }

    /**
     * startService can throw, for example when the app may not start background services. That is
     * caught and logged, not passed to the caller.
     */
    public void startTaskCheckService(Context context) {
        try {
            Intent serviceIntent = new Intent(context, TaskCheckService.class);
            context.startService(serviceIntent);
        } catch (Exception e) {
            e.printStackTrace();
            AdLog.error(logTag + " start TaskCheckService is error: " + e.getMessage());
        }
    }

    /**
     * Stops the install-check service; any exception is caught and only printed.
     */
    public void stopAppInstallCheckService(Context context) {
        try {
            Intent serviceIntent = new Intent(context, TaskCheckAppInstallService.class);
            context.stopService(serviceIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds a task for the type and place, and skips it when its id has already been shown. It
     * then records the entry code, saves the task as pending and opens the rule page or the
     * description page. Any exception clears the dialog state, so a failed attempt does not keep
     * the id blocked.
     */
    public void showTaskByDialog(final Activity activity, int adType, String enterType, String adPlace) {
        try {
            String taskType = TaskManager.getInstance().getTaskTypeName(adType);//获取任务类型
            TaskInfo task = TaskPoolManager.findTask(taskType, adPlace);//获取任务
            if (task == null) {
                AdLog.info(logTag + " task is null ,don't show task!");
                return;
            }

            //是否已展示过
            if (!addShownTaskId(task.getId())) return;

            //是否显示规则
            boolean isRule = task.getCurTaskBranch().isShowRule();
            AdLog.info(logTag + " showTaskByDialog , enterType:" + enterType + " locationType:" + adPlace + " isRule:" + isRule);
            task.setEnterType(TaskUtils.enterTypeToCode(enterType));
            TaskPoolManager.savePendingTask(task);
            if (isRule) {
                showTaskDialog(activity, task, null, "dialogRule");
            } else {
                showTaskDialog(activity, task, null, "dialogDesc");
            }
        } catch (Exception e) {
            e.printStackTrace();
            clearDialogState();
        }
    }

    /**
     * Takes the task for the "sdk_inter" location and shows it over AppContext.currentActivity,
     * passing the caller's callback to the dialog. Only NullPointerException is caught, and unlike
     * showTaskByDialog the dialog state is not cleared on failure.
     */
    public void showTaskInterstitial(ActionCallback callback, String showTaskPage) {
        try {
            TaskInfo taskItem = getAdPlaceTask("sdk_inter");
            Activity curActivity = AppContext.currentActivity;
            if (taskItem == null || curActivity == null) {
                AdLog.info(logTag + " showTaskInterstitial task is null");
                return;
            }

            //是否已展示过
            String taskId = taskItem.getId();
            // The id is recorded as shown before the branch check below, so a task without a
            // branch still counts as shown.
            if (!addShownTaskId(taskId)) return;

            AdLog.info(logTag + " showTaskInterstitial task :" + taskId);
            TaskBranch taskBranch = taskItem.getCurTaskBranch();
            if (taskBranch == null) {
                return;
            }

            boolean isRule = taskBranch.isShowRule();//是否显示规则
            taskItem.setEnterType(TaskUtils.enterTypeToCode("sdk_interstitial"));
            // Stored on the task so that isHomeInterstitial can compare it with "home" when a
            // banner is created later.
            taskItem.setInterstitialPage(showTaskPage);
            TaskPoolManager.savePendingTask(taskItem);

            AdLog.info(logTag + " showTaskInterstitial 1 " + taskId);
            if (isRule) {
                showTaskDialog(curActivity, taskItem, callback, "interstitialVerRule");
            } else {
                showTaskDialog(curActivity, taskItem, callback, "interstitialDesc");
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog is built on the main thread. When called from another thread, an OpenTaskRunnable
     * with the same arguments is posted to AppContext.mainHandler.
     */
    public void showTaskDialog(final Activity activity, final TaskInfo task, final ActionCallback callback, final String openedFrom) {
        try {
            boolean isMain = AppUtils.isMainThread();
            AdLog.info(logTag + " start load dialog,mainThread:" + isMain + " main:" + Thread.currentThread().getName());
            if (isMain) {
                createTaskDialog(activity, task, callback, openedFrom);
            } else {
                AppContext.mainHandler.post(new OpenTaskRunnable(this, activity, task, callback, openedFrom));
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces whatever dialog the field held before, so closeDialog acts only on the newest one.
     * The window position comes from AppUtils.getWindowStyle(2).
     */
    private void createTaskDialog(Activity activity, TaskInfo task, ActionCallback callback, String openedFrom) {
        try {
            int showPosition = AppUtils.getWindowStyle(2);
            TaskDialogClickListener dialogCallback = createDialogCallback(activity, task.getEnterType());
            dialog = null;
            dialog = new TaskInterstitialWebView(activity, showPosition, task, dialogCallback, callback, openedFrom);
            // The dismiss listener is attached before the dialog is shown, so it is in place for
            // any dismissal.
            setDismissListener(activity, dialog, task);
            showDialog(activity, dialog, task, task.getEnterType());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setDismissListener(Activity activity, Dialog dialog, TaskInfo task) {
        try {
            dialog.setOnDismissListener(new TaskDialogDismissListener(this, activity, task));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Showing a dialog for a finishing activity is skipped, because a window cannot be added for
     * it. The show is tracked only after dialog.show() returns, and any exception is just logged.
     */
    private void showDialog(Activity activity, Dialog dialog, TaskInfo task, String enterType) {
        try {
            if (!activity.isFinishing()) {
                dialog.show();
                AdLog.info(logTag + " statistical dialog or interstitial show,taskId:" + task.getId());

                //统计弹窗或者插屏任务的展示
                TaskUtils.trackSingleTaskShow(task, enterType);

                AdLog.info(logTag + " showTaskByDialog taskId:" + task.getId() + " enterType:" + enterType);
            }
        } catch (Exception e) {
            AdLog.error(logTag + " showTaskDialog error");
        }
    }

    private TaskDialogClickListener createDialogCallback(Activity activity, String enterType) {
        // The click listener gets this manager, the activity and the entry type the task was shown
        // with.
        return new StartTaskDialogListener(this, activity, enterType);
    }

    /**
     * The dismiss listener is removed first, so TaskDialogDismissListener does not run for this
     * close. When no dialog is held, nothing is dismissed and the shown ids are kept.
     */
    public void closeDialog() {
        try {
            AdLog.info(logTag + " close dialog");
            if (dialog != null) {
                dialog.setOnDismissListener(null);
                dialog.dismiss();
                clearDialogState();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开任务
     */
    public void openTaskWeb(Context context, TaskInfo task, String enterType) {
        // checkVerificationByApp may mark the task RUNNING, but WebActivity is opened whatever it
        // returns.
        if (task == null) {
            return;
        }

        if (checkVerificationByApp(context, task)) {
            AdLog.info(logTag + " isVerificationByApp , so come back!");
        }

        //需要展示webactivity
        openWebActivity(context, task, enterType);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the start work from a non-Activity context. WebActivity gets the
     * task id and the detail flag as extras, and runtime errors are caught.
     */
    private void openWebActivity(Context context, TaskInfo task, String enterType) {
        try {
            boolean isShowDetail = task.getCurTaskBranch().isShowDetail();
            AdLog.info(logTag + " Open webActivity by single taskId:" + task.getId());
            Intent intent = new Intent(context, WebActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("singleTask", true);
            intent.putExtra("showDetailTask", isShowDetail);
            intent.putExtra("enterType", enterType);
            intent.putExtra("id", task.getId());
            context.startActivity(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the current branch needs app verification, the task is not RUNNING
     * yet and target_id equals this app's package name. Only in that case is the task marked
     * RUNNING. Missing branch or content is caught and gives false.
     */
    private boolean checkVerificationByApp(Context context, TaskInfo task) {
        try {
            boolean isVerificationByApp = task.getCurTaskBranch().isVerificationByApp();
            if (isVerificationByApp) {
                TaskInfo.TaskState taskState = task.getTaskState();//状态
                if (!TaskInfo.TaskState.RUNNING.equals(taskState)) {
                    String target_id = task.getTaskContentBean().getTarget_id();
                    String pkgName = context.getPackageName();
                    if (!TextUtils.isEmpty(target_id) && target_id.equals(pkgName)) {
                        setTaskRunning(task);
                        return true;
                    }
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 将图标名插入背景图片名
     */
    public void applyHeadAttribute() {
        String icon = AdConstants.iconName;
        if (TextUtils.isEmpty(icon)) {
            return;
        }

        Map<String, String> headAttribute = (Map<String, String>) AppContext.storage.getValue("headAttribute");
        if (headAttribute == null || headAttribute.size() <= 0) {
            return;
        }

        Iterator<String> iterator = headAttribute.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if ("backgroudimg".equals(key)) {
                String backImg = headAttribute.get(key);
                if (!TextUtils.isEmpty(backImg)) {
                    if (!backImg.contains(icon)) {
                        int offset = backImg.indexOf("_");//找到下划线
                        backImg = AppUtils.insertAt(backImg, "_" + icon, offset);//　插入到某个位置
                        headAttribute.put(key, backImg);
                        // The rewritten map is saved again only when the name actually changed.
                        AppContext.storage.putValue("headAttribute", headAttribute);
                    }
                } else {
                    backImg = "";
                }

                if (!TextUtils.isEmpty(backImg)) {
                    String backImgName = AppUtils.getFileName(backImg);
                    AdLog.info(logTag + " backImg:" + backImgName + " icon:" + AdConstants.iconName);
                    // The file is cached by name even when the stored name already contained the
                    // icon. An empty name is not cached.
                    AppUtils.getCacheManager().cacheFile(backImgName);
                }

                break;
            }
        }
    }

    /**
     * 任务完成
     */
    public void completeTask(Context context, TaskInfo task) {
        // The order is: set COMPLETED, persist it, add to the completed list, track completion,
        // then call back with the rewards. A null context falls back to the current activity,
        // which may itself be null.
        try {
            task.setTaskState(TaskInfo.TaskState.COMPLETED);
            TaskPoolManager.updateTaskState(task);
            TaskPoolManager.addCompleteTask(task);

            //统计任务完成
            TaskUtils.trackComplete(task);

            if (context == null) context = AppContext.currentActivity;
            TaskShowMsg.callbackRewards(context, task);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * CLOSE and COMPLETED both count as finished. A null task throws inside the try and gives
     * false, which closeLastBanner relies on when no stored task is found.
     */
    public boolean isTaskFinished(TaskInfo task) {
        try {
            TaskInfo.TaskState taskState = task.getTaskState();
            boolean isClose = TaskInfo.TaskState.CLOSE.equals(taskState);
            boolean isComplete = TaskInfo.TaskState.COMPLETED.equals(taskState);
            if (isClose || isComplete) {
                AdLog.info(logTag + " task is " + taskState);
                return true;
            }

            return false;
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Writes only when the state really changes, so repeated calls do not persist the same state
     * again.
     */
    public void setTaskRunning(TaskInfo task) {
        try {
            TaskInfo.TaskState taskState = task.getTaskState();
            if (!TaskInfo.TaskState.RUNNING.equals(taskState)) {
                task.setTaskState(TaskInfo.TaskState.RUNNING);//任务正在执行
                TaskPoolManager.updateTaskState(task);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加任务检测
     */
    public void startTaskCheck(Context context, TaskInfo task) {
        // The start time is set and persisted before the task is handed to TaskCheckService.
        try {
            task.setTaskStartTime(System.currentTimeMillis() / 1000);//秒为单位
            TaskPoolManager.updateTaskState(task);
            TaskCheckService.addCheckTaskWithContext(context, task);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the task or its content is missing.
     */
    public String getTaskType(TaskInfo task) {
        try {
            return task.getTaskContentBean().getTasktype();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike the dialog paths, no shown-id check is made here. Each call saves the task as pending
     * and returns a new view, using the rule page or the description page.
     */
    public View createNativeView() {
        if (AppContext.appContext == null) {
            return null;
        }

        TaskInfo task = getAdPlaceTask("sdk_native");
        if (task == null) {
            return null;
        }

        TaskBranch taskBranch = task.getCurTaskBranch();
        if (taskBranch == null) {
            return null;
        }

        boolean isShowRule = taskBranch.isShowRule();
        task.setEnterType(TaskUtils.enterTypeToCode("sdk_native"));
        TaskPoolManager.savePendingTask(task);
        Activity activity = AppContext.currentActivity;
        if (isShowRule) {
            AdLog.info(logTag + " show native rule task:" + task.getId());
            return new TaskNativeWebView(activity, task, "nativeRule");
        } else {
            AdLog.info(logTag + " show native desc task:" + task.getId());
            return new TaskNativeWebView(activity, task, "nativeDesc");
        }
    }

    /**
     * 创建Banner任务
     */
    public View createBannerView(int bannerStyle, ActionCallback callback) {
        if (AppContext.appContext == null) {
            return null;
        }

        try {
            TaskInfo task = getAdPlaceTask("sdk_banner");
            if (task == null) {
                return null;
            }

            boolean isRule = true;//是否显示规则
            if (!task.isShowBannerRule()) {
                task.setShowBannerRule(isRule);
                TaskPoolManager.updateTaskState(task);
            }

            task.setEnterType(TaskUtils.enterTypeToCode("sdk_banner"));
            // A pending home-page interstitial is kept; a banner only becomes the pending task
            // when the current pending one is not from "home".
            if (!isHomeInterstitial()) {
                //不是首页的插屏任务时保存banner任务
                TaskPoolManager.savePendingTask(task);
            }

            return new TaskBannerWebView(AppContext.currentActivity, task, bannerStyle, callback);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * True only when a pending task exists and its interstitial page is exactly "home".
     */
    public boolean isHomeInterstitial() {
        boolean result = false;
        TaskInfo task = TaskPoolManager.getPendingTask();
        if (task != null && "home".equals(task.getInterstitialPage())) {
            result = true;//首页
        }

        return result;
    }

    /**
     * Example: "sdk_banner" with a bannerTaskType of 3 gives "read". An unknown location or a
     * missing TaskControl leaves the code at 0, which gives "allTask". A null location makes the
     * switch throw, which also ends in "allTask".
     */
    public String getTaskTypeByLocation(String sdkLocation) {
        int typeCode = 0;
        try {
            TaskControl taskControl = TaskCache.getInstance().getTaskControl();
            if (taskControl != null) {
                switch (sdkLocation) {
                    case "sdk_inter":
                        typeCode = taskControl.getInterstitialTaskType();
                        break;
                    case "sdk_banner":
                        typeCode = taskControl.getBannerTaskType();
                        break;
                    case "sdk_native":
                        typeCode = taskControl.getNativeTaskType();
                        break;
                    default:
                        break;
                }
            }

            return TaskManager.getInstance().getTaskTypeName(typeCode);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return "allTask";
    }

    /**
     * 是否有任务数据
     */
    public boolean hasTaskData(String sdkLocation) {
        String taskType = getTaskTypeByLocation(sdkLocation);
        int typeCode = TaskUtils.taskTypeToInt(taskType);

        boolean isCanShow = TaskCache.getInstance().hasTaskData(typeCode, taskType, false);
        if (isCanShow) {
            isCanShow = TaskCache.getInstance().hasTaskAt(sdkLocation, taskType);//是否存在该位置的任务
        }

        AdLog.info(logTag + " hasTaskData taskType:" + taskType + " hasTask:" + isCanShow);
        return isCanShow;
    }

    /**
     * 任务被完成
     */
    public void finishTask(String taskId, boolean targetAppActive) {
        AdLog.info(logTag + " finish taskId:" + taskId + " isFinish");
        if (TextUtils.isEmpty(taskId) || !targetAppActive) {
            AdLog.info(logTag + " taskId is null or isFinish is false");
            return;
        }

        try {
            TaskInfo task = TaskCache.getInstance().findStoredTaskById(taskId);
            TaskInfo.TaskState taskState = task.getTaskState();
            if (!TaskInfo.TaskState.RUNNING.equals(taskState)) {
                AdLog.info(logTag + " !TaskInfo.TaskSTATE.RUNNING");
                return;
            }

            boolean isVerificationByApp = task.getCurTaskBranch().isVerificationByApp();
            if (!isVerificationByApp) {
                AdLog.info(logTag + " isVerificationByApp is false");
                return;
            }

            String targetId = task.getTaskContentBean().getTarget_id();
            if (TextUtils.isEmpty(targetId)) {
                AdLog.info(logTag + " targetId is empty");
                return;
            }

            Activity activity = AppContext.currentActivity;
            if (activity != null) {
                String actName = activity.getPackageName();
                if (targetId.equals(actName)) {
                    TaskManager.getInstance().completeTask(activity, task);
                }
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
            AdLog.error(logTag + " setTaskFinished NullPointerException:");
        }
    }

    /**
     * 保存图标属性
     */
    public void saveHeadAttribute(String headTitle, String backgroudColor, String backgroudimg) {
        try {
            Map<String, String> map = new HashMap<String, String>();

            String icon = AdConstants.iconName;
            if (!TextUtils.isEmpty(icon) && !TextUtils.isEmpty(backgroudimg) && !backgroudimg.contains(icon)) {
                //如果图片没有包含图标，就添加图标
                int offset = backgroudimg.indexOf("_");//找到下划线位置
                backgroudimg = AppUtils.insertAt(backgroudimg, "_" + icon, offset);//　插入到某个位置
            }

            map.put("backgroudimg", backgroudimg);

            if (!TextUtils.isEmpty(backgroudimg)) {
                String backImgName = AppUtils.getFileName(backgroudimg);
                if (!TextUtils.isEmpty(icon)) {
                    // The background file is cached only when an icon name is set, even though the
                    // image name is stored either way.
                    AppUtils.getCacheManager().cacheFile(backImgName);
                }
            }

            if (!TextUtils.isEmpty(headTitle)) {
                map.put("headTitle", headTitle);
            } else {
                map.put("headTitle", TaskResources.getDefaultTitle());
            }

            if (!TextUtils.isEmpty(backgroudColor)) {
                map.put("backgroudColor", backgroudColor);
            } else {
                map.put("backgroudColor", "#DC2625");//颜色值
            }

            AppContext.storage.putValue("headAttribute", map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存任务奖励
     */
    public void saveRewards(String taskId, String rewards_name, String rewards_icon, int rewards_count, float rewards_rate) {
        try {
            List<TaskInfo> singleRewards = (List<TaskInfo>) AppContext.storage.getValue("singleRewards");
            TaskInfo beanItem = new TaskInfo();
            TaskOffer bean = new TaskOffer();
            TaskBranch branchBean = new TaskBranch();
            branchBean.setRewards_icon(rewards_icon);
            branchBean.setRewards_rate(rewards_rate);
            branchBean.setRewards_count(rewards_count);
            branchBean.setRewards_name(rewards_name);
            branchBean.setIndex(TaskBranch.IndexType.INDEX1);
            List<TaskBranch> branchList = new ArrayList<>();
            branchList.add(branchBean);
            bean.setTaskBranchBeans(branchList);
            beanItem.setId(taskId);
            beanItem.setNowTaskBranch(TaskInfo.BranchType.BRANCH1);
            beanItem.setTaskContentBean(bean);
            if (singleRewards == null) {
                singleRewards = new ArrayList<>();
            }

            singleRewards.add(beanItem);
            AdLog.info(logTag + " rewards taskId：" + taskId + " rate:" + rewards_rate);
            AppContext.storage.putValue("singleRewards", singleRewards);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing is shown when Constants.adTypeRule evaluates to true. Otherwise the start flag is
     * cleared and WebActivity opens with the type name and the coded entry type; any exception is
     * logged.
     */
    public void showTaskList(Context context, int typeCode, String enterType) {
        try {
            AdLog.info(logTag + " showTaskList");
            //条件表达式为true 则不展示
            if (ExpressionEvaluator.evaluate(Constants.adTypeRule, null, null)) {
                return;
            }

            String adType = TaskManager.getInstance().getTaskTypeName(typeCode);
            AdLog.info(logTag + " showTaskList adType：" + typeCode + " " + adType + " enterType:" + enterType);
            if (TextUtils.isEmpty(adType)) {
                return;
            }

            TaskPoolManager.setStartTaskFlag(false);
            Intent intent = new Intent(context, WebActivity.class);
            intent.putExtra("adTypeKey", adType);
            intent.putExtra("enterType", TaskUtils.enterTypeToCode(enterType));
            context.startActivity(intent);
        } catch (Exception e) {
            AdLog.error(logTag + " start WebActivity error!" + e.getMessage());
        }
    }

    /**
     * Shows a notification for the top task of the type that the code maps to.
     */
    public void pushTask(Context context, int typeCode) {
        try {
            String adType = TaskManager.getInstance().getTaskTypeName(typeCode);
            if (!TextUtils.isEmpty(adType)) {
                TaskNotifier.showTopTaskNotification(context, adType);
            }
        } catch (Exception e) {
            AdLog.error(logTag + " pushTask is error:" + e.getMessage());
        }
    }

    /**
     * Initialization order: fix initTime, apply the saved head attributes, start the check
     * service, then restore the last app data. initTime is reset when it is unset or later than
     * now, as after the clock moves back.
     */
    public void initTaskData(Context context) {
        try {
            if (context == null) {
                return;
            }

            AdLog.info(logTag + " init task data");
            long cur = System.currentTimeMillis();
            if (Constants.initTime <= 0) {
                Constants.initTime = cur;
            } else {
                long diffTime = cur - Constants.initTime;
                if (diffTime < 0) {
                    Constants.initTime = cur;
                }
            }

            TaskManager.getInstance().applyHeadAttribute();
            TaskManager.getInstance().startTaskCheckService(context);

            TaskPoolManager.restoreLastAppData();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves the type for the location first, then asks the pool for a task of that type at that
     * location. Exceptions give null.
     */
    public TaskInfo getAdPlaceTask(String sdkLocation) {
        TaskInfo task = null;
        try {
            String taskType = TaskManager.getInstance().getTaskTypeByLocation(sdkLocation);
            AdLog.info(logTag + " AdPlaceTask: taskType:" + taskType + " locationType:" + sdkLocation);
            task = TaskPoolManager.findTask(taskType, sdkLocation);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return task;
    }

    /**
     * 清理任务弹框状态
     */
    final void clearDialogState() {
        if (shownTaskIds == null) {
            return;
        }

        shownTaskIds.clear();
        shownTaskIds = null;
        if (dialog != null) {
            dialog = null;
        }
    }

    /**
     * 任务视图关闭后(没有其他任务视图展示时)清理弹框状态
     */
    public void onTaskViewClosed() {
        // Clears the same state as a failed showTaskByDialog, so every task id can be shown again.
        clearDialogState();
    }

    /**
     * Nothing sets the flag yet, so banner pages always load.
     */
    public boolean isWebLoadBlocked() {
        return webLoadBlocked;
    }

    //记录已展示的任务，已存在时返回false
    private boolean addShownTaskId(String id) {
        if (shownTaskIds == null) {
            shownTaskIds = new ArrayList<>();
            shownTaskIds.add(id);
            return true;
        } else {
            if (shownTaskIds.contains(id)) {
                AdLog.info(logTag + " is exist:" + id);
                return false;
            } else {
                shownTaskIds.add(id);
                return true;
            }
        }
    }

    //遍历任务类型列表
    public boolean isTaskMatchType(String splitType, String taskType) {
        boolean isMatch = false;
        try {
            List<String> typeList = AppUtils.splitToList(splitType);
            if (typeList == null || typeList.size() <= 0) {
                isMatch = true;
            } else if (typeList.contains("all")) {
                isMatch = true;
            } else {
                boolean isContains = typeList.contains(taskType);
                if (isContains) {
                    isMatch = true;
                }
            }

            if (!isMatch && typeList != null && typeList.size() == 1) {
                String typeItem = typeList.get(0);
                typeItem = typeItem.toLowerCase();
                if (typeItem.equals("null")) {
                    isMatch = true;
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return isMatch;
    }

    /**
     * 关闭上一个展示的Banner
     */
    public void closeLastBanner() {
        TaskInfo taskInfo = TaskPoolManager.getBannerLastShowTask();//记录上一次展示的任务
        if (taskInfo == null) {
            return;
        }

        String taskId = taskInfo.getId();
        TaskInfo showTask = TaskCache.getInstance().findStoredTaskById(taskId);
        boolean isFinished = TaskManager.getInstance().isTaskFinished(showTask);//判断结果
        if (showTask != null && !isFinished) {
            AdLog.info(logTag + " statistical last banner close:" + taskId);
            TaskUtils.trackClose(taskInfo);
            TaskPoolManager.setBannerLastShowTask(null);
        }
    }
}
