/*
 * Mutable static settings shared across the ad code: ad type names, network and enable flags,
 * identifiers, tag lists and a helper that joins URLs.
 */
package app.task;

import java.util.Locale;

/**
 * The ad side's settings. The Strings the
 * statistics parameters read are never null.
 */
public class AdConstants {
    public static final String AD_TYPE_BANNER = "banner";
    public static final String AD_TYPE_NATIVE = "native";
    public static final String SDK_TAG = "GalrotixSDK";

    /**
     * Written by AdMonitor on each connectivity broadcast; while it is false, slots report nothing
     * ready and AdSlotManager.requestAd loads nothing.
     */
    public static boolean networkAvailable = false;
    public static boolean adsEnabled = false;
    /** The player's level (SDKAgent.setLevel), which the config's conditions read. */
    public static int level;

    public static String channel = "default";
    /** Base URL of self-ad resources. */
    public static String resourceHost = "http://127.0.0.1:8080/res";
    /** The host's icon name, inserted into the offer wall's head image name. */
    public static String iconName = "";

    // Comma tag lists feeding the persona (page, click and show sources).
    public static String PAGE_SOURCE = "";
    public static String CLICK_SOURCE = "";
    public static String SHOW_SOURCE = "";
    public static String PERSONA_NAME = "persona";

    public static String pid = "";
    public static String pubId = "";
    public static String appKey = "";
    public static String deviceIp = "";
    public static String region = "";
    /**
     * Read once when the class initialises, so a later locale change is not seen unless the field
     * is assigned again.
     */
    public static String language = Locale.getDefault().getLanguage();

    /** Joins host and path with exactly one "/"; a path that is already a URL is kept. */
    public static String buildUrl(String host, String path) {
        if (path == null) return host;
        // A null host returns the path unchanged, e.g. (null, "a.png") gives "a.png".
        if (path.startsWith("http://") || path.startsWith("https://") || host == null) return path;
        if (host.endsWith("/")) host = host.substring(0, host.length() - 1);
        // ("h/", "/a.png") trims the host to "h" and gives "h/a.png"; ("h", "a.png") also gives
        // "h/a.png"; an empty path gives "h/".
        return path.startsWith("/") ? host + path : host + "/" + path;
    }
}
