/*
 * Describes one task as a serializable bean: its flags, timing, weight, state, and the offer
 * content whose branch list holds the per-step details. The current branch is found by matching
 * nowTaskBranch against each branch's index. getTaskJson merges offer fields with that branch's
 * fields into one JSON object, doubling the reward count for a holiday sale within the branch's
 * market time and adding text for the task state. setWeight clamps by task kind, so the top and
 * perfect flags must be set before it runs. getShareImgUrl turns a cached image URL into a local
 * share file path.
 */
package app.task;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskInfo implements Serializable {

    /**
     * getCurTaskBranch pairs BRANCH1, BRANCH2 and BRANCH3 with TaskBranch index INDEX1, INDEX2 and
     * INDEX3, and getLastBranch chooses one from the branch count.
     */
    public static enum BranchType {
        BRANCH1, BRANCH2, BRANCH3
    }

    /**
     * getTaskJson gives RUNNING the running tip, gives COMPLETED and CLOSE the finished tip plus
     * the circle flag, and gives the other two states no state text.
     */
    public static enum TaskState {
        INACTIVITY, ACTIVITY, RUNNING, COMPLETED, CLOSE
    }

    private String interstitialPage;

    private boolean showBannerRule = true;

    private String showLocation;

    private boolean isSingleShow = false;

    private boolean isDefaultTask = false;

    private String expireTime; //任务过期时间

    private boolean isHolidaySale;  //是否放假或者节日期间

    private String marketingTime; //活动时间段

    private int reLiveCount;//一共可以复活的次数

    /**
     * Also sent as the only id in each per-task analytics event in TaskUtils.
     */
    private String id;                      //任务id
    private String name;                    //任务名
    /**
     * TaskUtils.trackStart overwrites this, and the later per-task events in TaskUtils read it.
     */
    private String enterType;         // 任务入口类型
    /**
     * Public, so a direct write skips the clamping done in setWeight.
     */
    public int weight = 0;                  // 任务权重
    private boolean isTopTask = false;      //是否置顶任务
    private boolean isPerfectTask = false;  // 是否完美任务
    private int reliveTimes = 0;            // 复活次数
    private int reliveInterval = 24;        // 复活间隔
    private int version = 0;                 //版本控制
    private long taskSaveTime;   //任务存储时间
    /**
     * When this is null, getTaskJson returns an empty object, getPatchSize returns 0 and both
     * branch lookups return null.
     */
    private TaskOffer taskContentBean;       // 任务详情
    private TaskTactics taskTacticsBean;     // 任务策略
    private String realBrowser;               //任务自定义打开浏览器方式

    private long taskStartTime;
    private long taskCloseTime;

    /**
     * Starts at INACTIVITY; getTaskJson reads it to choose the state text.
     */
    private TaskState taskState = TaskState.INACTIVITY; // 任务状态
    /**
     * Starts at BRANCH1; getCurTaskBranch uses it to pick the current branch from the offer.
     */
    private BranchType nowTaskBranch = BranchType.BRANCH1; //当前分支


    public String getInterstitialPage() {
        return interstitialPage;
    }

    public void setInterstitialPage(String interstitialPage) {
        this.interstitialPage = interstitialPage;
    }

    public boolean isShowBannerRule() {
        return showBannerRule;
    }

    public void setShowBannerRule(boolean showBannerRule) {
        this.showBannerRule = showBannerRule;
    }

    public String getShowLocation() {
        return showLocation;
    }

    public void setShowLocation(String showLocation) {
        this.showLocation = showLocation;
    }

    public boolean isSingleShow() {
        return isSingleShow;
    }

    public void setSingleShow(boolean singleShow) {
        isSingleShow = singleShow;
    }

    public boolean isDefaultTask() {
        return isDefaultTask;
    }

    public void setDefaultTask(boolean defaultTask) {
        isDefaultTask = defaultTask;
    }

    public String getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(String expireTime) {
        this.expireTime = expireTime;
    }

    public boolean isHolidaySale() {
        return isHolidaySale;
    }

    public void setHolidaySale(boolean holidaySale) {
        isHolidaySale = holidaySale;
    }

    public String getMarketingTime() {
        return marketingTime;
    }

    public void setMarketingTime(String marketingTime) {
        this.marketingTime = marketingTime;
    }

    public int getReLiveCount() {
        return reLiveCount;
    }

    public void setReLiveCount(int reLiveCount) {
        this.reLiveCount = reLiveCount;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEnterType() {
        return enterType;
    }

    public void setEnterType(String enterType) {
        this.enterType = enterType;
    }

    public Integer getWeight() {
        return weight;
    }

    /**
     * Clamps the raw weight into a band by kind. Zero or less becomes 0. Otherwise the input is
     * first capped at 1000, and then a top task gets input plus 1000 (1001 to 2000), a perfect
     * task gets input plus 100 held to at most 200, and any other task is capped at 100. The flags
     * are read at call time, so setTopTask and setPerfectTask must run first, and top wins when
     * both are set.
     */
    public void setWeight(int weight) {
        if (weight <= 0) {
            this.weight = 0;
        } else {
            // Example: 1500 is cut to 1000 here, so a top task ends at 2000.
            if (weight > 1000) {
                weight = 1000;
            }
            if (isTopTask) {
                this.weight = weight + 1000;
            } else if (isPerfectTask) {
                this.weight = weight + 100;
                if (this.weight > 200) {
                    this.weight = 200;
                } else if (this.weight < 100) {
                    this.weight = 100;
                }
            } else {
                // Example: 70 stays 70, and 300 becomes 100.
                this.weight = weight;
                if (this.weight > 100) {
                    this.weight = 100;
                }
            }
        }
    }

    public boolean isTopTask() {
        return isTopTask;
    }

    public void setTopTask(boolean topTask) {
        isTopTask = topTask;
    }

    public boolean isPerfectTask() {
        return isPerfectTask;
    }

    public void setPerfectTask(boolean perfectTask) {
        isPerfectTask = perfectTask;
    }

    public int getReliveTimes() {
        return reliveTimes;
    }

    public void setReliveTimes(int reliveTimes) {
        this.reliveTimes = reliveTimes;
    }

    public int getReliveInterval() {
        return reliveInterval;
    }

    public void setReliveInterval(int reliveInterval) {
        this.reliveInterval = reliveInterval;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public long getTaskSaveTime() {
        return taskSaveTime;
    }

    public void setTaskSaveTime(long taskSaveTime) {
        this.taskSaveTime = taskSaveTime;
    }

    public TaskOffer getTaskContentBean() {
        return taskContentBean;
    }

    public void setTaskContentBean(TaskOffer taskContentBean) {
        this.taskContentBean = taskContentBean;
    }

    public TaskTactics getTaskTacticsBean() {
        return taskTacticsBean;
    }

    public void setTaskTacticsBean(TaskTactics taskTacticsBean) {
        this.taskTacticsBean = taskTacticsBean;
    }

    public String getRealBrowser() {
        return realBrowser;
    }

    public void setRealBrowser(String realBrowser) {
        this.realBrowser = realBrowser;
    }

    public long getTaskStartTime() {
        return taskStartTime;
    }

    public void setTaskStartTime(long taskStartTime) {
        this.taskStartTime = taskStartTime;
    }

    public long getTaskCloseTime() {
        return taskCloseTime;
    }

    public void setTaskCloseTime(long taskCloseTime) {
        this.taskCloseTime = taskCloseTime;
    }

    public TaskState getTaskState() {
        return taskState;
    }

    public void setTaskState(TaskState taskState) {
        this.taskState = taskState;
    }

    public BranchType getNowTaskBranch() {
        return nowTaskBranch;
    }

    public void setNowTaskBranch(BranchType nowTaskBranch) {
        this.nowTaskBranch = nowTaskBranch;
    }

    /**
     * Keys of the JSON object built by getTaskJson.
     */
    private static final String TASK_ID = "id";
    private static final String TASK_IS_TOP = "isTopTask";
    private static final String TASK_IS_PERFECT = "isPerfectTask";
    private static final String TASK_IS_HOLIDAY_SALE = "isHolidaySale";
    private static final String TASK_MARKETING_TIME = "marketingTime";
    private static final String TASK_ENTER_TYPE = "enterType";
    private static final String TASK_EARN_REWARDS = "earnRewards";
    private static final String TASK_ICON = "icon";
    private static final String TASK_TITLE = "title";
    private static final String TASK_ICON_TIP = "icon_tips";
    private static final String TASK_PROMOTE = "promote";
    private static final String TASK_PROMOTE_IMG = "promote_img";
    private static final String TASK_PROMOTE_VIDEO = "promote_video";
    private static final String TASK_SDESC = "sdesc";
    private static final String TASK_TASK_TYPE = "tasktype";
    private static final String TASK_TARGET_FEATURE = "target_feature";
    private static final String TASK_TARGET_PKGNAME = "target_pkgname";
    private static final String TASK_TARGET_ICON = "target_icon";
    private static final String TASK_TARGET_ID = "target_id";
    private static final String TASK_WEBURL = "webUrl";
    private static final String TASK_APPSTORE = "appstore";

    private static final String TASK_ACTION_NAME = "action_name";
    private static final String TASK_RULE = "rule";
    private static final String TASK_EXPRIECNET_TIME = "exprienceTime";
    private static final String TASK_REWARDS_NAME = "rewards_name";
    private static final String TASK_REWARDS_ICON = "rewards_icon";
    private static final String TASK_IS_SHOW_RULE = "isShowRule";
    private static final String TASK_DETAIL_DESCRIBE_TITLE = "detail_describe_title";
    private static final String TASK_DETAIL_DESCRIBE_IMG = "detail_describe_img";
    private static final String TASK_DETAIL_GUIDE_IMG = "detail_guide_img";
    private static final String TASK_DETAIL_COPY = "detail_copy";
    private static final String TASK_REWARDS_COUNT = "rewards_count";
    private static final String TASK_DETAIL_DESCRIBE = "detail_describe";
    private static final String TASK_TASK_STATE_LANGUAGE = "taskStateLanguage";
    private static final String TASK_TASK_DESC_TIPS = "TaskDescTips";
    private static final String TASK_PIC_DESC_TIPS = "TaskPicDescTips";


    /**
     * Builds the display JSON from the offer and the current branch. putOpt does nothing for a
     * null value, so a missing field is left out rather than written as null. A JSONException is
     * printed and the object built so far is returned.
     */
    public JSONObject getTaskJson() {
        JSONObject taskJson = new JSONObject();
        try {
            TaskOffer taskInfoBean = getTaskContentBean();
            // Without an offer nothing is written, so the result is an empty object.
            if (taskInfoBean != null) {
                taskJson.putOpt(TASK_ID, getId());
                taskJson.putOpt(TASK_IS_TOP, isTopTask());
                taskJson.putOpt(TASK_IS_PERFECT, isPerfectTask());
                taskJson.putOpt(TASK_IS_HOLIDAY_SALE, isHolidaySale());
                taskJson.putOpt(TASK_MARKETING_TIME, getMarketingTime());
                taskJson.putOpt(TASK_ENTER_TYPE, getEnterType());
                taskJson.putOpt(TASK_EARN_REWARDS, TaskResources.getEarnRewards());//赚得
                // Image fields pass through FileUtils.resolveImageUrl first; text fields are
                // written as given.
                taskJson.putOpt(TASK_ICON, FileUtils.resolveImageUrl(taskInfoBean.getIcon()));//icon
                taskJson.putOpt(TASK_TITLE, taskInfoBean.getTitle());//title
                taskJson.putOpt(TASK_ICON_TIP, FileUtils.resolveImageUrl(taskInfoBean.getIcon_tips()));//icon tip
                taskJson.putOpt(TASK_PROMOTE, taskInfoBean.getPromote());//promote
                taskJson.putOpt(TASK_PROMOTE_IMG, FileUtils.resolveImageUrl(taskInfoBean.getPromote_img()));//promote img
                taskJson.putOpt(TASK_PROMOTE_VIDEO, taskInfoBean.getPromote_video());//promote video
                taskJson.putOpt(TASK_SDESC, taskInfoBean.getSdesc());//Sdesc
                taskJson.putOpt(TASK_TASK_TYPE, taskInfoBean.getTasktype());//type
                taskJson.putOpt(TASK_TARGET_FEATURE, taskInfoBean.getTarget_feature());//feature
                taskJson.putOpt(TASK_TARGET_PKGNAME, taskInfoBean.getTarget_pkgname());//pkgname
                taskJson.putOpt(TASK_TARGET_ICON, FileUtils.resolveImageUrl(taskInfoBean.getTarget_icon()));//target icon
                taskJson.putOpt(TASK_TARGET_ID, taskInfoBean.getTarget_id());//target id
                taskJson.putOpt(TASK_WEBURL, taskInfoBean.getWebUrl());//weburl
                taskJson.putOpt(TASK_APPSTORE, taskInfoBean.getAppstore());//appstore
                // Looked up after the offer fields, so branch keys are added only when
                // nowTaskBranch matches a branch in the list; otherwise only the offer-level keys
                // are present.
                TaskBranch taskBranch = getCurTaskBranch();
                // Logged for every task that has an offer, whether or not a current branch is
                // found.
                AdLog.debug("task show task: id: " + getId() + " sate: " + getTaskState() + " weight:" + getWeight() + " version:" + getVersion() + " locationType:" + getShowLocation());
                if (taskBranch != null) {
                    taskJson.putOpt(TASK_ACTION_NAME, taskBranch.getAction_name());
                    taskJson.putOpt(TASK_RULE, taskBranch.getRule());
                    taskJson.putOpt(TASK_EXPRIECNET_TIME, taskBranch.getExprienceTime());
                    taskJson.putOpt(TASK_REWARDS_NAME, taskBranch.getRewards_name());
                    taskJson.putOpt(TASK_REWARDS_ICON, FileUtils.resolveImageUrl(taskBranch.getRewards_icon()));//rewards icon
                    taskJson.put(TASK_IS_SHOW_RULE, taskBranch.isShowRule());
                    taskJson.putOpt(TASK_DETAIL_DESCRIBE_TITLE, taskBranch.getDetail_describe_title());
                    taskJson.putOpt(TASK_DETAIL_DESCRIBE, taskBranch.getDetail_describe());
                    //拼接串
                    List<String> imgsList = FileUtils.splitUrls(taskBranch.getDetail_describe_img());
                    // Joins the resolved image URLs with commas, so two entries a and b become
                    // resolve(a),resolve(b). A null or empty split result leaves the empty string,
                    // which is still written.
                    String imgs = "";
                    if (imgsList != null && imgsList.size() > 0) {
                        for (String img : imgsList) {
                            if (TextUtils.isEmpty(imgs)) {
                                imgs = FileUtils.resolveImageUrl(img);
                            } else {
                                imgs += "," + FileUtils.resolveImageUrl(img);
                            }
                        }
                    }
                    taskJson.putOpt(TASK_DETAIL_DESCRIBE_IMG, imgs);
                    taskJson.putOpt(TASK_DETAIL_GUIDE_IMG, FileUtils.resolveImageUrl(taskBranch.getDetail_guide_img()));//detail guide img
                    taskJson.putOpt(TASK_DETAIL_COPY, taskBranch.getDetail_copy());

                    // Doubled only when the task is a holiday sale and the branch reports market
                    // time for this task, for example 5 becomes 10; otherwise the count is written
                    // as is.
                    int rewardsCount = taskBranch.getRewards_count();
                    if (isHolidaySale() && taskBranch.isMarketTime(this)) {
                        taskJson.putOpt(TASK_REWARDS_COUNT, rewardsCount * 2);
                    } else {
                        taskJson.putOpt(TASK_REWARDS_COUNT, rewardsCount);
                    }
                    TaskState taskState = getTaskState();
                    if (TaskState.RUNNING.equals(taskState)) {
                        //提示等待奖励下发;
                        taskJson.put(TASK_TASK_STATE_LANGUAGE, TaskResources.getRunningTip());
                    } else if (TaskState.CLOSE.equals(taskState) || TaskState.COMPLETED.equals(taskState)) {
                        // The circle flag is set only for the two finished states.
                        taskJson.put(Constants.TASK_SHOW_CIRCLE, true);
                        taskJson.put(TASK_TASK_STATE_LANGUAGE, TaskResources.getFinishedTip());
                    } else {
                        // For INACTIVITY or ACTIVITY no state text is set; putting null leaves the
                        // key out.
                        taskJson.put(TASK_TASK_STATE_LANGUAGE, null);
                    }
                    //任务描述提示
                    taskJson.put(TASK_TASK_DESC_TIPS, TaskResources.getTaskDescTips());

                    //任务图片描述提示
                    taskJson.put(TASK_PIC_DESC_TIPS, TaskResources.getTaskPicDescTips());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return taskJson;
    }


    /**
     * Counts the offer's branches, returning 0 when the offer or its list is null.
     */
    public int getPatchSize() {
        int size = 0;
        TaskOffer taskContentBean = getTaskContentBean();
        if (taskContentBean != null) {
            List<TaskBranch> taskBranchList = taskContentBean.getTaskBranchBeans();
            if (taskBranchList != null) {
                size = taskBranchList.size();
            }
        }
        return size;
    }

    /**
     * Maps the branch count to the last branch: 2 gives BRANCH2, 3 gives BRANCH3, and 1, 0 or more
     * than 3 all give BRANCH1.
     */
    public BranchType getLastBranch() {
        BranchType lastTaskBranch = BranchType.BRANCH1;
        int size = getPatchSize();
        if (size == 1) {
            lastTaskBranch = BranchType.BRANCH1;
        } else if (size == 2) {
            lastTaskBranch = BranchType.BRANCH2;
        } else if (size == 3) {
            lastTaskBranch = BranchType.BRANCH3;
        }
        return lastTaskBranch;
    }

    /**
     * Scans the branch list in order and returns the first branch whose index matches the position
     * of nowTaskBranch; for example, BRANCH2 finds the first INDEX2 branch. Returns null when the
     * offer, the list or a match is missing, and getTaskJson checks for that.
     */
    public TaskBranch getCurTaskBranch() {
        TaskBranch curTaskBranch = null;
        TaskOffer taskContentBean = getTaskContentBean();
        if (taskContentBean != null) {
            List<TaskBranch> taskBranchBeans = taskContentBean.getTaskBranchBeans();
            if (taskBranchBeans != null && taskBranchBeans.size() > 0) {
                BranchType branchType = getNowTaskBranch();
                TaskBranch.IndexType index1 = TaskBranch.IndexType.INDEX1;
                TaskBranch.IndexType index2 = TaskBranch.IndexType.INDEX2;
                TaskBranch.IndexType index3 = TaskBranch.IndexType.INDEX3;
                for (TaskBranch taskBranchBean : taskBranchBeans) {
                    // A branch with a null index matches nothing, since equals is called on the
                    // constants.
                    TaskBranch.IndexType indexType = taskBranchBean.getIndex();
                    if ((BranchType.BRANCH1.equals(branchType) && index1.equals(indexType)) || (BranchType.BRANCH2.equals(branchType) && index2.equals(indexType)) || (BranchType.BRANCH3.equals(branchType) && index3.equals(indexType))) {
                        curTaskBranch = taskBranchBean;
                        break;
                    }
                }
            }
        }
        return curTaskBranch;
    }

    /**
     * Returns the first branch in list order whose index equals indexType, or null when none does.
     * indexType must be non-null whenever the list has entries, because equals is called on it.
     */
    public TaskBranch getTaskBranch(TaskBranch.IndexType indexType) {
        TaskBranch branch = null;
        TaskOffer taskContentBean = getTaskContentBean();
        if (taskContentBean != null) {
            List<TaskBranch> taskBranchBeans = taskContentBean.getTaskBranchBeans();
            if (taskBranchBeans != null && taskBranchBeans.size() > 0) {
                for (TaskBranch taskBranchBean : taskBranchBeans) {
                    TaskBranch.IndexType branchIndex = taskBranchBean.getIndex();
                    if (indexType.equals(branchIndex)) {
                        branch = taskBranchBean;
                        break;
                    }
                }
            }
        }
        return branch;
    }


    /**
     * Returns a local share path only for a non-empty URL that FileUtils reports as cached;
     * otherwise it returns null. The file name is the text after the last slash: for img/a.png the
     * name a.png is passed through PathUtils.toFileName and appended to
     * Constants.SHARE_IMG_FILE_URL.
     */
    public String getShareImgUrl(String imgUrl) {
        String absolutePath = null;
        if (!TextUtils.isEmpty(imgUrl)) {
            if (FileUtils.getInstance().isCached(imgUrl)) {
                int indexName = imgUrl.lastIndexOf("/");
                String name;
                // With no slash the index becomes 0 and the whole string is used; otherwise it
                // moves one past the slash.
                if (indexName == -1) {
                    indexName = 0;
                } else {
                    indexName++;
                }
                name = imgUrl.substring(indexName);
                absolutePath = Constants.SHARE_IMG_FILE_URL + PathUtils.toFileName(name);
            }
        }
        return absolutePath;
    }
}
