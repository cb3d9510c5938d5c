/*
 * Holds one step of a task as a serializable bean: the text and images for a detail page, a rule
 * and an action name, verification flags, and reward data. Most members are plain accessors, and
 * two hold logic. getRewards_count scales the stored count by rewards_rate, and setRewards_rate
 * keeps that rate from becoming NaN. isMarketTime decides from a TaskInfo whether the current
 * moment falls inside that task's holiday sale window.
 */
package app.task;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * 任务节点
 */
public class TaskBranch implements Serializable {

    /**
     * The two verification flags both default to false and are independent of each other; nothing
     * here stops both from being set.
     */
    private boolean isVerificationByApp;    //由app验证任务完成情况
    private boolean isVerificationByWeb;    //由web验证任务完成情况

    public boolean isVerificationByApp() {
        return isVerificationByApp;
    }

    public void setVerificationByApp(boolean verificationByApp) {
        isVerificationByApp = verificationByApp;
    }

    public String getAppstore_webUrl() {
        return appstore_webUrl;
    }

    public void setAppstore_webUrl(String appstore_webUrl) {
        this.appstore_webUrl = appstore_webUrl;
    }

    public boolean isShowRule() {
        return isShowRule;
    }

    public void setShowRule(boolean showRule) {
        isShowRule = showRule;
    }

    public String getDetail_copy() {
        return detail_copy;
    }

    public void setDetail_copy(String detail_copy) {
        this.detail_copy = detail_copy;
    }

    public boolean isDownTemplate() {
        return isDownTemplate;
    }

    public void setDownTemplate(boolean downTemplate) {
        isDownTemplate = downTemplate;
    }


    /**
     * Three fixed positions that a branch can be tagged with through setIndex; the class only
     * stores the chosen constant, and index stays null until it is set.
     */
    public static enum IndexType{
        INDEX1,
        INDEX2,
        INDEX3
    }

    private boolean isShowRule;
    private String detail_copy;
    private String appstore_webUrl;
    /**
     * Set explicitly to false, the same as the Java default, so isDownTemplate reports false until
     * setDownTemplate is called.
     */
    private boolean isDownTemplate = false;
    private IndexType index;
    /**
     * 开始时间
     */
    private long startTime;
    /**
     * 节点任务的操作名称
     */
    private String action_name;
    /**
     * 节点任务的条件
     */
    private String rule;
    /**
     * 任务跳转后的体验时间
     */
    private long exprienceTime = 0;
    /**
     * 节点：奖励名称
     */
    private String rewards_name;
    /**
     * 节点：奖励的数量
     */
    private int rewards_count;
    /**
     * 节点 ，奖励比率
     */
    private double rewards_rate = 1.0;
    /**
     * 节点, 奖励图标
     */
    private String rewards_icon;
    /**
     * 是否显示详情。
     */
    private boolean isShowDetail;
    /**
     * These strings are stored and returned unchanged; no accessor trims, checks or defaults them,
     * so each stays null until it is set.
     */
    private String detail_describe_title;
    private String detail_describe;
    private String detail_describe_img;
    private String detail_guide_img;
    private String detail_templet;
    private String verification;

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public IndexType getIndex() {
        return index;
    }

    public void setIndex(IndexType index) {
        this.index = index;
    }

    public String getAction_name() {
        return action_name;
    }

    public void setAction_name(String action_name) {
        this.action_name = action_name;
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public long getExprienceTime() {
        return exprienceTime;
    }

    public void setExprienceTime(long exprienceTime) {
        this.exprienceTime = exprienceTime;
    }

    public String getRewards_name() {
        return rewards_name;
    }

    public void setRewards_name(String rewards_name) {
        this.rewards_name = rewards_name;
    }

    public int getRewards_count() {
        // Returns the scaled reward, not the raw stored count: the product is narrowed to float
        // and then truncated toward zero. With count 10 and rate 1.5 the result is 15; with count
        // 10 and rate 0.25 the product 2.5 becomes 2. With the default rate of 1.0 the raw count
        // comes back unchanged.
        return (int) (float) (rewards_count * rewards_rate);
    }

    public void setRewards_count(int rewards_count) {
        // Stores only the base count; reads go through getRewards_count, so the rate in effect at
        // read time decides what callers see.
        this.rewards_count = rewards_count;
    }

    /**
     * True only when the task is a holiday sale and now lies inside its marketing window. The
     * argument is dereferenced at once, so it must not be null. Every other path yields false: an
     * empty window string, a window that does not split into exactly two parts, or a bound that
     * parses to 0.
     */
    public boolean isMarketTime(TaskInfo taskDetailBean){
        boolean isMarketTime = false;
        if (taskDetailBean.isHolidaySale()){
            String marketTime = taskDetailBean.getMarketingTime();
            AdLog.log("Task_marketTime:" + marketTime);
            if (TextUtils.isEmpty(marketTime)){
                isMarketTime = false;
            }else{
                // Splitting on every hyphen means each bound must itself contain no hyphen. A
                // string like "A-B-C" gives three parts and takes the false branch below, and a
                // lone "-" gives an empty array and returns early.
                String[] times = marketTime.split("-");
                if (times == null || times.length <= 0){
                    return isMarketTime;
                }
                if (times.length == 2){
                    long start_time = AppUtils.parseDate(times[0]);
                    long end_time = AppUtils.parseDate(times[1]);
                    // The bounds come from AppUtils.parseDate. This value must be on the same
                    // scale as those bounds for the range check to mean anything.
                    long current_time = AppUtils.currentTime(Constants.TimeField.DATE);
                    // A parsed value of 0 is treated as an unusable bound, so a window with either
                    // side at 0 never matches.
                    if (start_time == 0){
                        isMarketTime = false;
                    }
                    else if (end_time == 0){
                        isMarketTime = false;
                    }else{
                        // Inclusive at both ends: a current time equal to start_time or end_time
                        // still counts as inside the window.
                        isMarketTime = (current_time >= start_time && current_time <= end_time);
                    }
                }else{
                    isMarketTime = false;
                }
            }
        }else{
            isMarketTime = false;
        }
        return isMarketTime;
    }

    public double getRewards_rate() {
        return rewards_rate;
    }

    public void setRewards_rate(double rewards_rate) {
        // NaN is replaced by the default 1.0, so getRewards_count never multiplies by NaN. Any
        // other value, including 0 or a negative rate, is stored as given.
        if (Double.isNaN(rewards_rate)){
            this.rewards_rate = 1.0;
        }else{
            this.rewards_rate = rewards_rate;
        }

    }

    public String getRewards_icon() {
        return rewards_icon;
    }

    public void setRewards_icon(String rewards_icon) {
        this.rewards_icon = rewards_icon;
    }

    public boolean isShowDetail() {
        return isShowDetail;
    }

    public void setShowDetail(boolean showDetail) {
        isShowDetail = showDetail;
    }

    public String getDetail_describe_title() {
        return detail_describe_title;
    }

    public void setDetail_describe_title(String detail_describe_title) {
        this.detail_describe_title = detail_describe_title;
    }

    public String getDetail_describe() {
        return detail_describe;
    }

    public void setDetail_describe(String detail_describe) {
        this.detail_describe = detail_describe;
    }

    public String getDetail_describe_img() {
        return detail_describe_img;
    }

    public void setDetail_describe_img(String detail_describe_img) {
        this.detail_describe_img = detail_describe_img;
    }

    public String getDetail_guide_img() {
        return detail_guide_img;
    }

    public void setDetail_guide_img(String detail_guide_img) {
        this.detail_guide_img = detail_guide_img;
    }

    public String getDetail_templet() {
        return detail_templet;
    }

    public void setDetail_templet(String detail_templet) {
        this.detail_templet = detail_templet;
    }

    public String getVerification() {
        return verification;
    }

    public void setVerification(String verification) {
        this.verification = verification;
    }

    public boolean isVerificationByWeb() {
        return isVerificationByWeb;
    }

    public void setVerificationByWeb(boolean verificationByWeb) {
        isVerificationByWeb = verificationByWeb;
    }
}
