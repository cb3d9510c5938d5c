package app.task;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers, and (as the getInstance() singleton) the image cache: a URL's image is kept under
 * Constants.SHARE_IMG_FILE_URL + PathUtils.toFileName(url).
 */
public class FileUtils {
    private static final FileUtils instance = new FileUtils();

    public static FileUtils getInstance() {
        return instance;
    }

    // ---- image cache ----

    static File cacheFileOf(String url) {
        // Returns null when the URL or the cache folder is empty, or when toFileName yields no
        // name; callers treat null as not cached.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(Constants.SHARE_IMG_FILE_URL)) return null;
        String name = PathUtils.toFileName(url);
        return name.isEmpty() ? null : new File(Constants.SHARE_IMG_FILE_URL + name);
    }

    public boolean isCached(String url) {
        File file = cacheFileOf(url);
        return file != null && file.exists();
    }

    /**
     * Downloads an image into the cache in the background, unless it is already there. A bare
     * name is fetched from AdConstants.resourceHost.
     */
    public void cacheFile(String url) {
        // An image already on disk is never fetched again, so a cached file is not refreshed.
        if (TextUtils.isEmpty(url) || isCached(url)) return;
        final File file = cacheFileOf(url);
        if (file == null) return;
        // Any URL starting with "http", https included, is used as is; a bare name such as "a.png"
        // is joined to AdConstants.resourceHost.
        String full = url.startsWith("http") ? url : AdConstants.buildUrl(AdConstants.resourceHost, url);
        HttpClient.getInstance().download(full, new TaskListener() {
            @Override
            public void onFailure(TaskRequest request, IOException e) {
                // Failure is only logged; the file stays absent, so a later cacheFile call tries
                // again.
                AdLog.info("FileUtils cacheFile failed: " + request.getUrl() + " " + e.getMessage());
            }

            @Override
            public void onSuccess(TaskResponse response) {
                // Runs on the download thread. Writing to a .tmp file and then renaming means the
                // final path exists only once the whole body is written, so isCached never sees a
                // partial image.
                try {
                    file.getParentFile().mkdirs();
                    File tmp = new File(file.getPath() + ".tmp");
                    FileOutputStream out = new FileOutputStream(tmp);
                    out.write(response.getBytes());
                    out.close();
                    tmp.renameTo(file);
                } catch (IOException e) {
                    AdLog.error("FileUtils cacheFile write", e);
                }
            }
        });
    }

    /** The cached file's file:// URL when the image is cached, else the input. */
    public static String resolveImageUrl(String url) {
        File file = cacheFileOf(url);
        return file != null && file.exists() ? "file://" + file.getAbsolutePath() : url;
    }

    /** The cached image as a data: URL for the page, else the input URL. */
    public static String loadImageData(String url) {
        File file = cacheFileOf(url);
        if (file == null || !file.exists()) return url;
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            // Only a .png name gives image/png; every other extension is labeled image/jpeg.
            String type = "png".equalsIgnoreCase(AppUtils.getFileType(file.getName())) ? "png" : "jpeg";
            return "data:image/" + type + ";base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (IOException e) {
            // A read failure falls back to the remote URL, the same as a cache miss.
            return url;
        }
    }

    // ---- lists ----

    public static List<String> splitUrls(String text) {
        return AppUtils.splitToList(text);
    }

    public static List<String> splitShowLocation(String text) {
        return AppUtils.splitToList(text);
    }

    public static <T> List<T> nullToEmpty(List<T> list) {
        // A non-null list is returned itself, not copied, so changes to the result affect the
        // caller's list; only null yields a new empty list.
        return list == null ? new ArrayList<T>() : list;
    }

    // ---- templates and time ----

    /** Whether the default template (see AppUtils.getTemplateUrl) is unpacked in templateDir. */
    public static boolean isDefaultTemplateExist(String template, boolean detail) {
        // With detail and a non-empty template that name is checked; otherwise the default
        // template name is.
        String name = detail && !TextUtils.isEmpty(template) ? template : AppUtils.getDefaultTemplateName();
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(Constants.templateDir)) return false;
        return new File(Constants.templateDir, name).exists();
    }

    /** AppUtils.currentTime(field) as an int (yyyyMMdd for DATE). */
    public static int getTimeValue(Constants.TimeField field) {
        return (int) AppUtils.currentTime(field);
    }

    // ---- apps ----

    public static boolean isAppInstalled(Context context, String pkg) {
        return AppUtils.isAppInstalled(context, pkg);
    }

    /**
     * Whether the package owns the top activity. Above API 23 other apps' tasks can't be seen,
     * so this is true there.
     */
    public static boolean isTopActivityPackage(Context context, String pkg) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) return true;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            // getRunningTasks(1) asks only for the most recent task, whose top activity is then
            // compared.
            return tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null
                    && tasks.get(0).topActivity.getPackageName().equals(pkg);
        } catch (Exception e) {
            // A null ActivityManager or any system failure ends here as false.
            return false;
        }
    }

    /** Whether a checked task is still running (not closed or cancelled meanwhile). */
    public static boolean isTaskStillValid(TaskInfo task) {
        // Calls equals on the enum constant, so a null state gives false instead of throwing.
        return task != null && TaskInfo.TaskState.RUNNING.equals(task.getTaskState());
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // "text" is the clip's label; without a clipboard service nothing is copied.
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("text", text));
    }
}
