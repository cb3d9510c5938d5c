/*
 * Holds four named count maps, for page requests, clicks, shows and closes, each mapping a string
 * to an integer count. It keeps the map reference it is given and does no counting itself, so a
 * getter returns null until its setter has run.
 */
package app.task;

import java.util.Map;

/**
 * 任务数统计
 *
 */
public class TaskCounters {

    private String name;
    //页面请求统计
    private Map<String, Integer> pageCounts;
    //点击统计
    private Map<String, Integer> clickCounts;
    //展示统计
    private Map<String, Integer> showCounts;

    /**
     * Close counts, kept the same way as the other three maps.
     */
    private Map<String, Integer> closeCounts;


    public void setName(String name) {
        this.name = name;
    }

    public Map<String, Integer> getPageCounts() {
        return pageCounts;
    }

    public void setPageCounts(Map<String, Integer> pageCounts) {
        this.pageCounts = pageCounts;
    }

    public Map<String, Integer> getClickCounts() {
        return clickCounts;
    }

    public void setClickCounts(Map<String, Integer> clickCounts) {
        this.clickCounts = clickCounts;
    }

    public Map<String, Integer> getShowCounts() {
        return showCounts;
    }

    public void setShowCounts(Map<String, Integer> showCounts) {
        this.showCounts = showCounts;
    }

    public Map<String, Integer> getCloseCounts() {
        return closeCounts;
    }

    public void setCloseCounts(Map<String, Integer> closeCounts) {
        this.closeCounts = closeCounts;
    }
}
