/*
 * Adds ecpm level, video, before and switch fields to AdItem; AdConfig.parseRules fills them from
 * JSON.
 */
package app.task;

public class AdRule extends AdItem {
    public String ecpmLevel;
    public String video;
    public String before;

    public int switchFlag;
}
