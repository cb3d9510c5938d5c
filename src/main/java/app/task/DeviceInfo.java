/*
 * Gathers app and device facts from the Android Context, Build, Locale and TimeZone for statistics
 * parameters. Each Context getter wraps its lookup in try/catch and passes the result through
 * nonNull, so a missing value or a failing system call becomes "" rather than an exception. The
 * advertising id is read from AppContext.storage and cached in a static field, and getDeviceId
 * returns "" while AppContext.mApp is null.
 */
package app.task;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Device and app facts for the statistics parameters. Every getter returns "" rather than null.
 */
public class DeviceInfo {
    /**
     * Starts empty; once a non-empty id has been read from storage it is kept for the rest of the
     * process and storage is not read again.
     */
    private static String googleAdId = "";

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * The advertising id. Play services are not part of this build, so this is the id stored by
     * the host under "_gaid", or "".
     */
    public static String getGoogleAdId(Context context) {
        if (googleAdId.isEmpty() && AppContext.storage != null) {
            googleAdId = AppContext.storage.getString("_gaid");
        }
        return nonNull(googleAdId);
    }

    public static String getAppName(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            return nonNull(String.valueOf(context.getPackageManager().getApplicationLabel(info)));
        } catch (Exception e) {
            return "";
        }
    }

    public static String getPackageName(Context context) {
        try {
            return nonNull(context.getPackageName());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getAppVersion(Context context) {
        try {
            // Flags 0 asks for no extra package data; an unknown package throws and yields "".
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return nonNull(info.versionName);
        } catch (Exception e) {
            return "";
        }
    }

    /** "widthxheight" in pixels. */
    public static String getResolution(Context context) {
        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            return dm.widthPixels + "x" + dm.heightPixels;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getAndroidId(Context context) {
        try {
            return nonNull(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (Exception e) {
            return "";
        }
    }

    /** The Android id of the app's context, or "" before init. */
    public static String getDeviceId() {
        return AppContext.mApp == null ? "" : getAndroidId(AppContext.mApp);
    }

    /** Upper-case country of the default locale, "" if it has none. */
    public static String getCountry() {
        return nonNull(Locale.getDefault().getCountry());
    }

    public static String getOsVersion() {
        return nonNull(Build.VERSION.RELEASE);
    }

    public static String getTimeZone() {
        return nonNull(TimeZone.getDefault().getID());
    }

    public static String getManufacturer() {
        return nonNull(Build.MANUFACTURER);
    }

    public static String getModel() {
        return nonNull(Build.MODEL);
    }

    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel for positive values: 3 dp at
        // density 1.5 gives 4.5 + 0.5 = 5.0, so 5 px.
        return (int) (dp * density + 0.5f);
    }
}
