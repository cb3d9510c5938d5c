/*
 * Carries task display limits, a delay, a string-to-integer map and three ad placement index
 * values as a serializable bean, with plain accessors and a toString for logging.
 */
package app.task;

import java.io.Serializable;
import java.util.Map;

/**
 * 任务控制 数据类
 */
public class TaskControl implements Serializable {
    /**
     * 滚动墙 每次最多取出个数。
     */
    private int taskMaxCount;
    /**
     * 每天最大展现次数
     */
    private int taskMaxDaily;
    /**
     * 任务延迟时间
     */
    private long taskDelayTime;
    /**
     * 任务 详情页面各内容的比例值。
     */
    public Map<String, Integer> taskFollowMaxMap;
    /**
     * The three index fields are plain ints that default to 0; nothing here checks their range.
     */
    private int interstitialTaskType;   //插屏出现的索引
    private int bannerTaskType;         //横幅广告出现的索引
    private int nativeTaskType;         //信息流大图出现的索引

    public int getTaskMaxCount() {
        return taskMaxCount;
    }

    public void setTaskMaxCount(int taskMaxCount) {
        this.taskMaxCount = taskMaxCount;
    }

    public int getTaskMaxDaily() {
        return taskMaxDaily;
    }

    public void setTaskMaxDaily(int taskMaxDaily) {
        this.taskMaxDaily = taskMaxDaily;
    }

    public long getTaskDelayTime() {
        return taskDelayTime;
    }

    public void setTaskDelayTime(long taskDelayTime) {
        this.taskDelayTime = taskDelayTime;
    }

    /**
     * taskFollowMaxMap is also public, so it can be read or replaced directly. The getter and
     * setter pass the same map reference without copying it, and the map is null until assigned.
     */
    public Map<String, Integer> getTaskFollowMaxMap() {
        return taskFollowMaxMap;
    }

    public void setTaskFollowMaxMap(Map<String, Integer> taskFollowMaxMap) {
        this.taskFollowMaxMap = taskFollowMaxMap;
    }

    public int getInterstitialTaskType() {
        return interstitialTaskType;
    }

    public void setInterstitialTaskType(int interstitialTaskType) {
        this.interstitialTaskType = interstitialTaskType;
    }

    public int getBannerTaskType() {
        return bannerTaskType;
    }

    public void setBannerTaskType(int bannerTaskType) {
        this.bannerTaskType = bannerTaskType;
    }

    public int getNativeTaskType() {
        return nativeTaskType;
    }

    public void setNativeTaskType(int nativeTaskType) {
        this.nativeTaskType = nativeTaskType;
    }

    @Override
    public String toString() {
        // The label reads TaskControlBean rather than the class name. The map is printed through
        // its own toString, or as null when it is unset.
        return "TaskControlBean{" +
                "taskMaxCount=" + taskMaxCount +
                ", taskMaxDaily=" + taskMaxDaily +
                ", taskDelayTime=" + taskDelayTime +
                ", taskFollowMaxMap=" + taskFollowMaxMap +
                ", interstitialTaskType=" + interstitialTaskType +
                ", bannerTaskType=" + bannerTaskType +
                ", nativeTaskType=" + nativeTaskType +
                '}';
    }
}
