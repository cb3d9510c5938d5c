/*
 * Process-wide settings and fixed keys for the task side: server host and paths, reward overrides,
 * limits, timestamps and flags, plus key-name groups for follow features and persona events. Most
 * fields are public, non-final statics that other classes read and write directly, so a change is
 * seen everywhere and nothing here synchronizes access.
 */
package app.task;

/**
 * The task side's settings and keys.
 */
public class Constants {
    /** host:port of the SDK's server; templates come from "http://" + host + "/res/task/". */
    public static String host = "127.0.0.1:8080";
    /** The address RemoteIpFetcher asks for the device's public IP (runs and tests point it at loopback). */
    public static String remoteIpUrl = System.getProperty("sdk.remoteIpUrl", "http://api.ipify.org?format=text");
    /** Where task templates are unpacked; set by AppContext.init from the files dir. */
    public static String templateDir = "";
    /** Folder of cached images, ending in "/"; set by AppContext.init. */
    public static String SHARE_IMG_FILE_URL = "";

    public static final String TASK_POOL_KEY = "taskPool";
    public static final String INTERSTITIAL_FLAG_KEY = "interstitialFlag";
    public static final String INTERSTITIAL_SHOWN_KEY = "interstitialShown";
    public static final String TASK_ID_KEY = "id";
    public static final String TASK_SHOW_CIRCLE = "showCircle";

    public static boolean RECORD_COMPLETE_TASK = true;
    public static boolean useBranchRewards = true;
    /** The reward reminder shows only while this is true. */
    public static boolean enabled = true;

    // Global reward overrides; 0/null lets each task's config win.
    public static int rewardsCount = 0;
    public static String rewardsIcon = null;
    public static String rewardsName = null;
    public static double rewardsRate = 0;

    public static int defaultTaskMaxCount = 10;
    public static int defaultMaxTaskDaily = 10;

    public static long initTime = 0;
    public static long lastTaskTime = 0;
    /** Condition that hides the task list when it holds; empty never holds. */
    public static String adTypeRule = "";

    public static boolean bannerClosed = false;
    public static boolean resetBannerShowFirst = false;

    /** DATE is yyyyMMdd, MINUTES is yyyyMMddHHmm (see AppUtils.currentTime). */
    public enum TimeField {DATE, MINUTES}

    /**
     * Platform names paired with their sub-actions; the first entry of each array is the bare
     * platform name.
     */
    public static class FollowFeatures {
        public static String[] facebook = {"facebook", "facebook_like", "facebook_follow", "facebook_share"};
        public static String[] googlePlus = {"googleplus", "googleplus_follow", "googleplus_share"};
        public static String[] youtube = {"youtube", "youtube_subscribe", "youtube_like"};
    }

    /**
     * String values for persona events; PersonaKey below copies three of them, so change the
     * values here.
     */
    public static class PersonaKeys {
        public static final String PAGE = "page";
        public static final String CLICK = "click";
        public static final String SHOW = "show";
        public static final String CLOSE = "close";
    }

    /**
     * Same values as PersonaKeys without CLOSE, so either class works for page, click and show.
     */
    public static class PersonaKey {
        public static final String PAGE = PersonaKeys.PAGE;
        public static final String CLICK = PersonaKeys.CLICK;
        public static final String SHOW = PersonaKeys.SHOW;
    }
}
