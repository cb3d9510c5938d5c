/*
 * Plain public fields with no logic; any may be null, and priority is boxed so an absent value
 * differs from zero.
 */
package app.task;

/**
 * Base of the ad rule holders. video_task rules fill order/weight; base, gift and layer rules fill
 * orderConfig/weightConfig from the same JSON keys.
 */
public class AdItem {
    public String condition;
    public Integer priority;
    public String weight;
    public String order;
    public String orderConfig;
    public String weightConfig;
}
