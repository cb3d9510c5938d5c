/*
 * Stateless helpers grouped by area: list and map parsing, string and file handling, thread and
 * window checks, time values written as yyyyMMdd-style numbers, package and network queries, and
 * template URL building. Several read the shared AppContext fields and fall back to empty or false
 * values before AppContext.init has run.
 */
package app.task;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers of the SDK.
 */
public class AppUtils {

    // ---- lists ----

    /** Comma split with blanks trimmed and empty parts dropped; never null. */
    public static List<String> splitToList(String text) {
        List<String> list = new ArrayList<>();
        if (TextUtils.isEmpty(text)) return list;
        // e.g. " a, ,b" gives [a, b].
        for (String part : text.split(",")) {
            part = part.trim();
            if (!part.isEmpty()) list.add(part);
        }
        return list;
    }

    public static List<String> splitList(String text) {
        return splitToList(text);
    }

    /** Adds one "feature:max" entry as feature -> Integer max; a malformed entry is skipped. */
    public static Map addFollowEntry(Map map, String entry) {
        // A null map is replaced by a new one, so callers must use the returned map.
        if (map == null) map = new HashMap();
        if (entry == null) return map;
        // Only entries with exactly one colon count: "speed:3" adds speed -> 3, while "a:b:c" and
        // "a:" add nothing.
        String[] parts = entry.split(":");
        if (parts.length == 2) {
            try {
                map.put(parts[0].trim(), Integer.valueOf(parts[1].trim()));
            } catch (NumberFormatException e) {
                AdLog.info("addFollowEntry bad entry: " + entry);
            }
        }
        return map;
    }

    /** The object's keys, sorted ("0", "1", "2" for a todo object). */
    public static List<String> getKeys(JSONObject json) {
        List<String> keys = new ArrayList<>();
        if (json == null) return keys;
        Iterator<String> it = json.keys();
        while (it.hasNext()) keys.add(it.next());
        // Sorted as strings, so "10" comes before "2".
        Collections.sort(keys);
        return keys;
    }

    /**
     * Orders the tasks by weight (highest first) and keeps at most the stored control's
     * taskMaxCount of them (all when it is not above 0). The input list is not changed.
     */
    public static List<TaskInfo> filterListTasks(List<TaskInfo> tasks) {
        List<TaskInfo> result = new ArrayList<>(tasks);
        try {
            // If the comparator throws, for example on a null element, the copy is still returned,
            // possibly not in weight order.
            Collections.sort(result, new WeightComparator());
        } catch (Exception e) {
            AdLog.info("filterListTasks sort skipped: " + e);
        }
        // Any other stored object under taskControl, or none at all, means no limit.
        Object control = AppContext.storage == null ? null : AppContext.storage.get("taskControl");
        if (control instanceof TaskControl) {
            int max = ((TaskControl) control).getTaskMaxCount();
            if (max > 0 && result.size() > max) {
                // Copied out of subList so the result is not a view of the longer list; e.g. 8
                // tasks with taskMaxCount 5 keep the first 5 after sorting.
                result = new ArrayList<>(result.subList(0, max));
            }
        }
        return result;
    }

    // ---- strings and files ----

    public static String getFallbackRewardName() {
        return TaskResources.getDefaultRewardName();
    }

    /**
     * Inserts text at offset. An offset outside the string (e.g. -1) inserts before the file
     * extension, or appends when there is none: ("bg.png", "_x", -1) gives "bg_x.png".
     */
    public static String insertAt(String text, String insert, int offset) {
        if (text == null) return insert;
        if (insert == null) return text;
        if (offset < 0 || offset > text.length()) {
            int dot = text.lastIndexOf('.');
            int slash = text.lastIndexOf('/');
            // Only a dot after the last slash counts as an extension, so "dir.v/file" gets the
            // insert at its end.
            offset = dot > slash ? dot : text.length();
        }
        // An offset equal to the length is valid and appends.
        return text.substring(0, offset) + insert + text.substring(offset);
    }

    /** The text after the last "/" (the whole text when there is none). */
    public static String getFileName(String path) {
        if (path == null) return "";
        // A trailing slash gives "", e.g. "a/b/".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static FileUtils getCacheManager() {
        return FileUtils.getInstance();
    }

    /** Deletes a file or a whole folder. */
    public static boolean deleteFile(String path) {
        if (TextUtils.isEmpty(path)) return false;
        return deleteRecursive(new File(path));
    }

    private static boolean deleteRecursive(File file) {
        // listFiles is null for a plain file or an unreadable folder, which ends the recursion
        // there. The children's delete results are ignored; only the top delete decides the
        // return, which is false when any child remained.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursive(child);
        }
        return file.delete();
    }

    /** The extension without the dot, "" when there is none. */
    public static String getFileType(String name) {
        if (name == null) return "";
        int dot = name.lastIndexOf('.');
        // A dot before the last slash belongs to a folder, so "a.b/c" has no type, and "c." gives
        // "".
        if (dot < 0 || dot < name.lastIndexOf('/')) return "";
        return name.substring(dot + 1);
    }

    public static String getFileNameWithoutExt(String name) {
        if (name == null) return "";
        int dot = name.lastIndexOf('.');
        // Same folder rule as getFileType: "a.b/c" is returned whole, and "x/y.tar.gz" gives
        // "x/y.tar".
        if (dot < 0 || dot < name.lastIndexOf('/')) return name;
        return name.substring(0, dot);
    }

    // ---- threads and windows ----

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** The Dialog theme for a task window: style 2 (the interstitial) is translucent without title. */
    public static int getWindowStyle(int style) {
        // Any other style returns 0, which leaves a Dialog with its default theme.
        if (style == 2) return android.R.style.Theme_Translucent_NoTitleBar;
        return 0;
    }

    public static boolean isPortrait(Context context) {
        // Square and undefined orientations count as portrait.
        return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    /** The smart banner height in pixels: 32dp up to 400dp screen height, 50dp up to 720dp, else 90dp. */
    public static int getSmartBannerHeight(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // The screen height in dp, truncated: 1920 px at density 3 is 640 dp, which gives 50 dp.
        int heightDp = (int) (context.getResources().getDisplayMetrics().heightPixels / density);
        int dp = heightDp <= 400 ? 32 : (heightDp <= 720 ? 50 : 90);
        return DeviceInfo.dpToPx(context, dp);
    }

    // ---- time: DATE is yyyyMMdd, MINUTES is yyyyMMddHHmm, both as numbers ----

    public static long currentTime(Constants.TimeField field) {
        // Any field other than MINUTES, including null, gives the date form. Both forms use the
        // default time zone, and values of one form sort in time order as plain numbers.
        String pattern = field == Constants.TimeField.MINUTES ? "yyyyMMddHHmm" : "yyyyMMdd";
        return Long.parseLong(new SimpleDateFormat(pattern, Locale.US).format(new Date()));
    }

    /** A date as yyyyMMdd ("20240131" or "2024/01/31"); 0 when the text is not a valid date. */
    public static long parseDate(String text) {
        String digits = text == null ? "" : text.replaceAll("[^0-9]", "");
        // Separators are stripped first, so any text with exactly eight digits is tried; seven or
        // nine digits give 0.
        if (digits.length() != 8) return 0;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
            // Strict parsing rejects impossible values such as month 13 or day 32 instead of
            // rolling them over.
            format.setLenient(false);
            format.parse(digits);
            return Long.parseLong(digits);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * An expiry time on the scale of currentTime(MINUTES): "yyyyMMddHHmm" (separators allowed,
     * seconds dropped), or a date alone meaning the end of that day. 0 (never expires) when empty
     * or not a time.
     */
    public static long toMillis(String text) {
        String digits = text == null ? "" : text.replaceAll("[^0-9]", "");
        if (digits.length() == 8) {
            // A bare date becomes its last minute by appending 2359, which matches the MINUTES
            // scale.
            return parseDate(digits) == 0 ? 0 : Long.parseLong(digits + "2359");
        }
        if (digits.length() == 12 || digits.length() == 14) {
            // With fourteen digits the two seconds digits are dropped; only the first eight digits
            // are validated as a date.
            return parseDate(digits.substring(0, 8)) == 0 ? 0 : Long.parseLong(digits.substring(0, 12));
        }
        return 0;
    }

    // ---- apps and device ----

    /** Keyword counts of the persona's keyword filter; this build keeps none, which passes. */
    public static Map<String, Integer> loadKeywordCounts(Context context) {
        return new HashMap<>();
    }

    /** True when the target id names an installed app. */
    public static boolean isValidTargetId(String pkg) {
        // False before AppContext.init, since the context is null until then.
        return AppContext.context != null && isAppInstalled(AppContext.context, pkg);
    }

    public static boolean isAppInstalled(Context context, String pkg) {
        if (context == null || TextUtils.isEmpty(pkg)) return false;
        try {
            // Looking up the package info is the check itself; the exception marks an app that is
            // not installed.
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** A meta-data value of the application, "" when absent. */
    public static String getMetaData(String key) {
        try {
            Context app = AppContext.mApp;
            ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            Object value = meta == null ? null : meta.get(key);
            // Numeric or boolean meta-data values are returned in their string form.
            return value == null ? "" : String.valueOf(value);
        } catch (Exception e) {
            return "";
        }
    }

    /** The active network's ConnectivityManager type (1 wifi, 0 mobile), -1 when offline. */
    public static int getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null ConnectivityManager makes this line throw, and the catch turns that into -1.
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected() ? info.getType() : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    // ---- task side ----

    /**
     * A page of the default template: file://templateDir/&lt;default template&gt;/&lt;page&gt;.htm.
     * The default template is the name saved by TaskTemplateManager.saveTemplateInfo.
     */
    public static String getTemplateUrl(String page) {
        // When getDefaultTemplateName returns "", the folder part is empty and the URL reads
        // templateDir//page.htm.
        return "file://" + Constants.templateDir + File.separator + getDefaultTemplateName()
                + File.separator + page + ".htm";
    }

    /**
     * With detail true, the index page of the branch's own template ("x.zip" unpacks to folder
     * x): file://templateDir/x/index.htm. Otherwise the offer list page of the default template
     * (its URL contains "offer", which WebActivity's back handling relies on).
     */
    public static String getTemplateUrl(String template, boolean detail) {
        if (detail && !TextUtils.isEmpty(template)) {
            // Only a trailing ".zip" in lower case is removed; "pack.ZIP" keeps its extension in
            // the folder name.
            String name = template.endsWith(".zip") ? template.substring(0, template.length() - 4) : template;
            return "file://" + Constants.templateDir + File.separator + name + File.separator + "index.htm";
        }
        // An empty template also falls back to the offer page, even when detail is true.
        return getTemplateUrl("offer");
    }

    /** The newest saved template name, else the backed-up one, else "". */
    static String getDefaultTemplateName() {
        if (AppContext.prefs == null) return "";
        String name = AppContext.prefs.getString("newTemplateName");
        // An empty or missing new name falls back to the old one, which is returned as stored,
        // even if that is empty.
        return TextUtils.isEmpty(name) ? AppContext.prefs.getString("oldTemplateName") : name;
    }

    public static boolean isTargetPageShown(Activity activity, String pkg) {
        return FileUtils.isTopActivityPackage(activity, pkg);
    }

    /** Hands the task straight to the completion check (used where a share can't be watched). */
    public static void skipTask(TaskInfo task) {
        // Uses AppContext.context, so AppContext.init must have run first.
        TaskManager.getInstance().startTaskCheck(AppContext.context, task);
    }
}
