/*
 * A shared singleton answers by asking AdSlotManager for the ready slots of the type; any ready
 * slot counts as contained.
 */
package app.task;

/**
 * Answers whether a platform ("lane 0") ad of a type is loaded now.
 */
public class AdBlocklist {
    private static AdBlocklist instance = new AdBlocklist();

    public static AdBlocklist getInstance() {
        return instance;
    }

    public boolean contains(String adType) {
        return !AdSlotManager.getPricedAds(adType, null).isEmpty();
    }
}
