/*
 * Shared mutable statics; adIdsByType maps an ad type to its id and starts empty, and appId starts
 * unset.
 */
package app.task;

import java.util.HashMap;
import java.util.Map;

/**
 * Banner orientation (0 normal; 3 and 5 rotate by +90/-90 degrees) and the nvungle ids.
 */
public class AdLayout {
    public static int orientation = 0;
    public static String appId;
    public static Map<String, String> adIdsByType = new HashMap<String, String>();
}
