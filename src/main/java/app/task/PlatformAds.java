package app.task;

/**
 * Answers whether a platform ("lane 0") ad of a type is loaded now.
 */
public class PlatformAds {
    private static PlatformAds instance = new PlatformAds();

    public static PlatformAds getInstance() {
        return instance;
    }

    public boolean contains(String adType) {
        return !AdSlotManager.getPricedAds(adType, null).isEmpty();
    }
}
