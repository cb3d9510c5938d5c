/*
 * An AdItem tied to one ad type, which AdConfig matches against during its weighted rolls.
 */
package app.task;

public class AdTypeRule extends AdItem {
    // 广告类型
    public String adType;
}
